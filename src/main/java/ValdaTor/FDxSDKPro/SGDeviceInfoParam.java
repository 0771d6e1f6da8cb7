/*
 * Holds what the open reader reports. Every field is public except the 16-byte serial number,
 * which is reached through the two deviceSN overloads.
 */
package ValdaTor.FDxSDKPro;

/**
 * What JSGFPLib.GetDeviceInfo reports of the open reader.
 */
public class SGDeviceInfoParam {
	public long deviceID;
	public long comPort;
	public long comSpeed;
	public int imageWidth;
	public int imageHeight;
	public int contrast;
	public int brightness;
	public int gain;
	public int imageDPI;
	public long FWVersion;
	private byte[] deviceSN = new byte[16];

	/**
	 * Copies at most 16 bytes; a shorter input leaves the remaining bytes as they were.
	 */
	public void deviceSN(byte[] sn) {
		System.arraycopy(sn, 0, deviceSN, 0, Math.min(sn.length, deviceSN.length));
	}

	public byte[] deviceSN() {
		return deviceSN;
	}
}
