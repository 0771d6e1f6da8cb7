package ValdaTor.Driver;

/**
 * Reads (isWrite false) or writes a calibration record in the sensor's user space, baseOffset bytes in.
 * Returns 0 on success.
 */
public interface IFwDataReaderWriter {
	/**
	 * Fdu08aFwData.Read calls this with baseOffset 0 and isWrite false.
	 */
	long WriteFWData(int baseOffset, byte[] data, int length, boolean isWrite);
}
