package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The path to the selected reader over Android's UsbManager. The connection is opened on first use
 * and closed by fduUSBCloseValdaTor.
 */
public class SGUsbInterface {
	/**
	 * Every control and bulk transfer waits at most 3 seconds.
	 */
	private static final int USB_TIMEOUT_MS = 3000;

	private UsbManager mUsbManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbEndpoint mBulkIn;

	public void setUsbManager(UsbManager usbManager) {
		mUsbManager = usbManager;
	}

	public UsbManager getUsbManager() {
		return mUsbManager;
	}

	public void setDevice(UsbDevice device) {
		// A different device closes the old connection, so the next transfer opens the new one.
		if (device != mDevice)
			fduUSBCloseValdaTor();
		mDevice = device;
	}

	public UsbDevice getDevice() {
		return mDevice;
	}

	private boolean openConnection() {
		// Opens only once; later calls reuse the connection until fduUSBCloseValdaTor.
		if (mConnection == null && mDevice != null && mUsbManager != null) {
			mConnection = mUsbManager.openDevice(mDevice);
			// mConnection stays null, so the next call tries to open again.
			if (mConnection == null)
				return false;
			for (int i = 0; i < mDevice.getInterfaceCount() && mBulkIn == null; i++) {
				UsbInterface usbInterface = mDevice.getInterface(i);
				for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(j);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
							&& endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						// Force claiming detaches a kernel driver bound to the interface.
						mConnection.claimInterface(usbInterface, true);
						mBulkIn = endpoint;
						break;
					}
				}
			}
		}
		return mConnection != null;
	}

	/**
	 * Returns 0 on success and a negative value on failure.
	 */
	public int fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (!openConnection())
			return -1;
		int result = mConnection.controlTransfer(requestType, request, value, index, buffer, length, USB_TIMEOUT_MS);
		// Any non-negative byte count maps to 0, so a short answer also counts as success.
		return result < 0 ? result : 0;
	}

	/**
	 * Returns the count read from the first bulk IN endpoint, or a negative value when nothing was read.
	 */
	public long fduUSBBulkRead(int length, byte[] buffer) {
		// A device with no bulk IN endpoint still answers control requests but gives no frames.
		if (!openConnection() || mBulkIn == null)
			return -1;
		int result = mConnection.bulkTransfer(mBulkIn, buffer, length, USB_TIMEOUT_MS);
		// A zero-byte read counts as a failure.
		return result > 0 ? result : -1;
	}

	public void fduUSBCloseValdaTor() {
		if (mConnection != null)
			mConnection.close();
		mConnection = null;
		// Cleared so the next open searches the endpoints again.
		mBulkIn = null;
	}
}
