/*
 * Runs the three readers in READERS through Readers.open, once per product id, and the @After
 * close shuts them down. Finger presence and capture depend on the system property
 * valdator.finger, which takes a path from Readers.finger. Within a loop body, the asserts for the
 * no-finger case come before that property is set, so their order matters. Each row is checked for
 * image size, serial text, the cached calibration file, how closely the capture matches and the
 * status codes.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ValdaTor.Driver.SmartCapture3Fdu09a;

/**
 * The Alcor-camera readers (devName 17, 18, 19) through their calibration records, capture helpers
 * and sensor natives: device info, the calibration cache, finger presence, capture of the presented finger, GetImageEx's quality and
 * timeout, and the fake detection level.
 */
@RunWith(RobolectricTestRunner.class)
public class AlcorReaderTest {
	/**
	 * Each row holds a product id, an image width and an image height; the loops read them as
	 * reader[0], reader[1] and reader[2].
	 */
	private static final int[][] READERS = { { 0x2360, 300, 400 }, { 0x2410, 400, 500 }, { 0x2500, 500, 700 } };
	/**
	 * Keeps the library that open returned last, so test bodies can call lib directly after open.
	 */
	private JSGFPLib lib;

	/**
	 * Passes 255 as the device name for every Alcor id, and stores the result in lib as a side
	 * effect.
	 */
	private JSGFPLib open(int productId) {
		return lib = Readers.open(productId, 255);
	}

	/**
	 * Runs after each test, so the reader opened by the last loop pass is closed before the next
	 * test.
	 */
	@After
	public void close() {
		Readers.close();
	}

	@Test
	public void getDeviceInfoGivesSizeAndSerialNumber() {
		for (int[] reader : READERS) {
			SGDeviceInfoParam info = new SGDeviceInfoParam();
			assertEquals(0, open(reader[0]).GetDeviceInfo(info));
			assertEquals(reader[1], info.imageWidth);
			assertEquals(reader[2], info.imageHeight);
			// The expected serial is VT, then the product id as four upper-case hex digits, then
			// 000000001: for 0x2360 that gives VT2360000000001, which is 15 bytes. Only the first
			// 15 bytes of deviceSN are compared, so anything after them is ignored.
			assertArrayEquals(String.format("VT%04X000000001", reader[0]).getBytes(StandardCharsets.US_ASCII),
					Arrays.copyOf(info.deviceSN(), 15));
		}
	}

	@Test
	public void openCachesTheCalibrationAndFingerPresentAnswersZero() {
		for (int[] reader : READERS) {
			// Starts as true, so the false read after open proves that FingerPresent wrote to the
			// array.
			boolean[] present = { true };
			open(reader[0]);
			// The calibration file sits in the app files directory and takes the serial as its
			// name, e.g. VT2410000000001.cfg for 0x2410.
			assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(),
					String.format("VT%04X000000001.cfg", reader[0])).exists());
			assertEquals(0, lib.FingerPresent(present));
			assertFalse(present[0]);
			// Once the property is set, the reader is given that finger image, and FingerPresent
			// reports true.
			System.setProperty("valdator.finger", Readers.finger("finger1_1"));
			assertEquals(0, lib.FingerPresent(present));
			assertTrue(present[0]);
		}
	}

	@Test
	public void getImageReturnsThePresentedFingerUpright() {
		String finger = Readers.finger("finger2_1");
		for (int[] reader : READERS) {
			int w = reader[1], h = reader[2];
			// presented is the reference image that Readers.crop cuts to the reader's size; its
			// length is width times height, e.g. 300 x 400 = 120000 for 0x2360.
			byte[] image = new byte[w * h], presented = Readers.crop("finger2_1", w, h);
			open(reader[0]);
			System.setProperty("valdator.finger", finger);
			assertEquals(0, lib.GetImage(image));
			// Adds up the absolute gray difference of each pixel against the reference.
			long difference = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					difference += Math.abs((image[y * w + x] & 0xFF) - (presented[y * w + x] & 0xFF));
			// The bound means the mean difference must stay under 6 gray levels per pixel; for 500
			// x 700 the total must be below 2,100,000. The failure message prints that mean.
			assertTrue("pid " + Integer.toHexString(reader[0]) + " differs by " + difference / (double) (w * h),
					difference < 6L * w * h);
		}
	}

	@Test
	public void getImageExWaitsForQualityUntilTheTimeout() {
		for (int[] reader : READERS) {
			byte[] image = new byte[reader[1] * reader[2]];
			open(reader[0]);
			// With no finger set, a 200 ms timeout at quality 50 must give 54; after a finger is
			// set, a 5000 ms timeout must give 0.
			assertEquals(54, lib.GetImageEx(image, 200, 50));
			System.setProperty("valdator.finger", Readers.finger("finger1_1"));
			assertEquals(0, lib.GetImageEx(image, 5000, 50));
		}
	}

	@Test
	public void setBrightnessAtTenOrLowerWritesTheSaturation() {
		open(0x2360);
		assertEquals(0, lib.SetBrightness(10));
		// registerValue(2, 0xd0) reads back what the reader recorded; brightness 10 must leave
		// 0x40 there.
		assertEquals(0x40, Readers.reader().registerValue(2, 0xd0));
	}

	@Test
	public void setGetDataKeepsUserDataAndReportsAFailedRead() {
		// read has the same length as data, so the compare covers exactly the bytes that were
		// written.
		byte[] data = "user data".getBytes(StandardCharsets.US_ASCII), read = new byte[data.length];
		open(0x2360);
		// Selector 401 writes the user data and 400 reads it back; a read into a 0x8000-byte
		// buffer gives 51 instead.
		assertEquals(0, lib.SetGetData(401, data));
		assertEquals(0, lib.SetGetData(400, read));
		assertArrayEquals(data, read);
		assertEquals(51, lib.SetGetData(400, new byte[0x8000]));
	}

	@Test
	public void fakeDetectionLevelOneRefusesCapturesWithoutAFinger() {
		for (int[] reader : READERS) {
			int[] level = new int[1];
			open(reader[0]);
			// With level 1 set and no finger given, GetImage returns the driver's
			// ERROR_NO_LIVE_FINGER rather than 0.
			assertEquals(0, lib.SetFakeDetectionLevel(1));
			assertEquals(0, lib.GetFakeDetectionLevel(level));
			assertEquals(1, level[0]);
			assertEquals(SmartCapture3Fdu09a.ERROR_NO_LIVE_FINGER, lib.GetImage(new byte[reader[1] * reader[2]]));
		}
	}
}
