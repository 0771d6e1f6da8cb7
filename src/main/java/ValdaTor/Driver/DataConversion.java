/*
 * Converts between Java numbers and big-endian byte arrays, most significant byte first, and names
 * the byte sizes of the field types. Each reader takes its bytes from index 0 and needs at least
 * as many bytes as the type's size.
 */
package ValdaTor.Driver;

/**
 * Big-endian conversions between numbers and bytes, and the byte lengths of the record fields.
 */
public class DataConversion {
	public static final int byteLength = 1;
	public static final int shortLength = 2;
	public static final int intLength = 4;
	public static final int floatLength = 4;

	public static short toShort(byte[] data) {
		// Masking with 0xFF stops a negative byte from sign-extending: bytes 0x01, 0xFF give
		// 0x01FF = 511.
		return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	}

	public static int toInt(byte[] data) {
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	public static byte[] toByta(int data) {
		return new byte[] { (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data };
	}

	public static byte[] toByta(double data) {
		long bits = Double.doubleToRawLongBits(data);
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++)
			out[i] = (byte) (bits >> (56 - 8 * i));
		return out;
	}

	public static double toDouble(byte[] data) {
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (data[i] & 0xFF);
		return Double.longBitsToDouble(bits);
	}
}
