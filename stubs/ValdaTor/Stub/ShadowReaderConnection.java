package ValdaTor.Stub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

/**
 * Stand-in for the USB connection to a reader (a Robolectric shadow, listed in
 * robolectric.properties): every transfer goes to the Reader stand-in of the connection's device.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection {
	@RealObject
	private UsbDeviceConnection m_connection;
	private Reader m_reader;

	private Reader reader() {
		if (m_reader == null) {
			try {
				Field device = UsbDeviceConnection.class.getDeclaredField("mDevice");
				device.setAccessible(true);
				m_reader = Reader.of((UsbDevice) device.get(m_connection));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return m_reader;
	}

	/**
	 * Always true here, while Android's claim can fail.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return reader().control(requestType, request, value, index, buffer, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return reader().bulkRead(buffer, length);
	}
}
