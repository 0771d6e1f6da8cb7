package ValdaTor.FDxSDKPro;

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
		UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static String finger(String name) {
		try {
			return new File(Readers.class.getResource("/fingers/" + name + ".pgm.gz").toURI()).getPath();
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** The centre w x h of a sample finger. */
	public static byte[] crop(String name, int w, int h) {
		try (InputStream in = new GZIPInputStream(new FileInputStream(finger(name)))) {
			byte[] pgm = in.readAllBytes();
			String[] header = new String(pgm, 0, 20, StandardCharsets.US_ASCII).split("\\s+");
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
