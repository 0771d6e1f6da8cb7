/*
 * Follows the call sequence of an app: attach a reader by product id, build JSGFPLib, Init(255),
 * OpenDevice(0), read device info, capture two impressions, make templates, match them, and close.
 * Every return code is printed, not asserted, so the test fails only if a call throws. The product
 * id and the finger image come from system properties, with 0x2410 and finger1_1 as defaults.
 */
package ValdaTor.FDxSDKPro;

import android.app.Application;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does: find a reader, open it, capture two impressions of one finger, and match them. Runs under
 * Robolectric with the stand-in reader: `mvn test -Dtest=Example [-Dvaldator.pid=0x2500] [-Dvaldator.finger=PGM]`.
 * The second impression is the file named like the first with _2 in place of _1.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() {
		// Integer.decode accepts the 0x prefix, so -Dvaldator.pid=0x2500 is read as a hex id.
		int pid = Integer.decode(System.getProperty("valdator.pid", "0x2410"));
		String finger = System.getProperty("valdator.finger", Readers.finger("finger1_1"));
		Readers.attach(pid);
		Application app = RuntimeEnvironment.getApplication();
		JSGFPLib lib = new JSGFPLib(app, app.getSystemService(UsbManager.class));
		System.out.println(lib + ", reader 0x" + Integer.toHexString(pid));
		System.out.println("Init(255): " + lib.Init(255));
		System.out.println("OpenDevice(0): " + lib.OpenDevice(0));
		SGDeviceInfoParam info = new SGDeviceInfoParam();
		System.out.println("GetDeviceInfo: " + lib.GetDeviceInfo(info) + ", " + info.imageWidth + "x" + info.imageHeight
				+ " at " + info.imageDPI + " dpi, serial " + new String(info.deviceSN()).trim());
		System.out.println("SetLedOn(true): " + lib.SetLedOn(true));
		int[] maxSize = new int[1];
		lib.GetMaxTemplateSize(maxSize);
		// Both template buffers take the size that GetMaxTemplateSize reports for the current
		// format.
		byte[][] templates = new byte[2][maxSize[0]];
		// The replace needs _1. in the path, so finger1_1.<ext> becomes finger1_2.<ext>; a path
		// without it uses the same image twice.
		String[] impressions = { finger, finger.replace("_1.", "_2.") };
		for (int i = 0; i < 2; i++) {
			// The property is set again before each GetImage, so the reader gives that impression.
			System.setProperty("valdator.finger", impressions[i]);
			// Sized from the width and height that GetDeviceInfo reported.
			byte[] image = new byte[info.imageWidth * info.imageHeight];
			System.out.println("GetImage(" + impressions[i] + "): " + lib.GetImage(image));
			System.out.println("CreateTemplate: " + lib.CreateTemplate(new SGFingerInfo(), image, templates[i]));
		}
		// Cleared so that later tests in the same JVM start with no finger presented.
		System.clearProperty("valdator.finger");
		boolean[] matched = new boolean[1];
		int[] score = new int[1];
		System.out.println("MatchTemplate(level 5): " + lib.MatchTemplate(templates[0], templates[1], 5, matched)
				+ ", " + (matched[0] ? "match" : "no match"));
		System.out.println("GetMatchingScore: " + lib.GetMatchingScore(templates[0], templates[1], score) + ", " + score[0]);
		System.out.println("CloseDevice: " + lib.CloseDevice());
		System.out.println("Close: " + lib.Close());
	}
}
