/*
 * A plain holder that a sensor's getDeviceInfo fills with image size, dpi, tuning values, firmware
 * version and serial bytes.
 */
package ValdaTor.Driver;

/**
 * What a sensor's getDeviceInfo reports.
 */
public class DeviceInfoParam {
	public long deviceID;
	public byte[] deviceSN = new byte[16];
	public long comPort;
	public long comSpeed;
	public int imageWidth;
	public int imageHeight;
	public int contrast;
	public int brightness;
	public int gain;
	public int imageDPI;
	public long FWVersion;
}
