/*
 * Drives a USB fingerprint reader through the device object m_au3826 and a native library: opening
 * the device, sensor setup, exposure and gain control, frame capture and EEPROM data access.
 * openDevice opens USB and checks the product id. initDevice then resets the sensor, reads the
 * serial number and firmware data, passes the image settings to native code, builds the
 * brightness-to-exposure and gain tables, and creates the fake detector and smart capture objects.
 * A captured frame is read from the device, converted from Bayer to gray and flipped upside down,
 * then either copied out or resized by jniDoModify to the image size. Brightness is an index
 * 0..100 into m_dwBrightnesses, and setExposureEx clamps the looked-up exposure before writing
 * sensor registers. Many calls store their result in m_ErrorCode; state built by the constructor
 * is needed by openDevice and is dropped again by close.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.alcorlink.alcamsdk.ValdaTorDevice;

public class Fdu08aISensor extends ISensor {
  private final static String TAG = "ValdaTor.Driver.Fdu08aISensor";
    private static final int SN_LEN = 15;
    private static final int MAX_DEVS = 10;
    private static final int NUM_INTGTIME = 20;
    private static final int MAX_BRIGHTNESS = 100;
    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int DEFAULT_CONTRAST = 0;
    private static final int MAX_GAIN_8 = 70;
    private static final int MIN_GAIN = 0x40;
    private static final int MAX_GAIN = 0xd0;
    private static final int DEFAULT_GAIN = 0x40;
    private static final int MAX_GAIN_TABLE = 80;
    private static final byte DEFAULT_GLOBAL_SATURATION = 0x40;  
    private static final int MAX_GLOBAL_SATURATION = 0xd0;  
    private static final int MAX_EXPOSURE_TIME = 1200;   
    private static final int MAX_EXPOSURE_TIME_GC2145 = 3100;  
    private static final int MAX_EXPOSURE_TIME_U20AP_GC2145 = 1760;  
    public static final int FAP20_IMAGE_WIDTH = 300;
    public static final int FAP20_IMAGE_HEIGHT = 400;  
    private static final int BACKGROUND_IMAGE_WIDTH = 150;  
    private static final int BACKGROUND_IMAGE_HEIGHT = 100;  
    private static final int FAP20_BACKGROUND_IMAGE_WIDTH = 150;  
    private static final int FAP20_BACKGROUND_IMAGE_HEIGHT = 100;  
    private static final int WIDTH_IMAGE_TUNING = 1400;  
    private static final int HEIGHT_IMAGE_TUNING = 1000;  
    private static final int MAX_GET_IMAGE_EX_WIDTH = WIDTH_IMAGE_TUNING;
    private static final int MAX_GET_IMAGE_EX_HEIGHT = HEIGHT_IMAGE_TUNING;
    private static final int PID_U20_AP_ALCOR = 9056;
    private static final int IMAGE_X_ON_CMOS_DEFAULT = 100;
    private static final int IMAGE_Y_ON_CMOS_DEFAULT = 200;  
    private static final int IMAGE_WIDTH_ON_CMOS_DEFAULT = 1500 ;
    private static final int IMAGE_HEIGHT_ON_CMOS_DEFAULT = 1200 ;  
    private static final int GC2145_IMAGE_WIDTH = 300;
    private static final int GC2145_IMAGE_HEIGHT = 400;  
    private static final int MAX_IMAGE_WIDTH = 1600;  
    private static final int MAX_IMAGE_HEIGHT = 1200;  
    private static final int GC2145_START_X = 0;
    private static final int GC2145_START_Y = 0;
    private static final int GC2145_FRAME_WIDTH = 1400;  
    private static final int GC2145_FRAME_HEIGHT = 1000;   
    private static final int GC2145_ARRAY_SIZE_16K = (1024 * 16);
    private static final int GC2145_ARRAY_SIZE_32K = (1024 * 32);
    private static final int GC2145_ARRAY_SIZE = 10240;
    private static final int I2C_ADDRMODE_WORD = 1;
    private static final int I2C_ADDRMODE_BYTE = 0;
    private static final int I2C_DEVID_SENSOR = 0x0037;
    private static final int I2C_EXPO_H = 0x0030;  
    private static final int I2C_EXPO_L = 0x0031;  
    private static final int GC2145_I2C_DEVID_SENSOR = 0x37;
    private static final int GA_HDS_H = 0x41;  
    private static final int GA_HDS_L = 0x42;  
    private static final int GA_HDW_H = 0x43;  
    private static final int GA_HDW_L = 0x44;  
    private static final int GA_VDS_H = 0x45;  
    private static final int GA_VDS_L = 0x46;  
    private static final int GA_VDH_H = 0x47;  
    private static final int GA_VDH_L = 0x48;  
    private static final int SRC_WIDTH = 1400;   
    private static final int SRC_HEIGHT = 1000;  
    private static final int FAP20_ARRAY_SIZE = 10240;
    private static final int GC2145_MAX_IMAGE_WIDTH = 1600;  
    private static final int GC2145_MAX_IMAGE_HEIGHT = 1200;  
    private static final int HENA_BRIGHTNESS = 10;
    
    static {
        // Runs once when the class is first initialized, so every native method below is bound
        // before any instance exists; if the library cannot be loaded, class initialization fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("jnisgfdu08a");
    }
    
    /**
     * Identity of the opened device. nInstance is -1 whenever the device is closed, and
     * szSerialNum holds SN_LEN plus one bytes, 16 in all.
     */
    private class DEVICE_ID_INFO {
        long dwVid;  
        long dwPid;  
        long dwFwVersion;  
        int nInstance;  
        byte[] szSerialNum;
        
        DEVICE_ID_INFO() {
            szSerialNum = new byte[SN_LEN + 1];
        }
    };
    
    /**
     * Result of jniIsensor_Create from the constructor; kept for callers and not checked here.
     */
    public long jniLoadStatus;
    
    private DEVICE_ID_INFO m_deviceIdInfo;
    
    private boolean m_bModifyImage;
    
    private boolean m_bBlendImage;
    
    private class I2C_PARAMS {
        int nDeviceId;
    }
    private class TRANSFER_PARAMS {
        int dwTransferSize;
    }
    /**
     * Current capture geometry and settings. Frame fields describe the raw sensor window read from
     * the device, and image fields describe the output of jniDoModify. setImageInfo recomputes
     * both sizes as width times height, and SetFrameWindow recomputes only the frame size.
     */
    private class FP_IMAGE_INFO {
        int nYFix;
        long dwDPI;  
        int dwContrast;  
        int dwBrightness;  
        long dwExposure;  
        int dwGain;  
        long dwFrameX;  
        long dwFrameY;  
        int dwFrameSize;  
        int dwFrameWidth;  
        int dwFrameHeight;  
        byte[] frameBuffer;  
        int dwImageSize;  
        int dwImageWidth;  
        int dwImageHeight;  
        byte[] imageBuffer;  
        byte[] backgroundImage;
        int nBackgroundImageMean;
        int nExposureSaturated;
    }
    
    private FP_IMAGE_INFO m_imageInfo;
    
    private boolean		m_bIsFinger;
    
    DeviceInfoParam m_deviceInfo;
    
    private int m_nDeviceModel;
    private int m_nCmosType;
    
    /**
     * Four bytes filled from EEPROM by GetBackLedValueEEPROM.
     */
    byte[] m_byBackLedValues;
    
    /**
     * Exposure per brightness level: index 0..100 is the brightness and the value is written to
     * the sensor as an exposure. SetBrightnessTable fills it, and initBrightness, SetGainTable,
     * GetExposureTimeGainBase and getIntegrationTime all read it, so it must be filled before any
     * of them runs.
     */
    private int[] m_dwBrightnesses;
    
    /**
     * Same table with every entry doubled; setExposureEx uses it for low brightness when the AP
     * check is false.
     */
    private int[] m_dwBrightnessesEx;
    
    private long m_dwSpeedOfCapture;
    
    private FakeDetectFdu08a m_pFakeDetector;
    
    private int m_nFakeDetectionLevel;
    
    private SmartCapture4Fdu08a m_pSmartCapture;
    
    private boolean m_bTurnOnIRLed;
    private boolean m_bUseSmartCapture;  
    
    Fdu08aFwData m_pFwData;
    
    private boolean m_bGainControl;
    
    private int m_nMinGain;
    
    private int m_nMaxGain;
    
    /**
     * Eighty gain values built by SetGainTable, one per table step.
     */
    byte[] m_byGains;
    
    SmartCapture4Fdu08a.SMART_CAPTURE3_DETAIL m_pSc3Details;
    
    private boolean m_bSharpness;
    
    private boolean m_bSpoofReject;
    
    /**
     * Brightness index last passed to setBrightnessEx. It is stored before setExposureEx runs
     * because setExposureEx picks its branch from it.
     */
    int m_curBrightness;
    
    int m_prevBrightness;
    
    /**
     * Receives a whole 1400 by 1000 sensor frame before ReadImageData copies the frame window out
     * of it.
     */
    byte[]	m_fullframeBuffer;
    
    /**
     * Optional live finger engine. SetGetData reports defaults when it is null, and the capture
     * calls pass it on to the smart capture object as it is.
     */
    NexLiveFingerDetector m_nlfdEngine;
    
    boolean m_bNexIdEnabled;
    
    boolean m_bLiveFingerLogEnable;
    
    private static final int SEEPROM_ADDR_FIRMWARE_DATA = (8 * 1024);  
    private static final int SEEPROM_ADDR_LED = (SEEPROM_ADDR_FIRMWARE_DATA - 16);  
    private static final int SEEPROM_ADDR_IMG_COORD_ADDR = (SEEPROM_ADDR_FIRMWARE_DATA - 1020);  
    private static final int MAP_ADDR_USER_SPACE = 0x2500;  
    private static final int MAP_ADDR_SERIALNUMBER = 32414;
    private static final int MAP_LEN_SERIALNUMBER = 30;
    private static final int MAP_ADDR_LED_VALUES = 32444;
    
    /**
     * Created in vxdOpenUSB. Every register, EEPROM, frame, LED and touch access goes through it,
     * so those calls need a successful openDevice first.
     */
    private com.alcorlink.alcamsdk.ValdaTorDevice m_au3826;
    private SGLog log;
    private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 4096;
    
    /**
     * Adds the window base to x; width does not affect the result, so XPOS_ON_CMOS(0, 1400, 100)
     * is 100.
     */
    private int XPOS_ON_CMOS(int x, int width, int win_base_x) {
        
        return (x + win_base_x);
    }
    /**
     * Flips y inside the 1000-row tuning area, then adds the base. For y=0, height=1000, base 200
     * the result is 1000 - 1000 + 200 = 200; for y=100, height=300 it is 1000 - 400 + 200 = 800.
     */
    private int YPOS_ON_CMOS(int y, int height, int win_base_y) {
        
        return (HEIGHT_IMAGE_TUNING - (y + height) + win_base_y);
    }
    
    /**
     * The context is set first because vxdOpenUSB and Fdu08aFwData later read it through
     * getApplicationContext.
     */
    public Fdu08aISensor(Context context) {
        setApplicationContext(context);
        Fdu08aISensorConstructor();
    }
    
    /**
     * Order matters here. initMembers creates m_imageInfo, which setImageInfo writes into, so it
     * must come first. initMembers also sets the CMOS type to unknown, which is then overridden
     * with GC2145. The local template starts with a 1400 by 1000 frame and a 300 by 400 image.
     */
    public void Fdu08aISensorConstructor() {
        jniLoadStatus = Open();
        initMembers();
        m_nDeviceModel = SG_DEV_FDU08A;
        m_nCmosType = VXD_SENSOR_CHIP_TYPE_GC2145;
        FP_IMAGE_INFO imageInfo = new FP_IMAGE_INFO();
        imageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        imageInfo.dwContrast = DEFAULT_CONTRAST;
        imageInfo.dwGain = DEFAULT_GAIN;
        imageInfo.dwDPI = 500;                        
        imageInfo.frameBuffer = null;
        imageInfo.imageBuffer = null;
        imageInfo.dwFrameWidth = GC2145_FRAME_WIDTH;
        imageInfo.dwFrameHeight = GC2145_FRAME_HEIGHT;
        imageInfo.dwImageWidth = FAP20_IMAGE_WIDTH;
        imageInfo.dwImageHeight = FAP20_IMAGE_HEIGHT;
        // Allocates a 300 x 400 = 120000 byte image buffer and background, and a 1400 x 1000 =
        // 1400000 byte frame buffer.
        this.setImageInfo(imageInfo);
        m_UseSensor_LED = true;
        
        m_bNexIdEnabled = false;
        m_bLiveFingerLogEnable = false;
    }
    public long Open() {
        return jniIsensor_Create();
    }
    
    /**
     * Closes USB first, then drops buffers and members, and finally ends the native object.
     * Afterwards m_imageInfo and the tables are null, so this object needs
     * Fdu08aISensorConstructor again before it can be opened.
     */
    @Override
    public long close() {
        closeDevice();  
        clearImageInfo();
        releaseMembers();
        return jniIsensor_Terminate();
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    /**
     * Native entry points implemented in the library loaded by the static block; each operates on
     * the arrays passed to it.
     */
    private native long jniIsensor_Create();
    
    private native long jniIsensor_Terminate();
    
    
    private native long jniDoModify(byte[] srcImage, byte[] destImage);
    
    /**
     * Hands the firmware data buffer and every FP_IMAGE_INFO field to native code; jniDoModify and
     * jniSetExposure rely on this state.
     */
    private native long jniInitDevice(byte[] fwData, int nYFix, long dwDPI, int dwContrast, int dwBrightness, long dwExposure, int dwGain, long dwFrameX, long dwFrameY, int dwFrameSize, int dwFrameWidth, int dwFrameHeight,
                                      int dwImageSize, int dwImageWidth, int dwImageHeight, int nBackgroundImageMean, int nExposureSaturated);
    
    private native long jniBrightnessUtilGetDefaultExposure(int nDeviceModel, int nCmosType);
    
    private native boolean jniBrightnessUtilGetBrightnessRange(int nDeviceModel, int nCmosType, int nCaptureSpeed, int nExposureTime, int brightnessTable[]);
    
    private native void BlcPixelCompensation(byte[] pImage, int width, int height,long  average);
    
    private native void IprocUtilUnsharpMask(int width, int height, byte[] pRawImage);
    
    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] pImage);
    
    private native void Bayer2GrayConvertGreen(int width, int height, byte[] pImage);
    
    private native void Bayer2GrayConvertGreenEx(int width, int height, byte[] pImage);
    
    private native int IprocUtilUpsideDown(int width, int height, byte[] pRawImage);
    
    
    private native long jniSetExposure(long coarse, long fine);
    
    
    /**
     * Resets every field to a known start state. Its tables are zeroed, so the brightness and gain
     * tables hold nothing useful until CreateSmartCaptureObj runs during openDevice.
     */
    private void initMembers() {
        
        m_deviceIdInfo = new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1;
        
        m_imageInfo = new FP_IMAGE_INFO();
        
        m_deviceInfo = new DeviceInfoParam();
        
        m_byBackLedValues = new byte[4];
        for (int i = 0; i < 4; ++i) {
            m_byBackLedValues[i] = 0;
        }
        
        // MAX_BRIGHTNESS + 1 entries, so indices 0 to 100 inclusive are valid.
        m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
        for (int i = 0; i < (MAX_BRIGHTNESS + 1); ++i) {
            m_dwBrightnesses[i] = 0;
        }
        
        m_dwBrightnessesEx = new int[MAX_BRIGHTNESS + 1];
        for (int i = 0; i < (MAX_BRIGHTNESS + 1); ++i) {
            m_dwBrightnessesEx[i] = 0;
        }
        
        m_byGains = new byte[MAX_GAIN_TABLE];
        
        m_bModifyImage = true;
        m_bBlendImage = true;
        
        m_bIsFinger = false;
        
        m_fullframeBuffer = null;
        // One byte larger than a full 1400 by 1000 frame, so vxdReadData can fill it with a whole
        // sensor frame.
        m_fullframeBuffer = new byte[WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING + 1];
        
        m_nDeviceModel = SG_DEV_FDU08A;
        m_nCmosType = VXD_SENSOR_CHIP_TYPE_UNKNOWN;
        m_dwSpeedOfCapture = 0;
        
        m_pFakeDetector = new FakeDetectFdu08a();
        m_pSmartCapture = null;
        m_nFakeDetectionLevel = FAKE_DETECTION_LEVEL_DEFAULT;
        
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        m_ErrorCode = 0;
        
        m_pFwData = null;
        
        m_bGainControl = true;
        
        m_nMinGain = MIN_GAIN;
        
        m_nMaxGain = MAX_GAIN;
        
        m_bSharpness = true;
        
        m_pSc3Details = null;
        
        m_bSpoofReject = false;
        
        m_curBrightness = 0;
        m_prevBrightness = 0;
    }
    
    /**
     * The smart capture object is closed before the fake detector, because it was built around
     * that detector. The references are then nulled so later calls cannot use them.
     */
    private void releaseMembers() {
        
        m_deviceIdInfo = null;
        
        m_imageInfo = null;
        
        m_deviceInfo = null;
        
        m_byBackLedValues = null;
        
        m_dwBrightnesses = null;
        
        m_byGains = null;
        
        if (m_pSmartCapture != null) {
            m_pSmartCapture.close();
        }
        m_pSmartCapture = null;
        if (m_pFakeDetector != null) {
            m_pFakeDetector.close();
        }
        m_pFakeDetector = null;
        System.gc();
    }
    
    /**
     * Copies the caller's settings, then replaces the copied sizes with width times height and
     * allocates fresh buffers for them. A null argument returns 3 and changes nothing.
     */
    private long setImageInfo(FP_IMAGE_INFO pFpImageInfo) {
        long dwErr = 0;
        int dwWidth = 0;
        int dwHeight = 0;
        int dwSize = 0;
        
        if (pFpImageInfo == null) {
            dwErr = 3;
            return dwErr;
        }
        
        m_imageInfo.nYFix = pFpImageInfo.nYFix;
        m_imageInfo.dwDPI = pFpImageInfo.dwDPI;
        m_imageInfo.dwContrast = pFpImageInfo.dwContrast;
        m_imageInfo.dwBrightness = pFpImageInfo.dwBrightness;
        m_imageInfo.dwExposure = pFpImageInfo.dwExposure;
        m_imageInfo.dwGain = pFpImageInfo.dwGain;
        m_imageInfo.dwFrameX = pFpImageInfo.dwFrameX;
        m_imageInfo.dwFrameY = pFpImageInfo.dwFrameY;
        m_imageInfo.dwFrameSize = pFpImageInfo.dwFrameSize;
        m_imageInfo.dwFrameWidth = pFpImageInfo.dwFrameWidth;
        m_imageInfo.dwFrameHeight = pFpImageInfo.dwFrameHeight;
        m_imageInfo.dwImageSize = pFpImageInfo.dwImageSize;
        m_imageInfo.dwImageWidth = pFpImageInfo.dwImageWidth;
        m_imageInfo.dwImageHeight = pFpImageInfo.dwImageHeight;
        m_imageInfo.nBackgroundImageMean = pFpImageInfo.nBackgroundImageMean;
        m_imageInfo.nExposureSaturated = pFpImageInfo.nExposureSaturated;
        
        
        dwWidth = m_imageInfo.dwImageWidth;
        dwHeight = m_imageInfo.dwImageHeight;
        dwSize = dwWidth * dwHeight;
        m_imageInfo.dwImageSize = dwSize;
        m_imageInfo.imageBuffer = new byte[dwSize];
        m_imageInfo.backgroundImage = new byte[dwSize];
        
        dwWidth = m_imageInfo.dwFrameWidth;
        dwHeight = m_imageInfo.dwFrameHeight;
        dwSize = dwWidth * dwHeight;
        m_imageInfo.dwFrameSize = dwSize;
        m_imageInfo.frameBuffer = new byte[dwSize];
        
        return dwErr;
    }
    
    /**
     * Safe to call after releaseMembers, because it checks m_imageInfo for null first.
     */
    private void clearImageInfo() {
        if (m_imageInfo != null) {
            m_imageInfo.backgroundImage = null;
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }
        System.gc();
    }
    
    /**
     * Records and returns 61, the same code this class returns for other unsupported requests.
     */
    private long NotSupported() {
        long dwError = 61;
        m_ErrorCode = dwError;
        return dwError;
    }
    
    /**
     * Order matters. The sensor is reset and windowed first. The serial number must be read before
     * firmware data, which is looked up by serial. Native init needs the firmware buffer, and the
     * brightness table must exist before initBrightness indexes it. Each later stage runs only
     * while dwErr is still 0.
     */
    private long initDevice() {
        
        long dwErr = 0;
        
        dwErr = InitSensorReg();
        
        final int numRegs = 5;
        byte[][] regs = new byte[numRegs][2];
        
        regs[0][0] = (byte) 0xfe; regs[0][1] = 0x00;
        regs[1][0] = (byte) 0x08; regs[1][1] = 0x20;
        regs[2][0] = (byte) 0xf7; regs[2][1] = 0x1d; 
        regs[3][0] = (byte) 0xf8; regs[3][1] = (byte) 0x82; 
        regs[4][0] = (byte) 0xfa; regs[4][1] = 0x30; 
        // The extra register writes depend on the firmware version in m_deviceIdInfo, which
        // openDevice sets before calling here. Version 0x1000 gets the first two writes, 0x1001
        // and above get all five, and lower versions get none.
        if(!vxdIsAPWBFConnected())
        {
            if (this.m_deviceIdInfo.dwFwVersion == 0x1000)
            {
                vxdSetSensorRegister(regs[0][0], regs[0][1]); 
                vxdSetSensorRegister(regs[1][0], regs[1][1]); 
            }
            else if (this.m_deviceIdInfo.dwFwVersion >= 0x1001)
            {
                for (int i = 0; i < regs.length; i++)
                {
                    vxdSetSensorRegister(regs[i][0], regs[i][1]);
                }
            }
        }
        
        if (dwErr == 0) {
            // Its return value is ignored; what matters is that it fills m_deviceInfo.deviceSN,
            // which ReadFirmwareData passes to Fdu08aFwData.
            getDeviceInfo(m_deviceInfo);  
        }
        
        if (dwErr == 0) {  
            dwErr = ReadFirmwareData();  
            
            if (dwErr == 0)
                dwErr = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
                                  m_imageInfo.nYFix, m_imageInfo.dwDPI, m_imageInfo.dwContrast, m_imageInfo.dwBrightness, m_imageInfo.dwExposure,
                                  m_imageInfo.dwGain, m_imageInfo.dwFrameX, m_imageInfo.dwFrameY, m_imageInfo.dwFrameSize,
                                  m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.dwImageSize, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, 
				  m_imageInfo.nBackgroundImageMean,m_imageInfo.nExposureSaturated);                        
            
            
            if (dwErr == 0) {
                
                // Replaces the frame geometry from setImageInfo with the firmware window;
                // InitDeviceEx later writes this window to the sensor.
                SetFrameWindow(m_pFwData.GetFwData());                        
                
                SetFeatures(m_pFwData.GetFwData());                        
            }
        }
        
        if (dwErr == 0) {
            dwErr = CreateSmartCaptureObj();
        }
        
        if (dwErr == 0) {
            dwErr = InitDeviceEx();
        }
        
        if (dwErr == 0) {
            RetrieveConfig();
        }
        
        if (dwErr == 0) {
            initBrightness();  
        }
        
        return dwErr;
    }
    
    /**
     * Chooses the starting exposure and applies brightness and gain. Brightness below 50 starts at
     * the exposure for 50; for example, brightness 30 uses m_dwBrightnesses[50] and brightness 70
     * uses m_dwBrightnesses[70].
     */
    private long initBrightness() {
        long dwErr = 0;
        int nBrightness;
        long dwInitExposureTime;
        int dwGain;
        
        
        nBrightness = m_imageInfo.dwBrightness;
        if (nBrightness < DEFAULT_BRIGHTNESS) {
            dwInitExposureTime = m_dwBrightnesses[DEFAULT_BRIGHTNESS];
        }
        else {
            dwInitExposureTime = m_dwBrightnesses[nBrightness];
        }
        
        
        dwGain = m_imageInfo.dwGain;
	    
        
        // setBrightnessEx writes the clamped exposure from setExposureEx. vxdSetExposure below
        // then writes dwInitExposureTime directly, so the unclamped table value is what the sensor
        // ends up with.
        setBrightnessEx(nBrightness, false);	    
        
        setGainValueEx(dwGain);
	   
        
        vxdSetExposure(dwInitExposureTime, true);
        
        vxdSetGainValue(dwGain, true);
        
        return dwErr;
    }
    
    /**
     * Loads firmware data keyed by the device serial number. It returns 0 when Read succeeds and 2
     * otherwise, and the checksum flag does not change the result.
     */
    private long ReadFirmwareData() {
        long dwErr = 0;
        boolean bOk = false;
        
        
        m_pFwData = new Fdu08aFwData(this, m_deviceInfo.deviceSN, this.getApplicationContext());
        
        boolean[] bChecksumOk = new boolean[1]; bChecksumOk[0] = false;
        bOk = m_pFwData.Read(bChecksumOk);
        if (bOk == true) {
            dwErr = 0;
        } else {
            
            dwErr = 2;
        }
        
        return dwErr;
    }
    /**
     * Builds the tables and capture helpers. The brightness table must be filled before the gain
     * table. The fake detector must be initialized before the smart capture object is built,
     * because that object is constructed with it.
     */
    private long CreateSmartCaptureObj() {
        long dwErr = 0;
        
        if (dwErr == 0) {
            
            // A firmware gain at or above 0x40 becomes both the current gain and the lowest gain
            // in the table. For example, gain_value 0x50 raises m_nMinGain from 64 to 80.
            if (m_pFwData.GetFwData().gain_value >= DEFAULT_GAIN)
            {
                m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
                m_nMinGain = m_pFwData.GetFwData().gain_value;
            }
            dwErr = SetBrightnessTable(m_nDeviceModel, m_nCmosType);
            
            // The AP branch of SetGainTable reads m_dwBrightnesses, which SetBrightnessTable has
            // just filled.
            SetGainTable();     
        }
        
        if (dwErr == 0) {
            dwErr = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo.deviceSN, false);  
        }
        
        if ((dwErr == 0)) {
            // The smart capture object is kept across reopens and built only when none exists;
            // releaseMembers sets it to null, so it is rebuilt after close.
            if(m_pSmartCapture == null) {
                m_pSmartCapture = new SmartCapture4Fdu08a(m_pFakeDetector, m_pSc3Details, this.getApplicationContext());
            }
        }
        return dwErr;
    }
    /**
     * Takes the window from firmware data and recomputes dwFrameSize. frameBuffer keeps the size
     * allocated in setImageInfo, so the reads that fill it need the window to fit in that many
     * bytes.
     */
    private void SetFrameWindow(Fdu08aFwData.FW_DATA devData) {
        m_imageInfo.dwFrameX = devData.window.x;
        m_imageInfo.dwFrameY = devData.window.y;
        m_imageInfo.dwFrameWidth = devData.window.width;
        m_imageInfo.dwFrameHeight = devData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }
    private void SetFeatures(Fdu08aFwData.FW_DATA devData) {
        
    }
    /**
     * Writes the firmware frame window to the sensor registers through SetFrameWindowPos.
     */
    private long InitDeviceEx() {
        long dwErr = 0;
        
        SetFrameWindowPos((int) m_imageInfo.dwFrameX, (int) m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
        
        return dwErr;
    }
    
    @Override
    public long getDeviceInfo(DeviceInfoParam pInfo) {
        
        long err = 0;
        
        pInfo.comPort = USB;
        pInfo.comSpeed = 0;
        pInfo.imageWidth = m_imageInfo.dwImageWidth;
        pInfo.imageHeight = m_imageInfo.dwImageHeight;
        pInfo.contrast = m_imageInfo.dwContrast;
        pInfo.brightness = m_imageInfo.dwBrightness;
        pInfo.gain = m_imageInfo.dwGain;
        pInfo.imageDPI = (int) m_imageInfo.dwDPI;
        
        USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
        if (getDeviceDescriptor(deviceDescriptor) == 0) {
            pInfo.FWVersion = deviceDescriptor.bcdDevice;
        }
        
        err = vxdReadSerialNum(pInfo.deviceSN);  
        
        pInfo.deviceID = 0;
        
        return err;
    }
    
    /**
     * fingerPresent starts false and vxdCheckLiveFinger returns before changing it when the touch
     * read fails, so a failed read reports no finger.
     */
    private long CheckLiveFinger(boolean[] isFinger) {
        long dwErr = 2;
        boolean[] fingerPresent = new boolean[1]; fingerPresent[0] = false;
        
        vxdCheckLiveFinger(fingerPresent);  
        if (isFinger != null) {
            isFinger[0] = fingerPresent[0];
        }
        
        return dwErr;
    }
    
    /**
     * With fake detection level 0 or below, the touch chip is not consulted and a finger is
     * assumed present.
     */
    private boolean IsFingerOn() {
        
        boolean[] bFingerOn = new boolean[1];
        bFingerOn[0] = false;
        
        if (m_nFakeDetectionLevel > 0) {
            
            CheckLiveFinger(bFingerOn);
        } else {
            
            bFingerOn[0] = true;
        }
        
        return bFingerOn[0];
    }
    
    
    private long InitBackLedValue() {
        return GetBackLedValueEEPROM(m_byBackLedValues);
    }
    
    /**
     * Both layers pass the time straight to vxdSetExposure, which writes the sensor's exposure
     * registers.
     */
    private long setIntegrationTime(long dwIntegrationTime) {
        return setIntegrationTimeEx(dwIntegrationTime);
    }
    private long setIntegrationTimeEx(long dwIntegrationTime) {
        return vxdSetExposure(dwIntegrationTime);
    }
    
    /**
     * Builds m_byGains. Under the AP check, the table starts at DEFAULT_GAIN at index 79 and walks
     * down, adding 2 for each index whose exposure reaches 1760. Otherwise the gains are spread
     * evenly from m_nMinGain up to m_nMaxGain. Values over 127 wrap to negative bytes but keep
     * their low eight bits.
     */
    private void SetGainTable() {
        float fMaxGain = m_nMaxGain;
        // With the defaults, (208 - 64) / 80 = 1.8 gain units per step.
        float fGainUnit = (fMaxGain - m_nMinGain) / MAX_GAIN_TABLE;
	 
        if ( vxdIsAPWBFConnected()) 
        {
            final int step = 2;
            m_byGains[79] = DEFAULT_GAIN;

            for(int i=78; i>=0; i--)
            {

                // Indices 0 to 10 all copy index 11. The loop runs downward, so index 11 is
                // already set when they are reached.
                if( i <= 10)
                    m_byGains[i] = m_byGains[10+1];
                else if(vxdIsAPWBFConnected())
                {
                    // For example, if indices 70 to 78 have exposure at or above 1760 and index 69
                    // does not, index 78 gets 66, index 70 gets 82, and 69 down to 11 stay at 82.
                    if(m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_U20AP_GC2145)
                        m_byGains[i] = (byte)(m_byGains[i+1] + step);
                    else
                        m_byGains[i] = m_byGains[i+1];
                }
                else
                {  
                    if(m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_GC2145)
                        m_byGains[i] = (byte)(m_byGains[i+1] + step);
                    else
                        m_byGains[i] = m_byGains[i+1];
                }
            }	 
        }
        else
        {
            // Step j runs from 1 to 80, so index 0 is 64 + 1.8 = 65.8, truncated to 65, and index
            // 79 is 64 + 144 = 208, which is 0xD0 as a byte.
            for (int i = 0, j = 1; i < MAX_GAIN_TABLE; ++i, ++j) {
                m_byGains[i] = (byte) (m_nMinGain + (fGainUnit * j));
            }
        }

    }
    
    /**
     * Writes the default exposure from native code first. Only if that write succeeds does it ask
     * native code for the 101-entry brightness range, using the firmware exposure time. A failed
     * range lookup returns 3 and leaves both tables as they were.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
        long dwStatus = 0;
        long[] dwCaptureSpeed = new long[1];
        dwCaptureSpeed[0] = 0; boolean bStatus = false;
        int[] brightnessTable = new int[MAX_BRIGHTNESS + 1];
        long dwExposureTimeToMeasureSpeed = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
        
        dwStatus = setIntegrationTimeEx(dwExposureTimeToMeasureSpeed);
        
        if (dwStatus == 0) {
            
            // The capture speed is set to 60 here rather than measured; it is 0 when the exposure
            // write failed.
            dwCaptureSpeed[0] = 60;
        }
	    
        if (dwStatus == 0) {
            
            bStatus = jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int) dwCaptureSpeed[0], m_pFwData.GetFwData().exposure_time, brightnessTable);
            
            if (bStatus == true) {
                
                for (int i = 0; i <= MAX_BRIGHTNESS; ++i) {
                    m_dwBrightnesses[i] = brightnessTable[i];
                    // For example, a table value of 500 gives 500 in m_dwBrightnesses and 1000 in
                    // m_dwBrightnessesEx.
                    m_dwBrightnessesEx[i] = brightnessTable[i] * 2;
                }
            } else {
                dwStatus = 3;
            }
        }
        
        m_dwSpeedOfCapture = dwCaptureSpeed[0];
        
        return dwStatus;
    }
    
    /**
     * Returns 3 for a null array and 0 otherwise; a failed touch read is not reported and leaves
     * pIsLiveFinger as it was.
     */
    public long GetStatusOfTouchChip(boolean[] pIsLiveFinger) {
        long dwError = 0;
	
        if(pIsLiveFinger == null) {
            return 3;
        }

        vxdCheckLiveFinger(pIsLiveFinger);
        
        return dwError;
    }
    
    /**
     * Treats coarse as an integration time, clamps it by brightness and device type, writes it to
     * the sensor, then passes the unclamped coarse and fine values to native code. When the AP
     * check is false and gain control is on, the time is first capped at the exposure of the base
     * brightness index.
     */
    @Override
    public long setExposureEx(long coarse, long fine) {
        long dwStatus = 0;
	    long dwIntegrationTime;
		dwIntegrationTime = coarse;
        
	    
	    if (m_bGainControl) 
        {
            int [] base_brightness = new int[1]; 
            base_brightness[0] = DEFAULT_BRIGHTNESS;
            long base_exposure_time = GetExposureTimeGainBase(base_brightness); 
            if(vxdIsAPWBFConnected() == false)
            {
                if( dwIntegrationTime > base_exposure_time)
                {  
                    dwIntegrationTime = base_exposure_time;
                }

                // Raises global saturation when m_curBrightness is below the base index and resets
                // it to the default otherwise.
                AdjustGlobalSaturation(m_curBrightness, base_brightness);
            }
        }
        
        
	    if (dwStatus == 0) 
        {
            final int index_of_use_exposure = HENA_BRIGHTNESS;   
            // At brightness 10 or lower, the exposure comes from the table instead of the caller's
            // value and saturation is reset to the default. For example, brightness 5 uses
            // m_dwBrightnesses[5] under the AP check.
            if(m_curBrightness <= index_of_use_exposure)    
            {
                if(vxdIsAPWBFConnected())
                    dwIntegrationTime = m_dwBrightnesses[m_curBrightness];
                else
                    dwIntegrationTime = m_dwBrightnessesEx[m_curBrightness]; 
                SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);  
                
                // vxdSetExposure writes only 5 high bits and 8 low bits, so 0x1FFF (8191) is the
                // largest value the two registers can hold.
                if( dwIntegrationTime > 0x1FFF) 	    
                    dwIntegrationTime = 0x1FFF;
            }
            else    
            {
                // Above brightness 10, the time is capped at 1760 under the AP check and at 1200
                // otherwise.
                if(vxdIsAPWBFConnected())
                {
                    if( dwIntegrationTime > MAX_EXPOSURE_TIME_U20AP_GC2145)
                    {
                        dwIntegrationTime = MAX_EXPOSURE_TIME_U20AP_GC2145;
                    }
                }
                else
                {
                    if( dwIntegrationTime > MAX_EXPOSURE_TIME)
                    {
                        dwIntegrationTime = MAX_EXPOSURE_TIME;
                    }
                }

            }
            dwStatus = setIntegrationTime(dwIntegrationTime);
        }
        
        if (dwStatus == 0) {
            
            // The stored exposure is the caller's coarse value, not the clamped value written to
            // the sensor; getImage and getImageEx pass this stored value to the smart capture
            // object.
            m_imageInfo.dwExposure = coarse;
            dwStatus = jniSetExposure(coarse, fine);
        }
        
        return dwStatus;
    }
    
  /**
   * Returns the base exposure and writes the base brightness index to base_gain_index[0]. Under
   * the AP check these are always m_dwBrightnesses[50] and 50.
   */
  private long GetExposureTimeGainBase(int[] base_gain_index)
  {
        
	  final int  base_gain = DEFAULT_BRIGHTNESS; 
	  long base_exposure_time = m_dwBrightnesses[base_gain];
	  
        
	  long max_exposure_time = MAX_EXPOSURE_TIME;  
	  if(vxdIsAPWBFConnected()) 
	  {
		  base_gain_index[0] = base_gain;
		  return base_exposure_time;
	  }
    	  
        // first brightness index whose exposure fits within the limit
	  boolean bFound = false;
	  int base_index = -1;
	  // Stops at the first index whose exposure is at most 1200. If the table has 1300 at index 0
	  // and 1150 at index 1, the base index is 1 with exposure 1150.
	  for(int i = 0; (bFound == false && i <= MAX_BRIGHTNESS); i++)
          {  
              if(max_exposure_time >= m_dwBrightnesses[i])
              {  
                  bFound = true;
                  base_index = i;
                  base_exposure_time = m_dwBrightnesses[i];
              }
          }
	  // When no entry fits, the index is -1 and the exposure stays m_dwBrightnesses[50].
	  base_gain_index[0] = base_index ;
	  return base_exposure_time;	    
  }	
  
  /**
   * Scales saturation linearly from 0x40 at the base index up toward 0xD0 at brightness 0. With
   * base 50 and current 20, amount = 30 * 144 / 50 = 86, so 64 + 86 = 150 is sent as byte 0x96. At
   * brightness 0 the amount is 144, giving 0xD0.
   */
  void AdjustGlobalSaturation(int cur_brightness, int[] base_index)
  {
	  if(cur_brightness >= base_index[0])
		  SetGlobalSaturation();
	  else
	  {
		  int index = (base_index[0] - cur_brightness);
		  byte global_saturation = DEFAULT_GLOBAL_SATURATION;
		  final int max_amount_to_add = (MAX_GLOBAL_SATURATION - DEFAULT_GLOBAL_SATURATION);
		  int amount = (index * max_amount_to_add) / base_index[0];
		  global_saturation += amount;
		  SetGlobalSaturation(global_saturation);
	  }
  }
    
    /**
     * Returns 3 for a null array; otherwise reports m_bTurnOnIRLed, which initMembers sets to
     * false.
     */
    @Override
    public long getStatusOfIRLed(boolean[] pStatus) {
        long dwStatus = 0;
        
        if (pStatus == null) {
            dwStatus = 3;
        }
        
        if (dwStatus == 0) {
            pStatus[0] = m_bTurnOnIRLed;
        }
        return dwStatus;
    }
    
    /**
     * Looks up the exposure for the brightness and stores the brightness before setExposureEx,
     * which branches on m_curBrightness. dwBrightness is updated only for a user request that
     * succeeds, so internal calls such as initBrightness pass false.
     */
    @Override
    public long setBrightnessEx(int brightness, boolean bUserSet) {
       long dwErr = 0;
       
       long intg_time = getIntegrationTime(brightness);
       m_curBrightness = brightness;
       
       dwErr = setExposureEx(intg_time, -1);
       
       if ((dwErr == 0) && (bUserSet == true)) {
           m_imageInfo.dwBrightness = brightness;
       }
       
       return dwErr;
    }
    /**
     * The brightness must be 0 to 100; any other value throws ArrayIndexOutOfBoundsException.
     */
    private long getIntegrationTime(int iBrightness) {
        return m_dwBrightnesses[iBrightness];
    }
    
    /**
     * The IR LED cannot be switched here: the call always returns 61 and does not set m_ErrorCode.
     */
    @Override
    protected long setIRLedOnEx(boolean on) {
        return 61;
    }
    
    /**
     * Reads one processed frame into frameBuffer, then either resizes it into destImage at the
     * image size or copies it raw at the frame size. The chosen width and height go to the
     * optional outputs. A null destImage returns 3, and any read failure is reported as 52.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
        long dwErr = 0;
        int destWidth = 0;
        int destHeight = 0;
        
        if (destImage == null) {
            return 3;
        }
        
        
        // Passing frameBuffer as the target with bModify false makes ReadImage copy the frame onto
        // itself, so the data stays in frameBuffer for the steps below.
        dwErr = ReadImage(m_imageInfo.frameBuffer, bDump, false);  
        if (dwErr != 0) {
            return 52;
        }
        
        
        if (bModify) {
            destWidth = m_imageInfo.dwImageWidth;
            destHeight = m_imageInfo.dwImageHeight;
            doModify(m_imageInfo.frameBuffer, destImage);  
        }
        
        else {
            destWidth = m_imageInfo.dwFrameWidth;
            destHeight = m_imageInfo.dwFrameHeight;
            int i;
            int maxLength = m_imageInfo.dwFrameSize;
            // The copy is cut to destImage's length, so a short destination gets only the first
            // part of the frame and no exception.
            if (destImage.length < m_imageInfo.dwFrameSize) {
                maxLength = destImage.length;
            }
            for (i = 0; i < maxLength; ++i) {
                destImage[i] = m_imageInfo.frameBuffer[i];
            }
        }
        
        if (pDestWidth != null) {
            pDestWidth[0] = destWidth;
        }
        if (pDestHeight != null) {
            pDestHeight[0] = destHeight;
        }
        if (pbInvert != null) {
            pbInvert[0] = bModify;
        }
        
        return 0;
    }
    
    /**
     * Same capture without frame dumping.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
        return captureImage(destImage, bModify, false, pDestWidth, pDestHeight, pbInvert);
    }
    
    void RetrieveConfig() {
    }
    
    /**
     * Caps the level at 9, and at 1 under the AP check; for example, 5 becomes 1. Values below 0
     * are stored as given. The return is always 0.
     */
    public long SetFakeDetectionLevel(int dwData) {
        long dwError = 0;
        
        
        if (dwData > 9) {
            dwData = 9;
        }
        
        
        boolean isAPWBF = vxdIsAPWBFConnected();
        if(isAPWBF && dwData > 1)
        {
            dwData = 1;
        }
        
        
        if (dwError == 0) {
            
            m_nFakeDetectionLevel = dwData;
        }
        
        return dwError;
    }
    
    private long ReadSerialNumber(byte[] pSerialNumber) {
        return vxdReadSerialNum(pSerialNumber);
    }
    
    /**
     * With isWrite false, vxdWriteLedData reads 4 EEPROM bytes into the 5-byte buffer; only those
     * 4 are copied, and only on success, so data needs at least 4 bytes.
     */
    private long GetBackLedValueEEPROM(byte[] data) {
        long dwError = 0;
        byte[] ledData = new byte[5];
        
        
        dwError = vxdWriteLedData(ledData, false); 
        
        if (dwError == 0) {
            System.arraycopy(ledData, 0, data, 0, 4);
        }
        
        return dwError;
    }
    
    /**
     * dwGain is updated only when the device call reports success.
     */
    private long setGainValueEx(int gain) {
        long dwError = 0;
        dwError = vxdSetGainValue(gain, true);
        if (dwError == 0) {
            m_imageInfo.dwGain = gain;
            dwError = 0;
        }
        
        return dwError;
    }
    /**
     * Resets saturation to 0x40 through the same two-register write used for scaled values.
     */
    private long SetGlobalSaturation() {
        return SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
    }
    private long SetGlobalSaturation(byte value) {
        return vxdSetGlobalSaturation(value);
    }
    
    
    /**
     * Opens USB, rejects any product id other than 9056 with 61, records firmware version, vendor
     * and product ids, and runs initDevice. If initDevice fails, USB is closed again. The final
     * code is stored in m_ErrorCode and returned.
     */
    @Override
    public long openDevice(long deviceID) {
        boolean usbInitialized = false;
        long dwErr = vxdOpen(m_deviceIdInfo.nInstance);
        if (dwErr == 0) {
            usbInitialized = true;
            
            int iProductId = getSGUsbInterface().getDevice().getProductId();
            
            if(iProductId != PID_U20_AP_ALCOR)
            {
                vxdClose();
                m_ErrorCode = 61;
                return 61;
            }
            
            
            // These fields must be set before initDevice, which chooses its register writes from
            // dwFwVersion.
            m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
            m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
            m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
            
            dwErr = initDevice();
            
            if(dwErr != 0 && usbInitialized)
            {
                closeDevice();
            }
        } else if (usbInitialized) {
            closeDevice();
        }
        
        m_ErrorCode = dwErr;
        return m_ErrorCode;
    }
    
    /**
     * Returns 2 when there is no USB interface. Otherwise the LED is turned off under the AP check
     * while the device object is still open, and then USB is closed.
     */
    @Override
    public long closeDevice() {
        if(getSGUsbInterface() == null)
        {
            m_ErrorCode = 2;
            return 2;
        }
        
        long dwErr = 0;
        
        if( vxdIsAPWBFConnected() )
            setLedOnEx(false);
        
        dwErr = vxdClose();
        
        m_ErrorCode = dwErr;
        return dwErr;
    }
    
    
    @Override
    public long dumpFrame() {
        return vxdDumpFrame();
    }
    
    
    /**
     * Uses the smart capture setting chosen through writeData address 5 and records the result in
     * m_ErrorCode.
     */
    @Override
    public long getImage(byte[] buffer) {
        long dwErr = 2;
        
        dwErr = getImage(buffer, m_bUseSmartCapture);
        
        m_ErrorCode = dwErr;
        return dwErr;
    }
    /**
     * Needs m_pSmartCapture, which exists only after a successful openDevice. Every capture is
     * bracketed by Start and End, and the current brightness and stored exposure are passed along.
     */
    public long getImage(byte[] buffer, boolean bSmartCapture) {
       long dwError = 0;

              
       m_pSmartCapture.Start(m_nFakeDetectionLevel, false);
       
       dwError = m_pSmartCapture.GetImage(m_nlfdEngine, buffer, 
	       m_nFakeDetectionLevel, m_imageInfo.dwBrightness, 
	       m_imageInfo.dwExposure, true, m_bModifyImage, bSmartCapture); 
       
       m_pSmartCapture.End();
       
       return dwError;
    }
    
    /**
     * Exchanges data by flag code. Flags 203 to 211 read detector values into pData and flag 206
     * sets the fake detection level. Flags 400 and 401 read or write the firmware user area. Ints
     * take 4 bytes and doubles 8; a wrong length returns 3, a conversion of the wrong size returns
     * 2, and an unknown flag returns 3.
     */
    @Override
    public long SetGetData(int flag, byte[] pData) {
       long dwError = 0;
	    
       if (pData == null) {
           return 3;
       }
       
       switch (flag) {
	   case 203:
	       {
		   // reports whether a live finger detection engine is attached
		   if (m_nlfdEngine != null) {
		       pData[0] = 1;
		   } else {
		       pData[0] = 0;
		   }
	       }
	       break;
	       
	   // Returns -1 as the count when no engine is attached.
	   case 204:
	       {
		   if (pData.length != 4) {
		       return 3;
		   }
		   int nNumThresholds = -1;
		   if (m_nlfdEngine != null) {
		       nNumThresholds = m_nlfdEngine.GetNumOfThresholds();
		   }
		   
		   byte[] numThresholds = DataConversion.toByta(nNumThresholds);
		   if (numThresholds.length != 4) {
		       return 2;
		   }
		   
		   for (int i = 0; i < 4; ++i) {
		       pData[i] = numThresholds[i];
		   }
	       }
	       break;
	       
	   // Unlike the other reads, this one reports 0 rather than -1 when no engine is attached.
	   case 205:
	       {
		   int dwThreshold = 0;
		   if (pData.length != 4) {
		       return 3;
		   }
		   if (m_nlfdEngine != null) {
		       dwThreshold = m_nlfdEngine.GetThreshold();
		   }
		   
		   byte[] threshold = DataConversion.toByta(dwThreshold);
		   if (threshold.length != 4) {
		       return 2;
		   }
		   
		   for (int i = 0; i < 4; ++i) {
		       pData[i] = threshold[i];
		   }
	       }
	       break; 
	       
	   // The 4 bytes are read back with DataConversion.toInt and then clamped by
	   // SetFakeDetectionLevel.
	   case 206:
	       {
		   if (pData.length != 4) {
		       return 3;
		   }
		   int threshold = DataConversion.toInt(pData);
		   SetFakeDetectionLevel(threshold);
	       }
	       break;
	       
	   // Reports -1.0 when no engine is attached.
	   case 207:
	       {
		   if (pData.length != 8) {
		       return 3;
		   }
		   double dbThresholdValue = -1.;
		   if (m_nlfdEngine != null) {
		       dbThresholdValue = m_nlfdEngine.GetThresholdValue();
		   }
		   
		   byte[] thresholdvalue = DataConversion.toByta(dbThresholdValue);
		   if (thresholdvalue.length != 8) {
		       return 2;
		   }
		   
		   for (int i = 0; i < 8; ++i) {
		       pData[i] = thresholdvalue[i];
		   }
	       }
	       break;
	       
	   case 208:
	       {
		   if (pData.length != 8) {
		       return 3;
		   }
		   double dbScore = -1.;
		   if (m_nlfdEngine != null) {
		       dbScore = m_nlfdEngine.GetScore();
		   }
		   
		   byte[] score = DataConversion.toByta(dbScore);
		   if (score.length != 8) {
		       return 2;
		   }
		   
		   for (int i = 0; i < 8; ++i) {
		       pData[i] = score[i];
		   }
	       }
	       break;
	       
	   // Reports -1 when no engine is attached.
	   case 211:
	       {
		   if (pData.length != 4) {
		       return 3;
		   }
		   int dwThreshold = -1;
		   if (m_nlfdEngine != null) {
		       dwThreshold = m_nlfdEngine.GetDefaultThreshold();
		   }
		   byte[] threshold = DataConversion.toByta(dwThreshold);
		   if (threshold.length != 4) {
		       return 2;
		   }
		   
		   for (int i = 0; i < 4; ++i) {
		       pData[i] = threshold[i];
		   }
	       }
	       break;
	       
	   // 400 reads and 401 writes pData.length bytes at offset 32703 of the user area.
	   case 400:
	       dwError = WriteFWData(32703, pData, pData.length, false);
	       break;
	       
	   case 401:
	       dwError = WriteFWData(32703, pData, pData.length, true);
	       break;
	       
	   default:
	       dwError = 3;
	       break;
	       
       }
       
       m_ErrorCode = dwError;
       return dwError;
    }
    
    /**
     * Sets options by address. Address 0 sets the fake detection level and 5 turns smart capture
     * on for any nonzero data. Addresses 2 to 4 give 4, while 1, 6, 7, 8 and 20 are accepted and
     * change nothing. Any other address gives 3. The outcome is visible only in m_ErrorCode.
     */
    @Override
    public void writeData(byte addr, byte data) {
        long dwError = 0;
        
        
        switch (addr) {
	case 0:
	    dwError = SetFakeDetectionLevel(data);
	    break;
	    
	case 2:
	    dwError = 4;
	    break;
	    
	case 3:
	    dwError = 4;
	    break;
	    
	case 4:
	    dwError = 4;
	    break;
	    
	case 5:
	    m_bUseSmartCapture = (data != 0);
	    break;
	    
	case 1:
	    
	case 6:
	    
	case 7:
	    
	case 8:
	    
	case 20:
	    
	    break;
	    
	default:
	    dwError = 3;
	    break;
        }
        
        m_ErrorCode = dwError;
    }
    
    /**
     * Reads back options; any index other than 0, 1, 5 and 6 returns -1.
     */
    @Override
    public byte readData(byte index) {
        byte bRet = -1;
        
        switch (index) {
	case 0:
	    bRet = (byte) m_nFakeDetectionLevel;
	    break;
	    
	case 1:
	    bRet = (m_bModifyImage ? (byte)1 : (byte)0);
	    break;
	    
	case 5:
	    bRet = (m_bUseSmartCapture ? (byte)1 : (byte)0);
	    break;
	    
	case 6:
	    bRet = (m_bTurnOnIRLed ? (byte)1 : (byte)0);
	    break;
	    
	default:
	    break;
        }
        
        return bRet;
    }
    
    public long setExposure(long coarse, long fine) {
       return setExposureEx(coarse, fine);
    }
    
    
    /**
     * Applies the gain and also records the result in m_ErrorCode.
     */
    private long setGainValue(int value) {
        long dwError = 0;
        
        dwError = setGainValueEx(value);        
        
        m_ErrorCode = dwError;
        return dwError;
    }
    
    
    @Override
    public long getLiveImageEx(byte[] buffer, long timeout, long dispWnd, long quality) {
       return getImageEx(buffer, timeout, dispWnd, quality, m_bUseSmartCapture);
    }
    /**
     * Captures repeatedly until one image scores at least the requested quality or the timeout in
     * milliseconds passes, then returns 0 or 54. The quality is clamped to 0..100 first.
     */
    private long getImageEx(byte[] buffer, long timeout, long dispWnd, long quality, boolean bSmartCapture) {
       long dwStatus = 54;
       DeviceInfoParam pInfo = new DeviceInfoParam();
       long start_time = 0;
       long width = 0;
       long height = 0;
       boolean bNotBreak = false;
       boolean bTimeout = false;
       long ticks_now = 0;
       
       quality = (quality > 100) ? (100) : (quality);
       quality = (quality < 0) ? (0) : (quality);   
       
       // Reads the image size through getDeviceInfo, which also rereads the serial number from
       // EEPROM.
       getDeviceInfo(pInfo);
       width = pInfo.imageWidth;
       height = pInfo.imageHeight;
       
       // Without modification, the buffer holds the raw frame, so quality is checked at frame
       // size.
       if (!m_bModifyImage) 
       {
	   width = m_imageInfo.dwFrameWidth;
	   height = m_imageInfo.dwFrameHeight;
       }
       
       final boolean bUseDCapture = false;
       m_pSmartCapture.Start(m_nFakeDetectionLevel, bUseDCapture);
       
       bNotBreak = false;
       
       start_time = System.currentTimeMillis();
       
       // capture until the image quality reaches the requested level or the timeout expires
       while (true) {
	   
	   dwStatus = m_pSmartCapture.GetImage(
		   m_nlfdEngine, buffer, 
		   m_nFakeDetectionLevel, m_imageInfo.dwBrightness, 
		   m_imageInfo.dwExposure, 
		   false, m_bModifyImage, bSmartCapture);   
	   
	   if (dwStatus == 0) 
	    {  
		if ( 
		    IprocUtilCheckImageQuality2((int) width, (int) height, buffer) 
		    >= (int) quality
		   ) 
		{
		    dwStatus = 0;
		    break;
		}
	    }
	    
            
	   // Elapsed time is checked only after an attempt fails or scores too low. With timeout 0, a
	   // single attempt is made; with 3000, attempts continue until 3000 ms have passed.
	   if (bTimeout == false) 
	    {
		ticks_now = System.currentTimeMillis();
		if ((ticks_now - start_time) >= timeout) {
		    
		    bTimeout = true;
		}
	    }
	    
            
	   if ((bTimeout == true) && (bNotBreak == false)) {
	       break;
	   }
       }
       
       m_pSmartCapture.End();
       
       // The timeout code replaces whatever the last GetImage returned.
       if (bTimeout == true) {
	   dwStatus = 54;
       }
       
       return dwStatus;
    }
    
    
    /**
     * Resets the sensor, then places the 1400 by 1000 tuning window at x = 100 and y = 1000 - 1000
     * + 200 = 200.
     */
    private long InitSensorReg() {
        long dwErr = 0;
        
        vxdReset();
        
        
        int x_cmos = XPOS_ON_CMOS(0, WIDTH_IMAGE_TUNING, IMAGE_X_ON_CMOS_DEFAULT);
        int y_cmos = YPOS_ON_CMOS(0, HEIGHT_IMAGE_TUNING, IMAGE_Y_ON_CMOS_DEFAULT);
        
        SetFrameWindowPos(x_cmos, y_cmos, WIDTH_IMAGE_TUNING, HEIGHT_IMAGE_TUNING); 
        return dwErr;
    }
    
    
    private long doModify(byte[] srcImage, byte[] destImage) {
        return jniDoModify(srcImage, destImage);
    }
    
    /**
     * Reads and gray-converts one frame into frameBuffer and flips it vertically. A non-null
     * buffer then receives either the resized image or a copy of dwFrameSize bytes, so it must
     * hold at least that many.
     */
    private long ReadImage(byte[] buffer, boolean bDump, boolean bModify) {
        long dwError = 0;
        
        
        if (dwError == 0) {
            dwError = ReadImageData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDump);
        }
        
        
        if (dwError == 0) {
            
            
            // The flip comes after Bayer conversion, so the conversion sees rows in sensor order.
            IprocUtilUpsideDown(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
            
            if (buffer != null) {
                if (bModify) {
                    jniDoModify(m_imageInfo.frameBuffer, buffer);  
                } else {
                    int i;
                    for (i = 0; i < m_imageInfo.dwFrameSize; ++i) {
                        buffer[i] = m_imageInfo.frameBuffer[i];
                    }
                }
            }
        }
        
        return dwError;
    }
    
    
    /**
     * Under the AP check, a whole 1400-wide sensor frame is read and the window rows are copied
     * out; otherwise the frame is read straight into buffer. The buffer is converted to gray only
     * when the read succeeds.
     */
    private long ReadImageData(byte[] buffer, long dwSize, boolean bDump) {
        long dwErr;
        
        if(vxdIsAPWBFConnected()) 
	{
            if (m_curBrightness != m_prevBrightness) 
	    {
                
                m_prevBrightness = m_curBrightness;
            }
	    

            // A failed read is not checked before the copy below; the error is only used
            // afterwards to skip gray conversion.
            dwErr = vxdReadData(m_fullframeBuffer, GC2145_FRAME_WIDTH * GC2145_FRAME_HEIGHT, bDump);  	    

            // copy the frame window rows out of the full sensor frame
            for (int j = 0; j < m_imageInfo.dwFrameHeight; j++) 
	    {
                if (m_imageInfo.dwFrameWidth >= 0) 
		{
                    // Row j starts at j * 1400 in the full frame and at j * dwFrameWidth in
                    // buffer; with a 1000-wide window, row 2 copies bytes 2800 to 3799 into 2000
                    // to 2999.
                    System.arraycopy(m_fullframeBuffer, (j * GC2145_FRAME_WIDTH) + GC2145_START_X, buffer, (j * m_imageInfo.dwFrameWidth) + 0, m_imageInfo.dwFrameWidth);
		}
	    }
        }
        else
        {
            dwErr = vxdReadData(buffer, dwSize, bDump);
        }
        
        
        if (dwErr == 0) {
	    if (vxdIsAPWBFConnected()) 
	    {
		Bayer2GrayConvertGreenEx(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer);  
	    }
	    else
	    {
	      Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer);  
	    }
            
        }
        return dwErr;
    }
    
    @Override
    protected long setLedOnEx(boolean on) {
        return vxdSetLedOn(on);
    }
    
    
    /**
     * Writes the window registers and then calls dumpFrame, which returns 0.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height) {
        SetWindowRegister(x, y, width, height);
        
        dumpFrame();
    }
    
    /**
     * Only x and y reach the sensor, each as a high byte and a low byte; width and height are
     * logged but not written.
     */
    void SetWindowRegister(int x, int y, int width, int height) {
        SGLog.d(TAG, "SetWindowRegister() x=" + x + ",y=" + y +",width=" + width + ",height=" + height);
        if(!vxdIsAPWBFConnected())
        {
            height+=1; 
	}

	 if(vxdIsAPWBFConnected())
	 {
		vxdSetSensorRegister(0xfe, 0x00);

		// For x = 100 and y = 200, the registers get 0x00 and 0xC8 for y, then 0x00 and 0x64 for
		// x.
		vxdSetSensorRegister(0x9, (byte) (y>>8));
		vxdSetSensorRegister(0xa, (byte) (y & 0xFF));
		vxdSetSensorRegister(0xb, (byte) (x>>8));
		vxdSetSensorRegister(0xc, (byte) (x & 0xFF));	
	 }
    }
    
    
    /**
     * Maps any touch read failure to 2; on success, pIsLiveFinger holds the touch result.
     */
    @Override
    public long getStatusOfTouchChip(boolean[] pIsLiveFinger) {
        long dwError = 0;
        long dwVxdError;
        
        
        dwVxdError = vxdCheckLiveFinger(pIsLiveFinger);
        if (dwVxdError != 0) {
            dwError = 2;
        }
        
        return dwError;
    }
    
    /**
     * Writes one data byte to a 16-bit register address. Returns 51 if the device rejects the
     * write, 0 otherwise, and stores the same value in m_ErrorCode.
     */
    private long vxdSetSensorRegister(int addr, int data) 
    {
	byte [] dataBuf = new byte[1];
	
	dataBuf[0] = (byte) data;
	if(m_au3826.SetSensorRegister((short) addr, (short) 1, dataBuf) == false)
	{
	    m_ErrorCode = 51;
	    return 51;
	}	
	m_ErrorCode = 0;
	
	return 0;
    }   
    private long vxdWriteIntgTime(byte[] intgTime, int length, boolean isWrite) {
        m_ErrorCode = 0;
        return 0;
    }
    private long vxdReadIntgTime(byte[] intgTime, int length) {
        return vxdWriteIntgTime(intgTime, length, false);
    }
    private void DumpFile(String fileName, byte[] buffer) {
        
    }
    /**
     * Returns 3 for a null buffer and 53 when the device frame read fails; the frame length is
     * decided by the device and buffer, not by size.
     */
    private long vxdReadData(
	byte[] buffer, 
	long size, 
	boolean bDump
	) 
    {
	if( buffer == null) 
	    return 3;
	
	if(m_au3826.ReadFrame(buffer) == false)
	    return 53;
	
	return 0;
    }
    
    /**
     * Touch byte 0 means a finger is present and 1 means none; any other value leaves isFinger[0]
     * as it was. A failed read returns 51 without setting m_ErrorCode.
     */
    private long vxdCheckLiveFinger(boolean[] isFinger) 
    {
	byte []data = new byte[1];
	
	if(m_au3826.TouchStatusRead(data) == false )
	    return 51;

	if(data[0] == 0x00  )
	    isFinger[0] = true;
	else if(data[0] == 0x01  )
	    isFinger[0] = false;
	SGLog.d(TAG, "CheckLiveFinger detected=" + isFinger[0]);    
	
	m_ErrorCode = 0;
	return 0;
    }
    
    /**
     * Writes the two registers in order and stops at the first failure, returning its code.
     */
    private long vxdSetGlobalSaturation(byte value) 
    {
	long dwError = 0;
	
	final int numRegs = 2;
	byte[][] regs = new byte[numRegs][2];
	
	regs[0][0] = (byte) 0xfe; regs[0][1] = 0x02;
	regs[1][0] = (byte) 0xd0; regs[1][1] = value; 
	
	for (int i = 0; i < regs.length; i++) 
	{
	    dwError = vxdSetSensorRegister(regs[i][0], regs[i][1]);
	    if (dwError != 0) 
	    {
		break;
	    }
	}
	
	return dwError;
    }
    
    private long vxdSetGainValue(int dwGainValue, boolean bDirectAccess) 
    {
        return 0;
    }
    
    private long vxdSetGainValue(int dwGainValue) 
    {
        return 0;
    }
    
    private long vxdSetExposure(long dwExposureLine) {
        return vxdSetExposure(dwExposureLine, true);
    }
    
    /**
     * Splits the exposure across two registers: the high 5 bits go to 0x03 and the low 8 bits to
     * 0x04. For 1760 (0x6E0) it writes 0x06 and 0xE0. Bits above 0x1FFF are dropped, so 0x2000
     * writes 0 and 0.
     */
    private long vxdSetExposure(long dwExposureLine, boolean bDirectAccess) 
    {	
	long dwStatus = 0;
	int exp = (int) dwExposureLine;
	
	dwStatus = vxdSetSensorRegister(0xfe, 0x00);
	if(dwStatus != 0)
	    return dwStatus;
	dwStatus = vxdSetSensorRegister(0x03, 0x1f & ( exp >> 8));
	if(dwStatus != 0)
	    return dwStatus;
	
	dwStatus = vxdSetSensorRegister(0x04, 0xFF & ( exp));	
	return dwStatus;
    }
    
    /**
     * Does nothing when the device object was never created, and always returns 0.
     */
    private long vxdSetLedOn(boolean on) 
    {
	if(m_au3826 != null)
	 if(on)
	    m_au3826.LedOn();
	else
	    m_au3826.LedOff();
        return 0;
    }
    public long vxdDumpFrame() {
	return 0;
    }
    
    
    /**
     * Offset 0 maps to EEPROM address 0x2500, the start of the user space.
     */
    @Override
    public long WriteFWData(byte[] fwData, int length, boolean isWrite) {
        return vxdWriteFWData(0x0, fwData, length, isWrite);
    }
    @Override
    public long WriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) {
        return vxdWriteFWData(baseOffset, fwData, length, isWrite);
    }
    
    
    /**
     * The EEPROM address is 0 + baseOffset + 0x2500. For SetGetData's 32703, that is 42175, which
     * is larger than Short.MAX_VALUE, so the short cast passes the bit pattern 0xA4BF.
     */
    public long vxdWriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) 
    {
	final int address = 0;
	boolean success;
	SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() iswrite=" + isWrite);
	SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() length=" + length);
	SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() address=" + (address + baseOffset + MAP_ADDR_USER_SPACE));
	
	if(isWrite)
	    success = m_au3826.EEPROMWrite((short) (address + baseOffset + MAP_ADDR_USER_SPACE), (short) length, fwData);
	else
	    success = m_au3826.EEPROMRead((short) (address + baseOffset + MAP_ADDR_USER_SPACE), (short) length, fwData);
	
	if(success == false)
	{
	    m_ErrorCode = 51;
	    return 51;
	}    
	m_ErrorCode = 0;
	return 0;
    }
    /**
     * Moves exactly 4 bytes at MAP_ADDR_LED_VALUES in either direction, so data must hold at least
     * 4 bytes.
     */
    public long vxdWriteLedData(byte[] data, boolean isWrite) 
    {	
	boolean success;
	if(isWrite)
	    success = m_au3826.EEPROMWrite((short) MAP_ADDR_LED_VALUES, (short) 4, data);
	else
	    success = m_au3826.EEPROMRead((short) MAP_ADDR_LED_VALUES, (short) 4, data);
	
	if(success == false)
	    return 51;
	
	return 0;
    }
    
    
    /**
     * Returns 2 when the device rejects the sensor reset; initDevice does not check this result.
     */
    private long vxdReset()
    {
	if(m_au3826.SetSensorResetInit() == false)
	    return 2;
	return 0;
    }
    private long vxdOpen(long usInstance) 
    {
        return vxdOpenUSB(usInstance);
    }
    private long vxdClose() 
    {
        return vxdCloseUSB();
    }
    /**
     * Builds the device object from the interface's USB device and the application context, then
     * opens the camera. Any exception is logged and turned into 2, leaving m_au3826 possibly
     * unopened.
     */
    private long vxdOpenUSB(long usInstance) 
    {
	long dwError = 2;
	
	try
	{
		
	    log = new SGLog();
	    UsbDevice udev = getSGUsbInterface().getDevice();
	    Context ctx = getApplicationContext();
	    m_au3826 = new com.alcorlink.alcamsdk.ValdaTorDevice(udev, ctx, log);
	    m_au3826.openCamera(false);
	    dwError = 0;
	}catch(Exception e) {
	    SGLog.e(TAG, e.toString());
	}
	return dwError;
    }
    /**
     * Closes USB only if it is open, and always marks the instance as -1, so calling it twice is
     * harmless.
     */
    private long vxdCloseUSB() 
    {
	long dwError = 0;
	
	if(m_au3826 != null && m_au3826.isOpened())
	    m_au3826.closeUSB();
	m_deviceIdInfo.nInstance = -1;
	return dwError;
    }
    
    // always reports the AP device as connected, regardless of the product id
    private boolean vxdIsAPWBFConnected() 
    {
	boolean bConnected = false; 
	
	bConnected = (m_deviceIdInfo.dwPid == PID_U20_AP_ALCOR) ? (true) : (false);
	return(true);
  }
    
    @Override
    protected long vxdReadSerialNum(byte[] serialNum) {
        return vxdWriteSerialNum(serialNum, false);
    }
    // the serial number is stored in every other byte of the EEPROM area
    private long vxdWriteSerialNum(byte[] serialNum, boolean isWrite) {
        
        // Fifteen serial characters occupy even offsets 0 to 28 of the 30-byte area; on write, the
        // odd offsets are sent as zero.
        byte[] sn_buf = new byte[MAP_LEN_SERIALNUMBER];
        boolean success;
        if(isWrite) 
	{
	    for(int i=0; i < SN_LEN; i++)
		sn_buf[i * 2] = serialNum[i];
	    success = m_au3826.EEPROMWrite((short) MAP_ADDR_SERIALNUMBER, (short) MAP_LEN_SERIALNUMBER, sn_buf);
	} 
	else 
	{
	    // Bytes are copied out before success is checked, so on failure the caller sees only the
	    // 51 return as a sign that the serial is invalid.
	    success = m_au3826.EEPROMRead((short) MAP_ADDR_SERIALNUMBER, (short) MAP_LEN_SERIALNUMBER, sn_buf);
	    for(int i=0; i < SN_LEN; i++)
		serialNum[i] = sn_buf[i*2];
        }

        if(success == false)
            return 51;
        return 0;
    }
}
