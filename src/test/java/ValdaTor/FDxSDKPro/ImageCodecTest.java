/*
 * Runs NFIQ and WSQ on a 520 x 720 crop, using a JSGFPLib built straight from the application and
 * its UsbManager, with no Init and no reader attached. The NFIQ test builds a box-blurred copy of
 * the crop and expects it to score worse, and a blank image to score 5. The WSQ tests size a
 * buffer, encode, size the decoded image, decode, and compare the result with the input; they then
 * check that bad arguments are refused.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NFIQ of an image; WSQ encoding and decoding and their sizes. */
@RunWith(RobolectricTestRunner.class)
public class ImageCodecTest {
	private static final int W = 520, H = 720;
	private final Application app = RuntimeEnvironment.getApplication();
	private final JSGFPLib lib = new JSGFPLib(app, app.getSystemService(UsbManager.class));

	@Test
	public void ratesAFingerAboveTheSameFingerBlurredFlat() {
		byte[] img = Readers.crop("finger1_1", W, H), flat = new byte[W * H];
		// flat is a 9 x 9 mean filter of img, cut off at the borders; n counts only the pixels
		// inside the image, so a corner averages 5 x 5 = 25 pixels.
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++) {
				int s = 0, n = 0;
				for (int j = Math.max(0, y - 4); j <= Math.min(H - 1, y + 4); j++)
					for (int i = Math.max(0, x - 4); i <= Math.min(W - 1, x + 4); i++, n++)
						s += img[j * W + i] & 255;
				flat[y * W + x] = (byte) (s / n);
			}
		long nfiq = lib.ComputeNFIQ(img, W, H);
		// A lower NFIQ means better here: the crop must score at least 1 and strictly below the
		// blurred copy, which is scored at 500 dpi.
		assertTrue("nfiq " + nfiq, nfiq >= 1 && nfiq < lib.ComputeNFIQEx(flat, W, H, 500));
		assertEquals(5, lib.ComputeNFIQ(new byte[W * H], W, H));
	}

	@Test
	public void encodesAndDecodesWsq() {
		byte[] img = Readers.crop("finger1_1", W, H);
		int[] size = new int[1];
		// The size query and the encode use the same bit rate of 0.75, 8-bit depth and 500 ppi, so
		// size[0] is the buffer length WSQEncode accepts; one byte less is refused in the last
		// test.
		assertEquals(0, lib.WSQGetEncodedImageSize(size, 0.75f, img, W, H, 8, 500));
		byte[] wsq = new byte[size[0]];
		assertEquals(0, lib.WSQEncode(wsq, 0.75f, img, W, H, 8, 500));
		assertEquals(0, lib.WSQGetDecodedImageSize(size, wsq, wsq.length));
		assertEquals(W * H, size[0]);
		byte[] back = new byte[size[0]];
		int[] w = new int[1], h = new int[1], depth = new int[1], ppi = new int[1], lossy = new int[1];
		assertEquals(0, lib.WSQDecode(back, w, h, depth, ppi, lossy, wsq, wsq.length));
		// The decoder must report the input width and height, depth 8, 500 ppi and a lossy flag of
		// 1.
		assertArrayEquals(new int[] { W, H, 8, 500, 1 }, new int[] { w[0], h[0], depth[0], ppi[0], lossy[0] });
		long diff = 0;
		for (int i = 0; i < W * H; i++)
			diff += Math.abs((back[i] & 255) - (img[i] & 255));
		// The decoded bytes may differ, but the mean absolute error must stay under 4 gray levels,
		// i.e. a total below 4 x 374400 = 1,497,600.
		assertTrue("mean difference " + diff / (W * H), diff < 4L * W * H);
	}

	@Test
	public void wsqShrinksWithTheBitRateAndRefusesBadArguments() {
		byte[] img = Readers.crop("finger1_1", W, H);
		int[] high = new int[1], low = new int[1];
		assertEquals(0, lib.WSQGetEncodedImageSize(high, 2.25f, img, W, H, 8, 500));
		assertEquals(0, lib.WSQGetEncodedImageSize(low, 0.75f, img, W, H, 8, 500));
		// A rate of 2.25 must give a larger encoding than 0.75, and 0.75 must come in under a
		// tenth of the raw size, i.e. 37,440 bytes.
		assertTrue(high[0] + " > " + low[0], high[0] > low[0] && low[0] < W * H / 10);
		// Raw pixels are not WSQ data, so decode sizing gives 3; depth 16, a null image, a short
		// output buffer, a short decode buffer and a length past the data each give 3 as well.
		assertEquals(3, lib.WSQGetDecodedImageSize(high, img, img.length));
		assertEquals(3, lib.WSQGetEncodedImageSize(high, 0.75f, img, W, H, 16, 500));
		assertEquals(3, lib.WSQGetEncodedImageSize(high, 0.75f, null, W, H, 8, 500));
		assertEquals(3, lib.WSQEncode(new byte[low[0] - 1], 0.75f, img, W, H, 8, 500));
		byte[] wsq = new byte[low[0]];
		assertEquals(0, lib.WSQEncode(wsq, 0.75f, img, W, H, 8, 500));
		int[] v = new int[1];
		assertEquals(3, lib.WSQDecode(new byte[W * H - 1], v, v, v, v, v, wsq, wsq.length));
		assertEquals(3, lib.WSQDecode(new byte[W * H], v, v, v, v, v, wsq, wsq.length + 1));
	}
}
