package ValdaTor.Driver;

import android.content.Context;

/**
 * The calibration record of the 500x700 reader (Fdu10aISensor), read at 0x251E. Its grid covers
 * the image turned a quarter (700 x 500), as the native warp produces it: boxes of 20 pixels (36 x
 * 26 cross points) and a 175 x 125 background, 27,806 bytes, under the 32,768 the drivers can pass
 * as a short length.
 */
public class Fdu10aFwData extends Fdu08aFwData {
	public Fdu10aFwData(IFwDataReaderWriter device, byte[] deviceSN, Context context) {
		// 6 * 936 cross points + 21875 background + 315 = 27806 bytes.
		super(device, deviceSN, context, 36 * 26, 175 * 125);
	}
}
