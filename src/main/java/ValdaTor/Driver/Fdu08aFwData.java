package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Holds the calibration record of the 300x400 reader (Fdu08aISensor), in Fdu09aFwData's layout
 * with its own sizes: boxes of 10 pixels (31 x 41 cross points) and a 150 x 100 background, 22,941
 * bytes. It is loaded from a cached file named after the serial number, or read from the device
 * and then cached. Only the fields the sensors read are decoded; the native library parses the rest
 * of GetFwDataInternalBuffer. Fdu10aFwData is the same record with other sizes.
 */
public class Fdu08aFwData {
	/**
	 * The cache name uses 15 characters; m_deviceSN keeps one byte more.
	 */
	private static final int SGDEV_SN_LEN = 15;
	private final int m_nCrossPoints;
	private final int m_nBackgroundSize;
	private IFwDataReaderWriter m_device;
	private FW_DATA m_fwData = new FW_DATA();
	byte[] m_deviceSN;
	byte[] buffer;
	private Context mContext;

	public static class SENSOR_WINDOW {
		short x;
		short y;
		short width;
		short height;
	}

	public class FW_DATA {
		SENSOR_WINDOW window = new SENSOR_WINDOW();
		short exposure_time;
		short gain_value;
	}

	public Fdu08aFwData(IFwDataReaderWriter device, byte[] deviceSN, Context context) {
		this(device, deviceSN, context, 31 * 41, 150 * 100);
	}

	protected Fdu08aFwData(IFwDataReaderWriter device, byte[] deviceSN, Context context, int crossPoints, int backgroundSize) {
		m_device = device;
		m_deviceSN = new byte[SGDEV_SN_LEN + 1];
		// deviceSN must hold at least 16 bytes. Because of the copy, later changes to the caller's
		// array do not rename the cache.
		System.arraycopy(deviceSN, 0, m_deviceSN, 0, SGDEV_SN_LEN + 1);
		mContext = context;
		m_nCrossPoints = crossPoints;
		m_nBackgroundSize = backgroundSize;
	}

	/**
	 * version 2, reserved 4, window 8, 6 bytes per cross point, background, exposure_time 2,
	 * mean_value_blend 2, blend curve 32 + 256, lower part enhancement 3, gain_value 2,
	 * min_gray_bkimage 2, checksum 2.
	 */
	private int length() {
		// For Fdu08a: 315 + 6 * 1271 + 15000 = 22941.
		return 315 + 6 * m_nCrossPoints + m_nBackgroundSize;
	}

	private short toShort(int offset) {
		// The fields are stored low byte first, so the two bytes are swapped before the big-endian
		// conversion.
		return DataConversion.toShort(new byte[] {buffer[offset + 1], buffer[offset]});
	}

	/**
	 * m_fwData is replaced only on success. The cache is written only after a device read.
	 */
	public boolean Read(boolean[] pbChecksum) {
		int length = length();
		// A new buffer on every call, so GetFwDataInternalBuffer always returns the latest read.
		buffer = new byte[length];
		// The cache file comes first; the device is read only when the file is missing, short or
		// unreadable.
		boolean isReadFile = WriteFWFile(length, false);
		if (!isReadFile && m_device.WriteFWData(0, buffer, length, false) != 0)
			return false;
		FW_DATA fwData = new FW_DATA();
		// The window follows version (2) and reserved (4).
		fwData.window.x = toShort(6);
		fwData.window.y = toShort(8);
		fwData.window.width = toShort(10);
		fwData.window.height = toShort(12);
		// 14 is version, reserved and window. For Fdu08a exposure_time is at 22640.
		int offset = 14 + 6 * m_nCrossPoints + m_nBackgroundSize;
		fwData.exposure_time = toShort(offset);
		// Skips exposure_time, mean_value_blend, the 288-byte blend curve and the 3-byte
		// enhancement: 22935 for Fdu08a.
		fwData.gain_value = toShort(offset + 2 + 2 + 288 + 3);
		m_fwData = fwData;
		if (!isReadFile)
			WriteFWFile(length, true);
		return true;
	}

	/**
	 * Reads the cache file into buffer (it must hold at least length bytes) or writes buffer to
	 * it. The name is the serial number's 15 characters.
	 */
	boolean WriteFWFile(int length, boolean isWrite) {
		// The first 15 bytes are decoded in the platform's default charset, inside the app's files
		// directory.
		File fwFile = new File(mContext.getFilesDir(), new String(m_deviceSN, 0, SGDEV_SN_LEN) + ".cfg");
		if (!isWrite && !fwFile.exists()) {
			Log.d("Fdu08aFwData", "config file not exist!");
			return false;
		}
		try {
			if (isWrite) {
				// A write replaces any existing file.
				try (FileOutputStream out = new FileOutputStream(fwFile)) {
					out.write(buffer);
				}
				return true;
			}
			try (FileInputStream in = new FileInputStream(fwFile)) {
				// A file shorter than length counts as a failed read. Bytes past length are
				// ignored.
				return fwFile.length() >= length && in.readNBytes(buffer, 0, length) == length;
			}
		} catch (Exception e) {
			// Any I/O error counts as false; on a read this makes Read fall back to the device.
			e.printStackTrace();
			return false;
		}
	}

	public FW_DATA GetFwData() {
		return m_fwData;
	}

	/**
	 * Returns null until a Read has run.
	 */
	public byte[] GetFwDataInternalBuffer() {
		return buffer;
	}
}
