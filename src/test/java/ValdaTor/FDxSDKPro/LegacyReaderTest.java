/*
 * Opens each row of READERS through Readers.open with its product id and devName, and checks the
 * reported size, dpi and serial. It then drives capture, LED, brightness, fake detection, auto-on
 * and serial writing on 0x2200 and 0x2000. Capture depends on the valdator.finger system property:
 * until it is set, the reader reports no finger and GetImageEx waits out its timeout. The @After
 * close shuts down whatever open returned last.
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

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The plain USB readers (devName 4 to 11, Fdu03ISensor and the drivers extending it): each opens
 * with its image size; the U20 stands for the family in capture, finger detection, LED, brightness,
 * fake detection level, auto-on, serial number and the fake detection engine calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyReaderTest {
	/** Product id, devName, width, height, dpi. */
	private static final int[][] READERS = { { 0x1000, 4, 260, 300, 500 }, { 0x2000, 5, 258, 336, 508 },
			{ 0x2200, 6, 300, 400, 500 }, { 0x22BA, 6, 300, 400, 500 }, { 0x2201, 7, 260, 300, 500 },
			{ 0x2301, 7, 260, 300, 500 }, { 0x2203, 8, 252, 330, 500 }, { 0x2240, 10, 300, 400, 500 },
			{ 0x2220, 11, 300, 400, 500 } };
	/**
	 * The library opened last; each call to open replaces it.
	 */
	private JSGFPLib lib;

	/**
	 * Unlike in the Alcor tests, devName differs by row, and several product ids share one: 6 for
	 * 0x2200 and 0x22BA, 7 for 0x2201 and 0x2301.
	 */
	private JSGFPLib open(int productId, int devName) {
		return lib = Readers.open(productId, devName);
	}

	@After
	public void close() {
		Readers.close();
	}

	@Test
	public void opensEachReaderWithItsSizeAndSerialNumber() {
		for (int[] reader : READERS) {
			SGDeviceInfoParam info = new SGDeviceInfoParam();
			assertEquals(0, open(reader[0], reader[1]).GetDeviceInfo(info));
			String pid = "pid " + Integer.toHexString(reader[0]);
			assertEquals(pid, reader[2], info.imageWidth);
			assertEquals(pid, reader[3], info.imageHeight);
			assertEquals(pid, reader[4], info.imageDPI);
			// The serial is built as for the Alcor readers, e.g. VT22BA000000001 for 0x22BA, and
			// checked over 15 bytes.
			assertArrayEquals(String.format("VT%04X000000001", reader[0]).getBytes(StandardCharsets.US_ASCII),
					Arrays.copyOf(info.deviceSN(), 15));
			// Each reader is closed before the next row opens another.
			assertEquals(0, lib.CloseDevice());
		}
	}

	@Test
	public void capturesThePresentedFingerOnceOneIsOn() {
		byte[] image = new byte[300 * 400];
		boolean[] present = { true };
		open(0x2200, 6);
		assertEquals(0, lib.FingerPresent(present));
		assertFalse(present[0]);
		long start = System.currentTimeMillis();
		// With no finger, GetImageEx returns 54, and only after the full 150 ms has passed, which
		// the wall-clock check confirms.
		assertEquals(54, lib.GetImageEx(image, 150, 50));
		assertTrue(System.currentTimeMillis() - start >= 150);

		String finger = Readers.finger("finger3_1");
		System.setProperty("valdator.finger", finger);
		assertEquals(0, lib.FingerPresent(present));
		assertTrue(present[0]);
		assertEquals(0, lib.GetImage(image));
		// These readers must return the crop byte for byte, whereas the Alcor captures are only
		// checked within a tolerance.
		assertArrayEquals(Readers.crop("finger3_1", 300, 400), image);
		// Clearing the buffer proves that GetImageEx wrote the image itself, rather than leaving
		// GetImage's result in place.
		Arrays.fill(image, (byte) 0);
		assertEquals(0, lib.GetImageEx(image, 150, 50));
		assertArrayEquals(Readers.crop("finger3_1", 300, 400), image);
	}

	@Test
	public void setsLedAndBrightness() {
		SGDeviceInfoParam info = new SGDeviceInfoParam();
		open(0x2200, 6);
		assertEquals(0, lib.SetLedOn(true));
		assertEquals(0, lib.SetLedOn(false));
		assertEquals(0, lib.SetBrightness(70));
		// 101 is refused with 3 and leaves the earlier 70 in place, as the device info then shows.
		assertEquals(3, lib.SetBrightness(101));
		assertEquals(0, lib.GetDeviceInfo(info));
		assertEquals(70, info.brightness);
	}

	@Test
	public void keepsTheFakeDetectionLevel() {
		int[] level = new int[1];
		open(0x2000, 5);
		assertEquals(0, lib.SetFakeDetectionLevel(2));
		assertEquals(0, lib.GetFakeDetectionLevel(level));
		assertEquals(2, level[0]);
		// On 0x2000 the level is kept but SetGetData(2, ...) gives 61; on 0x2200 the same call
		// sets the level to 4, which GetFakeDetectionLevel then reads back.
		assertEquals(61, lib.SetGetData(2, new byte[] { 3 }));

		open(0x2200, 6);
		assertEquals(0, lib.SetFakeDetectionLevel(3));
		assertEquals(0, lib.GetFakeDetectionLevel(level));
		assertEquals(3, level[0]);
		assertEquals(0, lib.SetGetData(2, new byte[] { 4 }));
		assertEquals(0, lib.GetFakeDetectionLevel(level));
		assertEquals(4, level[0]);
		// On this reader, FakeDetectionGetScore returns 61.
		assertEquals(61, lib.FakeDetectionGetScore(new double[1]));
	}

	@Test
	public void keepsAutoOnAndWritesTheSerialNumber() {
		byte[] serialNumber = "VTNEW0000000042".getBytes(StandardCharsets.US_ASCII);
		byte[] read = new byte[15];
		open(0x2200, 6);
		// WriteData with -1 and 1 turns auto-on on, as AutoOnEnabled then reports.
		assertEquals(0, lib.WriteData((byte) -1, (byte) 1));
		assertTrue(lib.AutoOnEnabled());
		assertEquals(0, lib.WriteSerialNumber(serialNumber));
		// The 15 ASCII bytes written must be read back unchanged.
		assertEquals(0, lib.ReadSerialNumber(read));
		assertArrayEquals(serialNumber, read);
	}
}
