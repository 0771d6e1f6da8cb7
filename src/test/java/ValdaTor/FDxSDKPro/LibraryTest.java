/*
 * Checks building the library with no reader, and Init for each product id that Readers.attach
 * provides. It also covers the return codes when no reader is attached or the device name does not
 * fit.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Opening the library and finding a reader. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = app.getSystemService(UsbManager.class);

	@Test
	public void opensAndClosesTheLibrary() {
		JSGFPLib lib = new JSGFPLib(app, usbManager);
		// A fresh library reports load status 0, a version in four dotted parts that toString ends
		// with, and a last error of 0.
		assertEquals(0, lib.GetJniLoadStatus());
		assertTrue(lib.GetJSGFPLibVersion().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		assertTrue(lib.toString().endsWith(lib.GetJSGFPLibVersion()));
		assertEquals(0, lib.GetLastError());
		assertEquals(0, lib.Close());
	}

	@Test
	public void initPicksTheDeviceOfEachProductId() {
		int[][] readers = { { 0x1000, 4 }, { 0x2000, 5 }, { 0x2200, 6 }, { 0x22BA, 6 }, { 0x2201, 7 }, { 0x2301, 7 },
				{ 0x2203, 8 }, { 0x2240, 10 }, { 0x2220, 11 }, { 0x2360, 17 }, { 0x2410, 18 }, { 0x2500, 19 } };
		JSGFPLib lib = new JSGFPLib(app, usbManager);
		for (int[] reader : readers) {
			// Each device is removed after its check, so the next Init(255) sees only the next
			// product id.
			UsbDevice device = Readers.attach(reader[0]);
			// 255 picks the device from the attached product id; passing its devName directly must
			// also succeed.
			assertEquals("pid " + Integer.toHexString(reader[0]), 0, lib.Init(255));
			assertEquals(0, lib.Init(reader[1]));
			Shadows.shadowOf(usbManager).removeUsbDevice(device);
		}
		lib.Close();
	}

	@Test
	public void initReportsMissingReadersAndUnknownDevices() {
		JSGFPLib lib = new JSGFPLib(app, usbManager);
		// With nothing attached, Init(255) gives 61, devName 9 gives 3 and InitEx gives 8. Once
		// 0x2410 is attached, Init(4) gives 55 and InitEx succeeds.
		assertEquals(61, lib.Init(255));
		assertEquals(3, lib.Init(9));
		assertEquals(8, lib.InitEx(300, 400, 500));
		Readers.attach(0x2410);
		assertEquals(55, lib.Init(4));
		assertEquals(0, lib.InitEx(300, 400, 500));
		lib.Close();
	}
}
