package ValdaTor.Driver;

/**
 * The standard 18-byte USB device descriptor, as ISensor.getDeviceDescriptor decodes it.
 */
public class USBDeviceDescriptor {
	public byte bLength;
	public byte bDescriptorType;
	public short bcdUSB;
	public byte bDeviceClass;
	public byte bDeviceSubClass;
	public byte bDeviceProtocol;
	public byte bMaxPacketSize0;
	public short idVendor;
	public short idProduct;
	/**
	 * Release number in BCD; Fdu03ISensor.openDevice stores it as the firmware version.
	 */
	public short bcdDevice;
	public byte iManufacturer;
	public byte iProduct;
	public byte iSerialNumber;
	public byte bNumConfigurations;
}
