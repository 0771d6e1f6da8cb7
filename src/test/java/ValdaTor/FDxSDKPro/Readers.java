package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import ValdaTor.Stub.Reader;

/**
 * Test helper: plugs stand-in readers into the application's UsbManager and names the sample
 * fingers for the system property valdator.finger.
 */
public class Readers {
	private static UsbDevice s_device;
	private static JSGFPLib s_lib;

	public static UsbDevice attach(int productId) {
		return attach(productId, String.format("VT%04X000000001", productId));
	}

	public static UsbDevice attach(int productId, String serialNumber) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 255, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 100);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 0x1162, productId, 0, 0, 0,
				"ValdaTor", "reader", "1.0", new UsbConfiguration[] { configuration }, serialNumber,
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		Reader.attach(device, serialNumber);
		Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		return device;
	}

	private static UsbManager usbManager() {
		return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
	}

	/** Closes the library the last open or initEx made, then attaches a reader alone and makes one for it. */
	private static JSGFPLib library(int productId) {
		// This must run before s_device is replaced, or the previous device stays listed in the
		// UsbManager.
		close();
		s_device = attach(productId);
		return s_lib = new JSGFPLib(RuntimeEnvironment.getApplication(), usbManager());
	}

	/** A library with the reader open: Init(devName), OpenDevice(0). */
	public static JSGFPLib open(int productId, long devName) {
		JSGFPLib lib = library(productId);
		assertEquals(0, lib.Init(devName));
		assertEquals(0, lib.OpenDevice(0));
		return lib;
	}

	/** A library with the algorithm alone, for w x h images at 500 dpi. */
	public static JSGFPLib initEx(int w, int h) {
		JSGFPLib lib = library(0x2410);
		assertEquals(0, lib.InitEx(w, h, 500));
		return lib;
	}

	/** The stand-in of the reader the last open attached. */
	public static Reader reader() {
		return Reader.of(s_device);
	}

	public static void close() {
		System.clearProperty("valdator.finger");
		if (s_lib != null) {
			s_lib.Close();
			// Only a device that got a library is removed here; one made by attach alone stays
			// listed.
			Shadows.shadowOf(usbManager()).removeUsbDevice(s_device);
		}
		s_lib = null;
	}

	public static String finger(String name) {
		try {
			// A missing file gives a null URL, and a resource inside a jar has no file path; both
			// end as an IllegalArgumentException naming the finger.
			return new File(Readers.class.getResource("/fingers/" + name + ".pgm.gz").toURI()).getPath();
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** The centre w x h of a sample finger. */
	public static byte[] crop(String name, int w, int h) {
		try (InputStream in = new GZIPInputStream(new FileInputStream(finger(name)))) {
			byte[] pgm = in.readAllBytes();
			// This assumes a P5 header with no comments inside the first 20 bytes: magic, width,
			// height, maxval.
			String[] header = new String(pgm, 0, 20, StandardCharsets.US_ASCII).split("\\s+");
			// The pixels are the last fw*fh bytes, one byte each, so the header's own length never
			// matters.
			int fw = Integer.parseInt(header[1]), fh = Integer.parseInt(header[2]), start = pgm.length - fw * fh;
			byte[] image = new byte[w * h];
			for (int y = 0; y < h; y++)
				System.arraycopy(pgm, start + (y + (fh - h) / 2) * fw + (fw - w) / 2, image, y * w, w);
			return image;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
