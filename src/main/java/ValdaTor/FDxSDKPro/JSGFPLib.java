/*
 * Wraps a native fingerprint library and a family of USB sensor drivers behind one Android class.
 * The constructor stores the USB manager and creates the native context. Init or InitEx then
 * chooses a device code, builds the matching ISensor and loads the native algorithm with that
 * device's image width, height and DPI; OpenDevice, GetImage and the other device calls then go to
 * that sensor. Image geometry, the selected device code, the last error code and an in-use flag
 * are fields shared by these methods, and most sensor calls return 6 while no sensor exists.
 * Template, matching, NFIQ and WSQ calls go to native code or helper classes without touching the
 * sensor, and Close releases the sensor, the USB interface and the native context in that order.
 */
package ValdaTor.FDxSDKPro;

import ValdaTor.Driver.DataConversion;
import ValdaTor.Driver.DeviceInfoParam;
import ValdaTor.Driver.Fdu03ISensor;
import ValdaTor.Driver.Fdu04ISensor;
import ValdaTor.Driver.Fdu05ISensor;
import ValdaTor.Driver.Fdu06ISensor;
import ValdaTor.Driver.Fdu07ISensor;
import ValdaTor.Driver.Fdu08ISensor;
import ValdaTor.Driver.Fdu08aISensor;
import ValdaTor.Driver.Fdu09aISensor;
import ValdaTor.Driver.Fdu10aISensor;
import ValdaTor.Driver.ISensor;
import ValdaTor.Driver.SGUsbInterface;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

public class JSGFPLib {
	// Load ValdaTor JNI Library
	static {
		// Runs once when the class is loaded, so every native method, including SGFPM_Create
		// called from the constructor, has its library before first use.
		System.loadLibrary("jnisgfplib");
	}

	/**
	 * These equal the largest per-device geometry below (500 by 700 for device code 19), so a
	 * buffer of 500 * 700 = 350000 elements is large enough for any sensor handled here.
	 */
	public static final int MAX_IMAGE_WIDTH_ALL_DEVICES = 500;
	public static final int MAX_IMAGE_HEIGHT_ALL_DEVICES = 700;

	/**
	 * Holds the SGFPM_Create result from the constructor; GetJniLoadStatus returns it.
	 */
	private long jniLoadStatus;
	private static final String TAG = "ValdaTor.FDxSDKPro.JSGFPLib";
	/**
	 * Each width, height and DPI group is copied into m_ImageWidth, m_ImageHeight and m_ImageDPI
	 * by the doInitialization branch that names it; those values are what LoadSGFPA receives.
	 */
	private static final int SG_FDU03_IMAGE_WIDTH = 260;
	private static final int SG_FDU03_IMAGE_HEIGHT = 300;
	private static final int SG_FDU03_IMAGE_DPI = 500;

	private static final int SG_FDU04_IMAGE_WIDTH = 258;
	private static final int SG_FDU04_IMAGE_HEIGHT = 336;
	private static final int SG_FDU04_IMAGE_DPI = 508;

	private static final int SG_FDU05_IMAGE_WIDTH = 300;
	private static final int SG_FDU05_IMAGE_HEIGHT = 400;
	private static final int SG_FDU05_IMAGE_DPI = 500;


	private static final int SG_FDU06_IMAGE_WIDTH = 260;
	private static final int SG_FDU06_IMAGE_HEIGHT = 300;
	private static final int SG_FDU06_IMAGE_DPI = 500;

	private static final int SG_FDU06P_IMAGE_WIDTH = 260;
	private static final int SG_FDU06P_IMAGE_HEIGHT = 300;
	private static final int SG_FDU06P_IMAGE_DPI = 500;

	private static final int SG_FDU07_IMAGE_WIDTH = 252;
	private static final int SG_FDU07_IMAGE_HEIGHT = 330;

	private static final int SG_FDU07_IMAGE_DPI = 500;


	private static final int SG_FDU08_IMAGE_WIDTH = 300;
	private static final int SG_FDU08_IMAGE_HEIGHT = 400;
	private static final int SG_FDU08_IMAGE_DPI = 500;

	private static final int SG_FDU08P_IMAGE_WIDTH = 300;
	private static final int SG_FDU08P_IMAGE_HEIGHT = 400;
	private static final int SG_FDU08P_IMAGE_DPI = 500;

	private static final int SG_FDUSDA_IMAGE_WIDTH = 300;
	private static final int SG_FDUSDA_IMAGE_HEIGHT = 400;
	private static final int SG_FDUSDA_IMAGE_DPI = 500;

	private static final int SG_FDU09_IMAGE_WIDTH = 400;
	private static final int SG_FDU09_IMAGE_HEIGHT = 500;
	private static final int SG_FDU09_IMAGE_DPI = 500;

	private static final int SG_FDU10A_IMAGE_WIDTH = 500;
	private static final int SG_FDU10A_IMAGE_HEIGHT = 700;
	private static final int SG_FDU10A_IMAGE_DPI = 500;

	// USB product IDs
	private static final int VALDATOR_SDU03P_PID = 0x1000;
	/**
	 * Init compares attached devices' product IDs against these to choose a device code, and
	 * InitEx uses them only to confirm that a known sensor is attached.
	 */
	private static final int VALDATOR_SDU04P_PID = 0x2000;
	private static final int VALDATOR_U20_PID = 0x2200;
	private static final int VALDATOR_U20_BA_PID = 0x22BA;
	private static final int VALDATOR_UPx_PID = 0x2201;
	private static final int VALDATOR_UPx_P_PID = 0x2301;
	private static final int VALDATOR_U10_PID = 0x2203;
	private static final int VALDATOR_U20AP_PID = 0x2220;
	private static final int VALDATOR_U20ASF_PID = 0x2230;
	private static final int VALDATOR_U20A_PID = 0x2240;
	private static final int VALDATOR_U20ASFX_PID = 0x2250;
	private static final int VALDATOR_U30_PID = 0x2400;
	private static final int VALDATOR_U20AP_ALCOR_PID = 0x2360;
	private static final int VALDATOR_U30A_PID = 0x2410;
	private static final int VALDATOR_UAIR_PID = 0x2500;

	/**
	 * Null until Init succeeds with a sensor code; it is set back to null when selection fails, by
	 * Close, and by InitEx once it finds a device.
	 */
	private ISensor m_Sensor;

	/**
	 * Last status stored by most public methods; this field is separate from the native
	 * GetLastError.
	 */
	private long m_ErrorCode;
	/**
	 * Set for each device by doInitialization, or directly by InitEx; OpenDevice overwrites width
	 * and height with the values the sensor reports.
	 */
	private long m_ImageWidth;
	private long m_ImageHeight;
	private long m_ImageDPI;
	private long m_XResolution;
	private long m_YResolution;
	/**
	 * Device code of the last sensor whose selection reported no error, and SetGetData and
	 * SetFakeDetectionLevel branch on it. A later failed selection leaves the previous value in
	 * place.
	 */
	private long m_DevName;
	private boolean m_UnsupportedDev;
	/**
	 * Changed only by WriteData with index -1, and read by AutoOnEnabled.
	 */
	private boolean m_AutoOnEnabled;
	/**
	 * Set to true around sensor work and back to false before return; DeviceInUse reports it.
	 */
	private boolean m_DeviceInUse;
	/**
	 * Handed to each new sensor through setSGUsbInterface. Close sets it to null, after which
	 * GetUsbDevice and GetUsbManager return null.
	 */
	private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
	private Context m_AppCtx;

	/**
	 * The USB manager is stored before anything else, because Init and InitEx read the device list
	 * through it. The Context is kept for the sensor classes whose constructors take one.
	 */
	public JSGFPLib(Context ctx, UsbManager usbMgr) {
		mSGUsbInterface.setUsbManager(usbMgr);
		this.jniLoadStatus = Open();
		m_AppCtx = ctx;
	}

		public long Open() {
			return SGFPM_Create();
		}

		/**
		 * The sensor's device is closed and its USB link detached before the sensor itself is
		 * closed. The shared USB interface is then closed and dropped, and the return value is the
		 * SGFPM_Terminate status.
		 */
		public long Close() {
			if (m_Sensor != null) {
				m_Sensor.closeDevice();
				m_Sensor.setSGUsbInterface(null);
				m_Sensor.close();
				m_Sensor = null;
			}

			if (mSGUsbInterface != null) {
				this.mSGUsbInterface.fduUSBCloseValdaTor();
				this.mSGUsbInterface.setUsbManager(null);
				this.mSGUsbInterface = null;
			}

			return SGFPM_Terminate();
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}

		// Native
		private native long SGFPM_Create();

		// Native
		private native long SGFPM_Terminate();

		// Native
		private native long LoadSGFPA(
				long ImageWidth,
				long ImageHeight,
				long ImageDPI);

		public native long Version();

		public long GetJniLoadStatus() {
			return this.jniLoadStatus;
		}

		public native long GetLastError();

		public UsbDevice GetUsbDevice() {
			if (this.mSGUsbInterface != null) return this.mSGUsbInterface.getDevice();
			return null;
		}

		public UsbManager GetUsbManager() {
		if (this.mSGUsbInterface != null) return this.mSGUsbInterface.getUsbManager();
			return null;
		}

		// Template and matching methods
		public native long SetTemplateFormat(short format);
		/**
		 * These natives return a status code and pass their results back through array or
		 * info-object arguments such as quality, size, matched and score.
		 */
		public native long GetImageQuality(long width, long height, byte[] fp_buffer, int[] quality);
		public native long GetMaxTemplateSize(int[] maxSize);
		public native long CreateTemplate(SGFingerInfo fpInfo, byte[] rawImage, byte[] minTemplate);
		public native long GetTemplateSize(byte[] minTemplate, int[] size);

		public native long MatchTemplate(byte[] minTemplate1, byte[] minTemplate2, long securityLevel, boolean[] matched);
		public native long GetMatchingScore(byte[] minTemplate1, byte[] minTemplate2, int[] score);

		public native long GetTemplateSizeAfterMerge(byte[] minTemplate1, byte[] minTemplate2, int[] mergeSize);
		public native long MergeAnsiTemplate(byte[] minTemplate1, byte[] minTemplate2, byte[] mergeMinTemplate);

		public native long GetAnsiTemplateInfo(byte[] minTemplate, SGANSITemplateInfo info);
		public native long MatchAnsiTemplate(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, long securityLevel, boolean[] matched);
		public native long GetAnsiMatchingScore(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, int[] score);

		public native long GetIsoTemplateSizeAfterMerge(byte[] minTemplate1, byte[] minTemplate2, int[] mergeSize);
		public native long MergeIsoTemplate(byte[] minTemplate1, byte[] minTemplate2, byte[] mergeMinTemplate);

		public native long GetIsoTemplateInfo(byte[] minTemplate, SGISOTemplateInfo info);
		public native long MatchIsoTemplate(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, long securityLevel, boolean[] matched);
		public native long GetIsoMatchingScore(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, int[] score);

		public native long GetIsoCompactTemplateSizeAfterMerge(byte[] minTemplate1, byte[] minTemplate2, int[] mergeSize);
		public native long MergeIsoCompactTemplate(byte[] minTemplate1, byte[] minTemplate2, byte[] mergeMinTemplate);

		public native long GetIsoCompactTemplateInfo(byte[] minTemplate, SGISOTemplateInfo info);
		public native long MatchIsoCompactTemplate(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, long securityLevel, boolean[] matched);
		public native long GetIsoCompactMatchingScore(byte[] minTemplate1, long position1, byte[] minTemplate2, long position2, int[] score);

		public native long MatchIsoCompactTemplateNoHeader(byte[] minTemplate1, byte[] minTemplate2, long securityLevel, boolean[] matched);
		public native long GetIsoCompactNoHeaderMatchingScore(byte[] minTemplate1, byte[] minTemplate2, int[] score);

		public native long CreateIsoCompactTemplateNoHeader(SGFPImageInfo imageInfo, byte[] rawImage, byte[] minTemplate, int fingerPosition, int[] size);

		public native long MatchTemplateEx(byte[] minTemplate1, short format1, long position1, byte[] minTemplate2, short format2, long position2, long securityLevel, boolean[] matched);
		public native long GetMatchingScoreEx(byte[] minTemplate1, short format1, long position1, byte[] minTemplate2, short format2, long position2, int[] score);

		public native long GetMinexVersion(long[] major, long[] minor);

		public String GetJSGFPLibVersion() {
			long dwVersion = Version();

			long v1 = (dwVersion >> 24) & 0x000000FF;
			long v2 = (dwVersion >> 16) & 0x000000FF;
			long v3 = (dwVersion >> 8) & 0x000000FF;
			long v4 = (dwVersion) & 0x000000FF;

			return v1 + "." + v2 + "." + v3 + "." + v4;
		}

		@Override
		public String toString() {
			return "ValdaTor JSGFPLib Android version" + GetJSGFPLibVersion();
		}

		/**
		 * Accepts device code 0 or one of the ten sensor codes. Any other value returns 3 before
		 * any field or sensor is touched.
		 */
		private long doInitialization(long devName) {

			// check if devName has a valid value
			if (devName != 0 &&
					devName != 4 &&
					devName != 5 &&
					devName != 6 &&
					devName != 7 &&
					devName != 8 &&
					devName != 10 &&
					devName != 11 &&
					devName != 17 &&
					devName != 18 &&
					devName != 19)
				return 3;

			long drv_err = 0;
			long algo_err = 0;

			// An earlier sensor is closed first, even for code 0, so after this call the only
			// sensor is one built below.
			if (m_Sensor != null) {
				m_Sensor.closeDevice();
				m_Sensor.close();
				m_Sensor = null;
				System.gc();
			}

			m_DeviceInUse = true;
			// devName 0 creates no sensor and only loads the algorithm with the current image settings
			if (devName != 0) {
				// Each branch sets the geometry and builds a sensor. Codes 10 and 11 share
				// Fdu08ISensor but read separate constant groups, and the sensors for codes 6, 8,
				// 10, 11, 17, 18 and 19 also receive the app Context.
				if (devName == 4) {
					m_ImageWidth = SG_FDU03_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU03_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU03_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu03ISensor();
				} else if (devName == 5) {
					m_ImageWidth = SG_FDU04_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU04_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU04_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu04ISensor();
				} else if (devName == 6) {
					m_ImageWidth = SG_FDU05_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU05_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU05_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu05ISensor(this.m_AppCtx);
				} else if (devName == 7) {
					m_ImageWidth = SG_FDU06_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU06_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU06_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu06ISensor();
				} else if (devName == 8) {
					m_ImageWidth = SG_FDU07_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU07_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU07_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu07ISensor(this.m_AppCtx);
				} else if (devName == 10) {
					m_ImageWidth = SG_FDU08_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU08_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU08_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu08ISensor(this.m_AppCtx);
				} else if (devName == 11) {
					m_ImageWidth = SG_FDU08P_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU08P_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU08P_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu08ISensor(this.m_AppCtx);
				} else if (devName == 17) {
					m_ImageWidth = SG_FDUSDA_IMAGE_WIDTH;
					m_ImageHeight = SG_FDUSDA_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDUSDA_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu08aISensor(this.m_AppCtx);
				} else if (devName == 18) {
					m_ImageWidth = SG_FDU09_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU09_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU09_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu09aISensor(this.m_AppCtx);
				} else if (devName == 19) {
					m_ImageWidth = SG_FDU10A_IMAGE_WIDTH;
					m_ImageHeight = SG_FDU10A_IMAGE_HEIGHT;
					m_ImageDPI = SG_FDU10A_IMAGE_DPI;
					m_XResolution = 197;
					m_YResolution = 197;
					m_Sensor = new Fdu10aISensor(this.m_AppCtx);
				}

				// The USB interface is attached before selectDevice is called. Whether selection
				// succeeded is then read from getError, because selectDevice's return value is not
				// used.
				m_Sensor.setSGUsbInterface(this.mSGUsbInterface);
				m_Sensor.selectDevice(devName);

				// Get driver error code
				drv_err = m_Sensor.getError();

				if (drv_err == 0) {
					m_DevName = devName;
				} else {
					// If the driver reports an error, the new sensor is discarded: m_Sensor ends
					// null and m_DevName keeps its previous value.
					m_Sensor.closeDevice();
					m_Sensor.close();
					m_Sensor = null;
					System.gc();
				}
			}

			// The algorithm is loaded even when selection failed, using the geometry just set;
			// code 19, for example, loads 500, 700 and 500.
			algo_err = LoadSGFPA(m_ImageWidth, m_ImageHeight, m_ImageDPI);

			// Only code 0 reports the algorithm result. For a device code the driver error is
			// returned and algo_err is dropped.
			if (devName == 0) {
				m_ErrorCode = algo_err;
			} else {
				m_ErrorCode = drv_err;
			}

			m_DeviceInUse = false;

			return m_ErrorCode;
		}

		/**
		 * Writes the touch state into present through the sensor. With no sensor it returns 3, not
		 * the 6 used by the other device calls.
		 */
		public long FingerPresent(boolean[] present) {

			if (m_Sensor != null) {
				m_DeviceInUse = true;

				long liRetValue = m_Sensor.getStatusOfTouchChip(present);

				m_DeviceInUse = false;

				return liRetValue;
			}
			return 3;
		}

		/**
		 * Code 255 auto-detects an attached sensor, and any other value must be one of the ten
		 * sensor codes. Code 0 is rejected here with 3 even though doInitialization accepts it, so
		 * only InitEx reaches the algorithm-only path.
		 */
		public long Init(long devName) {

			m_DeviceInUse = true;
			long errorCode = 61;
			boolean bValdaTorDeviceFound = false;

			// 255 selects the first attached ValdaTor device
			if (devName == 255) {
				long targetDevName = 0;
				// An empty device map returns 61 at once, with the in-use flag cleared and
				// m_ErrorCode set.
				HashMap<String, UsbDevice> deviceList = this.mSGUsbInterface.getUsbManager().getDeviceList();
				if (deviceList.isEmpty()) {
					m_ErrorCode = errorCode;
					m_DeviceInUse = false;
					return errorCode;
				}
				// Devices are checked in the HashMap's iteration order and the first known product
				// ID wins, so with two sensors attached the choice does not follow plug order.
				ArrayList<UsbDevice> deviceArrayList = new ArrayList<UsbDevice>(deviceList.values());

				for (int i = 0; i < deviceArrayList.size(); i++) {
					UsbDevice usbDevice = deviceArrayList.get(i);
					int pid = usbDevice.getProductId();
					// Example: a device with product ID 0x2410 matches the U30A branch and gets
					// code 18, which doInitialization gives the FDU09 geometry of 400 by 500.
					if (pid == VALDATOR_SDU03P_PID) {
						targetDevName = 4;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_SDU04P_PID) {
						targetDevName = 5;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U20_PID || pid == VALDATOR_U20_BA_PID) {
						targetDevName = 6;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_UPx_PID || pid == VALDATOR_UPx_P_PID) {
						targetDevName = 7;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U10_PID) {
						targetDevName = 8;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U20A_PID) {
						targetDevName = 10;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U20AP_PID) {
						targetDevName = 11;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U20AP_ALCOR_PID) {
						targetDevName = 17;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_U30A_PID) {
						targetDevName = 18;
						bValdaTorDeviceFound = true;
						break;
					} else if (pid == VALDATOR_UAIR_PID) {
						targetDevName = 19;
						bValdaTorDeviceFound = true;
						break;
					}
				}
				if (bValdaTorDeviceFound) {
					m_ErrorCode = doInitialization(targetDevName);
				} else {
					// Attached devices with none of the listed product IDs give 61, the same code
					// as an empty list.
					m_ErrorCode = 61;
				}
			} else {
				if (devName != 4 &&
						devName != 5 &&
						devName != 6 &&
						devName != 7 &&
						devName != 8 &&
						devName != 10 &&
						devName != 11 &&
						devName != 17 &&
						devName != 18 &&
						devName != 19) {
					m_ErrorCode = 3;
					m_DeviceInUse = false;
					return m_ErrorCode;
				} else {
					m_ErrorCode = doInitialization(devName);
				}
			}
			m_DeviceInUse = false;
			return m_ErrorCode;
		}

		/**
		 * Resolution is 197 scaled by DPI over 500 using integer division: 500 DPI gives 197, 1000
		 * gives 394, and 250 gives 98 (the 98.5 is truncated).
		 */
		public long InitEx(long iWidth, long iHeight, long iDPI) {
			m_ImageWidth = iWidth;
			m_ImageHeight = iHeight;
			m_ImageDPI = iDPI;
			m_XResolution = 197 * iDPI / 500;
			m_YResolution = 197 * iDPI / 500;
			boolean bValdaTorDeviceFound = false;

			// The geometry fields above have already changed by this point, even when 8 is
			// returned for an empty or unmatched device list.
			HashMap<String, UsbDevice> deviceList = this.mSGUsbInterface.getUsbManager().getDeviceList();
			if (deviceList.isEmpty()) {
				return 8;
			}

			ArrayList<UsbDevice> deviceArrayList = new ArrayList<UsbDevice>(deviceList.values());

			for (int i = 0; i < deviceArrayList.size(); i++) {
				UsbDevice usbDevice = deviceArrayList.get(i);
				int pid = usbDevice.getProductId();
				if (pid == VALDATOR_SDU03P_PID ||
						pid == VALDATOR_SDU04P_PID ||
						pid == VALDATOR_U20_PID || pid == VALDATOR_U20_BA_PID ||
						pid == VALDATOR_UPx_PID || pid == VALDATOR_UPx_P_PID ||
						pid == VALDATOR_U10_PID ||
						pid == VALDATOR_U20A_PID ||
						pid == VALDATOR_U20AP_PID ||
						pid == VALDATOR_U20AP_ALCOR_PID ||
						pid == VALDATOR_U30A_PID ||
						pid == VALDATOR_UAIR_PID) {
					bValdaTorDeviceFound = true;
					break;
				}
			}
			if (bValdaTorDeviceFound) {
				// Code 0 closes any existing sensor and creates none, so device calls return 6
				// after this until Init runs.
				return doInitialization(0);
			} else {
				return 8;
			}
		}

		/**
		 * Needs a sensor created by Init, and returns 6 without one.
		 */
		public long OpenDevice(long devId) {

			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;
			m_ErrorCode = 2;
			boolean is_device = false;
			m_UnsupportedDev = false;

			m_ErrorCode = m_Sensor.openDevice(devId);

			if (m_ErrorCode == 0) {
				is_device = true;
			}

			// On success, width and height are refreshed from the sensor's reported info while DPI
			// keeps the value set at Init. On failure, the openDevice result is replaced by the
			// sensor's getError.
			if (is_device == true) {
				DeviceInfoParam pInfo = new DeviceInfoParam();
				m_Sensor.getDeviceInfo(pInfo);
				m_ImageWidth = pInfo.imageWidth;
				m_ImageHeight = pInfo.imageHeight;
			} else {
				m_ErrorCode = m_Sensor.getError();
			}

			m_DeviceInUse = false;
			return m_ErrorCode;
		}

		public long CloseDevice() {

			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;
			m_ErrorCode = m_Sensor.closeDevice();
			m_DeviceInUse = false;
			return m_ErrorCode;
		}

		public long SetLedOn(boolean enabled) {
			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;
			m_ErrorCode = m_Sensor.setLedOn(enabled);

			m_DeviceInUse = false;
			return m_ErrorCode;
		}

		/**
		 * Fills the caller's buffer through the sensor; the MAX_IMAGE constants bound the geometry
		 * of any device handled here.
		 */
		public long GetImage(byte[] buffer) {

			if (m_Sensor == null) {
				return 6;
			}
			m_DeviceInUse = true;
			m_ErrorCode = m_Sensor.getImage(buffer);

			m_DeviceInUse = false;

			return m_ErrorCode;
		}

		public long GetImageEx(byte[] buffer, long nTimeOutMs, long nFlag) {

			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;
			// The third argument to getLiveImageEx is always 0 here, and the timeout and flag are
			// passed through unchanged.
			m_ErrorCode = m_Sensor.getLiveImageEx(buffer, nTimeOutMs, 0L, nFlag);
			m_DeviceInUse = false;

			return m_ErrorCode;
		}

		public long GetDeviceInfo(SGDeviceInfoParam deviceInfo) {

			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;

			// Fields are copied from the driver's info object even when getDeviceInfo reports an
			// error, so the return value should be checked before the fields are used.
			DeviceInfoParam info = new DeviceInfoParam();
			m_ErrorCode = m_Sensor.getDeviceInfo(info);

			deviceInfo.brightness = info.brightness;
			deviceInfo.comPort = info.comPort;
			deviceInfo.comSpeed = info.comSpeed;
			deviceInfo.contrast = info.contrast;
			deviceInfo.deviceID = info.deviceID;
			deviceInfo.FWVersion = info.FWVersion;
			deviceInfo.gain = info.gain;
			deviceInfo.imageDPI = info.imageDPI;
			deviceInfo.imageHeight = info.imageHeight;
			deviceInfo.imageWidth = info.imageWidth;
			deviceInfo.deviceSN(info.deviceSN);

			m_DeviceInUse = false;

			return m_ErrorCode;
		}

		public long SetBrightness(int brightness) {

			if (m_Sensor == null) {
				return 6;
			}

			m_DeviceInUse = true;
			m_ErrorCode = m_Sensor.setBrightness(brightness);
			m_DeviceInUse = false;

			return m_ErrorCode;
		}

		/**
		 * Writes the level and then reads index 0 back to confirm it. A match gives 0, a mismatch
		 * gives 3, and a SetGetData failure for code 5 gives 2.
		 */
		public long SetFakeDetectionLevel(int level) {
			long dwDriverError = 0;

			if (m_Sensor == null) {
				return 6;
			}

			if (m_DevName != 4 &&
					m_DevName != 5 &&
					m_DevName != 6 &&
					m_DevName != 7 &&
					m_DevName != 8 &&
					m_DevName != 10 &&
					m_DevName != 11 &&
					m_DevName != 17 &&
					m_DevName != 18 &&
					m_DevName != 19
			) {
				return 4;
			}

			// The cast keeps only the low byte, so only levels from -128 to 127 can read back as
			// equal; 300 is written as 44 and the check returns 3.
			byte[] byLevel = new byte[1];
			byLevel[0] = (byte) level;

			// Device 5 sets the level through SetGetData, the others through writeData
			if (this.m_DevName == 5) {
				// Calls the sensor's SetGetData directly, so this path does not go through the
				// class's own SetGetData, which would answer code 5 with 61. For other codes the
				// writeData result is not checked, and only the read-back decides the outcome.
				dwDriverError = m_Sensor.SetGetData(2, byLevel);
			} else {
				m_Sensor.writeData((byte) 0, byLevel[0]);
			}

			if (dwDriverError == 0) {
				byLevel[0] = m_Sensor.readData((byte) 0);
				if (byLevel[0] == level) {
					m_ErrorCode = 0;
				} else {
					m_ErrorCode = 3;
				}
			} else {
				m_ErrorCode = 2;
			}
			return m_ErrorCode;
		}

		/**
		 * Reads index 0 from the sensor before level is checked, and returns 3 when level is null.
		 * The signed byte widens to int, so stored values above 127 come back negative.
		 */
		public long GetFakeDetectionLevel(int[] level) {
			long dwError = 0;
			byte byLevel = 0x01;

			if (m_Sensor == null) {
				return 6;
			}

			byLevel = m_Sensor.readData((byte) 0);

			if (level == null) {
				dwError = 3;
			} else {
				level[0] = byLevel;
				dwError = 0;
			}
			m_ErrorCode = dwError;
			return dwError;

		}

	/**
	 * Lowercase alias that forwards unchanged to WriteData.
	 */
	public long writeData(byte index, byte data) {
		return WriteData(index, data);
	}

		/**
		 * Index -1 never reaches the sensor: data 0 clears auto-on and any other value sets it,
		 * and 0 is returned without updating m_ErrorCode. Other indexes go to the sensor, whose
		 * result is ignored, so the return is 0 whenever a sensor exists.
		 */
		public long WriteData(byte index, byte data) {
			long dwError = 0;

			if (index == -1) {
				if (data == 0) {
					m_AutoOnEnabled = false;
				} else {
					m_AutoOnEnabled = true;
				}

				return dwError;
			}

			if (m_Sensor != null) {
				m_Sensor.writeData(index, data);
			} else {
				dwError = 6;
			}

			m_ErrorCode = dwError;
			return dwError;
		}

		/**
		 * Only devName 6, 7, 8, 10, 11, 17, 18 and 19 pass data through; devices 4 and 5 get 61.
		 */
		public long SetGetData(int flag, byte[] data) {
			long dwError = 0;
			if (m_Sensor != null) {
				if (m_DevName == 6 ||
						m_DevName == 7 ||
						m_DevName == 8 ||
						m_DevName == 10 ||
						m_DevName == 11 ||
						m_DevName == 17 ||
						m_DevName == 18 ||
						m_DevName == 19) {
					dwError = m_Sensor.SetGetData(flag, data);
				} else {
					dwError = 61;
				}
			} else {
				dwError = 6;
			}

			// Stores the status in m_ErrorCode; with no sensor the status is 6.
			m_ErrorCode = dwError;
			return dwError;
		}

		public boolean AutoOnEnabled() {
			return m_AutoOnEnabled;
		}

		public boolean DeviceInUse() {
			return m_DeviceInUse;
		}

		/**
		 * Both serial number methods forward to ReadWriteSN, where the write flag selects the
		 * direction and the same buffer goes to the sensor.
		 */
		public long WriteSerialNumber(byte[] szSerialNumber) {
			return ReadWriteSN(szSerialNumber, true);
		}

		public long ReadSerialNumber(byte[] szSerialNumber) {
			return ReadWriteSN(szSerialNumber, false);
		}

		private long ReadWriteSN(byte[] SN, boolean write) {
			long dwError = 0;
			if (m_Sensor != null) {
				dwError = m_Sensor.ReadWriteSN(SN, write);
			} else {
				dwError = 6;
			}
			m_ErrorCode = dwError;
			return dwError;
		}


		/**
		 * A new SGNFIQLib is created for each call, and this class's fields are neither read nor
		 * changed.
		 */
		public long ComputeNFIQ(byte[] imgBuf, long width, long height) {
			SGNFIQLib nfiqlib = new SGNFIQLib();
			return nfiqlib.SGComputeNFIQ(imgBuf, width, height);
		}

		public long ComputeNFIQEx(byte[] imgBuf, long width, long height, long ppi) {
			SGNFIQLib nfiqlib = new SGNFIQLib();
			return nfiqlib.SGComputeNFIQEx(imgBuf, width, height, ppi);
		}

		public long WSQGetDecodedImageSize(int[] fingerImageOutSize,
										   byte[] wsqImage, int wsqImageSize) {

			// Like the other WSQ wrappers, this builds a fresh SGWSQLib and forwards every
			// argument unchanged, with no dependence on Init or the sensor.
			SGWSQLib wsqlib = new SGWSQLib();
			return wsqlib.SGWSQGetDecodedImageSize(fingerImageOutSize, wsqImage, wsqImageSize);
		}

		public long WSQDecode(byte[] fingerImageOut, int[] width,
							  int[] height, int[] pixelDepth, int[] ppi, int[] lossyFlag,
							  byte[] wsqImage, int wsqImageSize) {

			SGWSQLib wsqlib = new SGWSQLib();
			return wsqlib.SGWSQDecode(fingerImageOut, width, height, pixelDepth, ppi, lossyFlag, wsqImage, wsqImageSize);
		}

		public long WSQGetEncodedImageSize(int[] wsqImageOutSize,
										   float wsqBitRate, byte[] fingerImage, int width, int height,
										   int pixelDepth, int ppi) {
			SGWSQLib wsqlib = new SGWSQLib();
			return wsqlib.SGWSQGetEncodedImageSize(wsqImageOutSize, wsqBitRate, fingerImage, width, height, pixelDepth, ppi);
		}

		public long WSQEncode(byte[] wsqImageOut, float wsqBitRate,
							  byte[] fingerImage, int width, int height, int pixelDepth,
							  int ppi) {
			SGWSQLib wsqlib = new SGWSQLib();
			return wsqlib.SGWSQEncode(wsqImageOut, wsqBitRate, fingerImage, width, height, pixelDepth, ppi);
		}

		public native long GetNumOfMinutiae(short template_type,
											byte[] template_encoded, int[] num_minutiae);

	/**
	 * Check Engine Status
	 * If isReady = 0 ,then the Engine is "not ready"
	 * If isReady = 1 , then the Engine is "ready"
	 *
	 * @param isReady: [out] Engine status isReady
	 * @return Error code
	 */
	public long FakeDetectionCheckEngineStatus(boolean isReady[]) {

		byte[] data = new byte[1];

		// Goes through SetGetData, so codes 4 and 5 get 61 and no sensor gives 6. isReady is still
		// written either way, and is true only when the first byte is 1.
		long result = SetGetData(203, data);

		if (data[0] == 1) {
			isReady[0] = true;
		} else {
			isReady[0] = false;
		}

		return result;
	}


	/**
	 * Retrieves number of thresholds of Fake Detection Engine
	 *
	 * @param numthreshold [out] Number of threshold
	 * @return Error code
	 */
	public long FakeDetectionGetNumberOfThresholds(int numthreshold[]) {

		byte[] data = new byte[4];

		long result = SetGetData(204, data);
		// The four bytes are converted whether or not the call succeeded, so the result should be
		// checked before numthreshold is trusted.
		numthreshold[0] = DataConversion.toInt(data);

		return result;
	}


	/**
	 * Retrieves Scores from Fake Detection Engine
	 *
	 * @param score [out] Score of the Fake Detection Engine
	 * @return Error code
	 */
	public long FakeDetectionGetScore(double score[]) {

		byte[] data = new byte[8];

		long result = SetGetData(208, data);
		// Same pattern as above, except eight bytes are decoded as a double by DataConversion,
		// even when result is an error.
		score[0] = DataConversion.toDouble(data);

		return result;

	}


	/**
	 * Retrieves Thresholds of Fake Detection Engine
	 *
	 * @param thresholdvalue [out] Value of each individual threshold
	 * @return Error Code
	 */
	public long FakeDetectionGetThresholdValue(double thresholdvalue[]) {

		byte[] data = new byte[8];

		long result = SetGetData(207, data);
		// As with the score, the eight bytes become a double regardless of the returned status.
		thresholdvalue[0] = DataConversion.toDouble(data);

		return result;

	}

	/**
	 * Get Default threshold value
	 *
	 * @param defaultThreshold [out] value of default threshold
	 * @return 0 Success, error code otherwise.
	 */
	public long FakeDetectionGetDefaultThreshold(int defaultThreshold[]) {

		byte[] data = new byte[4];

		long result = SetGetData(211, data);
		// The default threshold is decoded from four bytes with DataConversion.toInt, and is
		// written even when result is an error.
		defaultThreshold[0] = DataConversion.toInt(data);

		return result;

	}

	/**
	 * Sets fake detection threshold.
	 *
	 * @param threshold [in] Value of threshold to set
	 * @return Error code
	 */
	public long FakeDetectionSetThreshold(int threshold) {

		// DataConversion turns the int into bytes, and those bytes are passed as the data buffer;
		// the same device-code rules as SetGetData apply.
		byte[] thresholdarray = DataConversion.toByta(threshold);

		return SetGetData(206, thresholdarray);
	}

	/**
	 * Returns fake detection threshold.
	 *
	 * @param threshold [out] Current threshold value
	 * @return Error code
	 */
	public long FakeDetectionGetThreshold(int threshold[]) {

		byte[] data = new byte[4];

		long result = SetGetData(205, data);
		// The int is decoded from four bytes and written whatever result holds.
		threshold[0] = DataConversion.toInt(data);

		return result;
	}
}
