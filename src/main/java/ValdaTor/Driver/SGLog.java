package ValdaTor.Driver;

import android.util.Log;

/**
 * The drivers' log, written to android.util.Log.
 */
public class SGLog {
	public static int d(String tag, String msg) {
		// Both return android.util.Log's count of bytes written.
		return Log.d(tag, msg);
	}

	public static int e(String tag, String msg) {
		return Log.e(tag, msg);
	}
}
