/*
 * Drives a USB fingerprint camera sensor through a ValdaTorDevice handle and a native JNI library,
 * and turns raw sensor frames into grayscale finger images. The constructor creates the native
 * side and allocates buffers. openDevice opens USB, checks the product id and runs initDevice,
 * which programs sensor registers, reads the serial number and firmware data, builds the
 * brightness-to-exposure and gain tables and creates the fake detector and smart-capture objects.
 * Capture calls go through ReadImage, which reads a frame, mirrors it and optionally reshapes it
 * to the image size, while brightness calls map a 0..100 level onto exposure, gain and saturation
 * registers. Shared state lives in m_imageInfo, the two tables and m_ErrorCode, and close must
 * come last.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.alcorlink.alcamsdk.ValdaTorDevice;

public class Fdu10aISensor extends ISensor
{
    private static final String TAG = "ValdaTor.Driver.Fdu10aISensor";

    private static final int SN_LEN = 15;



    /**
     * Brightness levels run 0..MAX_BRIGHTNESS inclusive, so both brightness tables hold 101
     * entries and any level outside that range indexes past them.
     */
    private static final int MAX_BRIGHTNESS = 100;

    private static final int DEFAULT_BRIGHTNESS = 50;
    private static final int DEFAULT_CONTRAST = 0;
    /**
     * Gain bounds for SetGainTable's linear branch; CreateSmartCaptureObj may raise the lower
     * bound from firmware data.
     */
    private static final int MIN_GAIN = 64;
    private static final int MAX_GAIN = 208;
    private static final int DEFAULT_GAIN = MIN_GAIN;
    /**
     * Size of the gain table; setBrightnessEx reads m_byGains only for levels below this and uses
     * DEFAULT_GAIN from level 80 up.
     */
    private static final int MAX_GAIN_TABLE = 80;





    /**
     * Saturation written for levels at or below HENA_BRIGHTNESS, and the starting point of
     * AdjustGlobalSaturation's scaling toward MAX_GLOBAL_SATURATION.
     */
    private static final byte DEFAULT_GLOBAL_SATURATION = 64;
    private static final int MAX_GLOBAL_SATURATION = 208;

    /**
     * Exposure caps in the units of the brightness table: setExposureEx clamps to
     * MAX_EXPOSURE_TIME or the UAIR value for levels above HENA_BRIGHTNESS,
     * GetExposureTimeGainBase scans for MAX_EXPOSURE_TIME, and SetGainTable compares entries with
     * the GC2145 and U20AP values.
     */
    private static final int MAX_EXPOSURE_TIME = 1200;

    private static final int MAX_EXPOSURE_TIME_GC2145 = 3100;


    private static final int MAX_EXPOSURE_TIME_U20AP_GC2145 = 1760;
    private static final int MAX_EXPOSURE_TIME_UAIR_GC2145 = 1100;




    // Sensor Features
    public static final int FAP20_IMAGE_WIDTH = 300;
    public static final int FAP20_IMAGE_HEIGHT = 400;

    private static final int WIDTH_IMAGE_TUNING = 1400;
    private static final int HEIGHT_IMAGE_TUNING = 1000;

    /**
     * Offsets added to the window position that InitSensorReg computes.
     */
    private static final int IMAGE_X_ON_CMOS_DEFAULT = 100;
    private static final int IMAGE_Y_ON_CMOS_DEFAULT = 200;

    /**
     * Default image and frame sizes given to setImageInfo: the image is 500x700 = 350000 bytes and
     * the frame 1400x1000 = 1400000 bytes.
     */
    private static final int GC2145_IMAGE_WIDTH = 500;
    private static final int GC2145_IMAGE_HEIGHT = 700;
    private static final int GC2145_START_X = 0;
    private static final int GC2145_START_Y = 0;
    private static final int GC2145_FRAME_WIDTH = 1400;
    private static final int GC2145_FRAME_HEIGHT = 1000;
    /**
     * Row stride and height of the full sensor frame kept in m_fullframeBuffer; ReadImageData
     * copies rows out of it at this stride.
     */
    private static final int SRC_WIDTH = GC2145_FRAME_WIDTH;
    private static final int SRC_HEIGHT = GC2145_FRAME_HEIGHT;



    /**
     * setExposureEx treats levels at or below this one apart: their exposure comes straight from a
     * brightness table and saturation is reset to the default.
     */
    private static final int HENA_BRIGHTNESS = 10;




    /**
     * EEPROM layout: the serial number fills 30 bytes from 0x2500, and firmware data starts right
     * after it at 0x2500 + 30 = 0x251E.
     */
    private static final int MAP_ADDR_USER_SPACE = 0x2500;

    private static final int MAP_ADDR_SERIALNUMBER = MAP_ADDR_USER_SPACE;
    /**
     * Twice SN_LEN because each serial byte takes a two-byte slot; vxdWriteSerialNum uses only the
     * even slots.
     */
    private static final int MAP_LEN_SERIALNUMBER = 2 * SN_LEN;

    private static final int MAP_ADDR_FIRMWARE_DATA = MAP_ADDR_SERIALNUMBER + MAP_LEN_SERIALNUMBER;


    /**
     * Holds the value jniIsensor_Create returned in the constructor.
     */
    public long jniLoadStatus;
    /**
     * Identity of the USB device; nInstance is set to -1 by initMembers and vxdCloseUSB and handed
     * to vxdOpen.
     */
    private static class DEVICE_ID_INFO
    {
        long dwVid;
        long dwPid;
        long dwFwVersion;
        int   nInstance;
        byte[] szSerialNum;

        DEVICE_ID_INFO()
        {
            // One byte more than SN_LEN.
            szSerialNum = new byte[SN_LEN + 1];

        }
    }

    /**
     * Working state for capture: frame fields describe the raw sensor window and frameBuffer,
     * image fields the reshaped output, and the mask bounds hold the finger area found by the last
     * reshaped capture.
     */
    private static class FP_IMAGE_INFO
    {
        int     nYFix;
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
        byte[]  frameBuffer;
        int dwImageSize;
        int dwImageWidth;
        int dwImageHeight;
        byte[]  imageBuffer;
        byte[] imageMask;
        byte[] backgroundImage;
        int nBackgroundImageMean;
        int nExposureSaturated;

        //Final image finger mask
        int dwMaskStartX;
        int dwMaskStartY;
        int dwMaskEndX;
        int dwMaskEndY;
    }

    /**
     * Adds the window base to x; x 0 with base 100 gives 100.
     */
    private int XPOS_ON_CMOS( int x, int width, int win_base_x )
    {
        return x + win_base_x;
    }

    /**
     * Mirrors y inside HEIGHT_IMAGE_TUNING before adding the base: 1000 - (y + height) + base, so
     * y 0, height 1000 and base 200 give 200, and height 600 gives 600.
     */
    private int YPOS_ON_CMOS( int y, int height, int win_base_y )
    {
        return (HEIGHT_IMAGE_TUNING - (y +  height)) + win_base_y;
    }


    // Members
    private DEVICE_ID_INFO m_deviceIdInfo;
    /**
     * Single shared capture state; setImageInfo allocates its buffers, and ReadImage, captureImage
     * and the brightness calls read and update it.
     */
    private FP_IMAGE_INFO m_imageInfo;
    /**
     * When true, captures are reshaped to the image size; readData index 1 reports it.
     */
    private boolean m_bModifyImage;
    private int m_nDeviceModel;
    private int m_nCmosType;


    DeviceInfoParam m_deviceInfo;

    byte[] m_byBackLedValues;

    private int[] m_dwBrightnesses;
    private int[] m_dwBrightnessesEx;




    SmartCapture4Fdu10a.SMART_CAPTURE3_DETAIL m_pSc3Details;

    private FakeDetectFdu10a m_pFakeDetector;
    /**
     * Clamped by SetFakeDetectionLevel; at level 0 capture lights the LED outside acquisition
     * mode, at any other level it switches it off.
     */
    private int m_nFakeDetectionLevel;
    private SmartCapture4Fdu10a m_pSmartCapture;
    /**
     * Set by writeData index 6 and reported by readData and getStatusOfIRLed; no hardware call
     * reads it.
     */
    private boolean m_bTurnOnIRLed;
    private boolean m_bUseSmartCapture;


    Fdu10aFwData m_pFwData;

    private int m_nMinGain; //Min gain, determined from EEPROM value
    private int m_nMaxGain; //Max gain
    /**
     * Gain per brightness level, built by SetGainTable; entries are bytes, so a value above 127 is
     * widened as negative when passed to setGainValue.
     */
    byte[] m_byGains;
    private boolean m_bGainControl;



    NexLiveFingerDetector m_nlfdEngine;
    boolean m_bNexIdEnabled;
    boolean m_bLiveFingerLogEnable;

    /**
     * Level last set by setBrightnessEx; setExposureEx reads it, and ReadImageData compares it
     * with m_prevBrightness to spot a change.
     */
    int m_curBrightness;


    int m_prevBrightness;
    /**
     * Holds a full 1400x1000 frame plus one spare byte; ReadImageData and CheckLiveFinger read
     * whole frames into it.
     */
    byte[] m_fullframeBuffer;

    /**
     * Passed to IprocUtilGetFingerArea as its fullfillQuality argument.
     */
    boolean m_bUseImageCrop;

    /**
     * Quality score of the last frame checked by getImage or getLiveImage; getImage sets 0 when
     * capture fails.
     */
    int m_lstImageQuality;
    /**
     * True between vxdSetAcquisitionMode(true) and (false); while set, captures don't switch the
     * LED on and CheckLiveFinger reads one extra frame when a finger is found.
     */
    boolean m_bIsAcquisitionMode;
    /**
     * Device handle built by vxdOpenUSB; most vxd methods dereference it without a null check, so
     * they need a successful openDevice first.
     */
    private ValdaTorDevice m_au3826;

    private SGLog log;

    // Constructor
    public Fdu10aISensor( Context context )
    {
        super();
        // Set before setup so that getApplicationContext returns this context to vxdOpenUSB and
        // ReadFirmwareData later.
        setApplicationContext( context );
        Fdu10aISensorConstructor();
    }
    /**
     * Creates the native instance, resets members and allocates buffers at default sizes;
     * initMembers must run first because setImageInfo copies into the m_imageInfo it creates.
     * Running it again after close rebuilds the members releaseMembers set to null.
     */
    public void Fdu10aISensorConstructor()
    {
        jniLoadStatus = Open();
        initMembers();

        // Replaces the unknown CMOS type initMembers set; SetBrightnessTable and the fake detector
        // receive this model and type pair.
        m_nDeviceModel = SG_DEV_FDU10A;
        m_nCmosType = VXD_SENSOR_CHIP_TYPE_GC2145;

        // Defaults: brightness 50, contrast 0, gain 64, 500 dpi, a 1400x1000 frame and a 500x700
        // image; setImageInfo sizes the buffers from them.
        FP_IMAGE_INFO pImageInfo = new FP_IMAGE_INFO();
        pImageInfo.dwBrightness = DEFAULT_BRIGHTNESS;
        pImageInfo.dwContrast = DEFAULT_CONTRAST;
        pImageInfo.dwGain = DEFAULT_GAIN;
        pImageInfo.dwDPI = 500;
        pImageInfo.frameBuffer = null;
        pImageInfo.imageBuffer = null;
        pImageInfo.dwFrameWidth = GC2145_FRAME_WIDTH;
        pImageInfo.dwFrameHeight = GC2145_FRAME_HEIGHT;

        pImageInfo.dwImageWidth = GC2145_IMAGE_WIDTH;
        pImageInfo.dwImageHeight = GC2145_IMAGE_HEIGHT;

        setImageInfo(pImageInfo);

        m_UseSensor_LED = true;

        m_bNexIdEnabled = false;
        m_bLiveFingerLogEnable = false;

        m_bIsAcquisitionMode = false;



    }

    /**
     * Creates the native sensor object; the static initializer has loaded its library by then.
     */
    public long Open()
    {
        return jniIsensor_Create();
    }

    /**
     * Tears down in reverse order of setup: the USB device, then the Java buffers and helper
     * objects, then the native object. Afterwards m_imageInfo and m_deviceIdInfo are null, so
     * openDevice or a capture would throw until Fdu10aISensorConstructor runs again.
     */
    @Override
    public long close()
    {
        closeDevice();

        clearImageInfo();
        releaseMembers();

        return jniIsensor_Terminate();
    }

    @Override protected void finalize() throws Throwable
    {
        super.finalize();
    }


    private native long jniIsensor_Create();
    private native long jniIsensor_Terminate();

    private native long jniDoModify(byte[] srcImage, byte[] destImage);


    /**
     * Receives the firmware data buffer and each scalar of m_imageInfo; the image and frame
     * buffers are not passed.
     */
    private native long jniInitDevice(byte[] fwData, int nYFix, long dwDPI, int dwContrast, int dwBrightness, long dwExposure, int dwGain, long dwFrameX, long dwFrameY, int dwFrameSize, int dwFrameWidth, int dwFrameHeight, int dwImageSize, int dwImageWidth, int dwImageHeight, int nBackgroundImageMean, int nExposureSaturated);

    private native long jniBrightnessUtilGetDefaultExposure(int deviceModel, int cmosType);
    private native boolean jniBrightnessUtilGetBrightnessRange(int deviceModel, int cmosType, int captureSpeed, int exposureTime, int[] brightnessTable);
    private native int IprocUtilSwitchLeftRight(int dwFrameWidth, int dwFrameHeight, byte[] frameBuffer);
    private native int IprocUtilRotateLeft90(byte[] srcImage, int srcWidth, int srcHeight, byte[] destImage);
    private native boolean IprocUtilGetFingerObject(int dwBrightness, int dwImageWidth, int dwImageHeight, byte[] srcImageBuffer, byte[] imageMask);

    private native int IprocUtilCheckImageQuality2(int dwimageWidth, int dwImageHeight, byte[] srcImageBuffer);
    private native void IprocUtilDetectFingerWithImage(int dwimageWidth, int dwImageHeight, byte[] srcImageBuffer, boolean[] isFinger, int flag );

    private native boolean IprocUtilGetFingerArea(int dwImageWidth, int dwImageHeight, byte[] srcImageBuffer, byte[] imageMaskBuffer, int[] xMinMaskResult, int[] yMinMaskResult, int[] xMaxMaskResult, int[] yMaxMaskResult, boolean fullfillQuality);
    private native void Bayer2GrayConvertGreen(int dwFrameWidth, int dwFrameHeight, byte[] srcBuffer);
    private native void Bayer2GrayConvertGreenEx(int dwFrameWidth, int dwFrameHeight, byte[] srcBuffer);
    private native long jniSetExposure(long integrationTime, long exposure_grab_base_gain);

    /**
     * Resets Java-side state to defaults without touching the device: zeroed tables, instance -1,
     * a new fake detector and no smart capture object, which CreateSmartCaptureObj creates during
     * openDevice.
     */
    private void initMembers()
    {
        m_deviceIdInfo = new DEVICE_ID_INFO();
        m_deviceIdInfo.nInstance = -1;
        m_imageInfo = new FP_IMAGE_INFO();
        m_deviceInfo = new DeviceInfoParam();



        m_byBackLedValues = new byte[4];
        for( int i=0; i<4; i++ )
        {
            m_byBackLedValues[i] = 0;
        }

        m_dwBrightnesses = new int[MAX_BRIGHTNESS+1];
        for( int i=0; i< (MAX_BRIGHTNESS+1); i++ )
        {
            m_dwBrightnesses[i] = 0;
        }
        m_dwBrightnessesEx = new int[MAX_BRIGHTNESS+1];
        for( int i=0; i< (MAX_BRIGHTNESS+1); i++ )
        {
            m_dwBrightnessesEx[i] = 0;
        }

        m_byGains = new byte[MAX_GAIN_TABLE];


        m_bModifyImage = true;

        m_fullframeBuffer = null;
        // One byte larger than a full frame; reads ask for exactly SRC_WIDTH*SRC_HEIGHT.
        m_fullframeBuffer = new byte[GC2145_FRAME_WIDTH * GC2145_FRAME_HEIGHT + 1];

        m_nDeviceModel = SG_DEV_FDU10A;
        m_nCmosType = VXD_SENSOR_CHIP_TYPE_UNKNOWN;
        m_pFakeDetector = new FakeDetectFdu10a();
        m_pSmartCapture = null;
        m_nFakeDetectionLevel = FAKE_DETECTION_LEVEL_DEFAULT;
        m_bTurnOnIRLed = false;
        m_bUseSmartCapture = true;
        m_ErrorCode = 0;

        m_pFwData = null;
        // With gain control on, setBrightnessEx also sets gain from m_byGains and setExposureEx
        // looks up the gain base.
        m_bGainControl = true;
        m_nMinGain = MIN_GAIN;
        m_nMaxGain = MAX_GAIN;
        m_pSc3Details = null;

        m_curBrightness = 0;
        m_prevBrightness = 0;


        m_bUseImageCrop = true;





    }


    /**
     * Closes the smart capture and fake detector before dropping them; m_pSmartCapture needs the
     * null check because only a successful initDevice creates it.
     */
    private void releaseMembers()
    {
        m_deviceIdInfo = null;
        m_imageInfo  = null;
        m_deviceInfo = null;

        m_byBackLedValues = null;

        m_dwBrightnesses = null;
        m_byGains = null;


        if( m_pSmartCapture != null )
        {
            m_pSmartCapture.close();
        }
        m_pSmartCapture = null;

        if( m_pFakeDetector != null )
        {
            m_pFakeDetector.close();
        }
        m_pFakeDetector = null;

        System.gc();

    }


    /**
     * Copies the scalars from pFpImageInfo, then recomputes both sizes and allocates fresh zeroed
     * buffers, so the caller's sizes and buffers are replaced. Returns 3 for null and 0 otherwise;
     * with defaults the image and mask get 500*700 = 350000 bytes and the frame 1400*1000 =
     * 1400000.
     */
    private long setImageInfo(FP_IMAGE_INFO pFpImageInfo)
    {
        long dwErr = 0;
        if( pFpImageInfo == null )
        {
            dwErr = 3;
        }
        else
        {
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





            int i;
            int dwWidth;
            int dwHeight;
            int dwSize;

            /* Inside Image Buffer */
            dwWidth = m_imageInfo.dwImageWidth;
            dwHeight = m_imageInfo.dwImageHeight;
            // Image and mask share this size; ReadImage and captureImage pass imageMask with the
            // image dimensions.
            dwSize = dwWidth * dwHeight;

            m_imageInfo.dwImageSize = dwSize;
            m_imageInfo.imageBuffer = new byte[dwSize];
            for( i = 0; i < dwSize; i++ )
            {
                m_imageInfo.imageBuffer[i] = 0;
            }


            m_imageInfo.imageMask = new byte[dwSize];
            for( i = 0; i < dwSize; i++ )
            {
                m_imageInfo.imageMask[i] = 0;
            }

            /* Outside Frame Buffer (RawData) */
            dwWidth = m_imageInfo.dwFrameWidth;
            dwHeight = m_imageInfo.dwFrameHeight;
            // frameBuffer is sized only here; SetFrameWindow later takes the frame width and
            // height from firmware data without reallocating, so that window must fit within this
            // size.
            dwSize = dwWidth * dwHeight;

            m_imageInfo.dwFrameSize = dwSize;
            m_imageInfo.frameBuffer = new byte[dwSize];
            for( i = 0; i < dwSize; i++ )
            {
                m_imageInfo.frameBuffer[i] = 0;
            }

        }

        return dwErr;
    }

    /**
     * Drops the image and frame buffers so they can be collected; imageMask and the scalars stay.
     */
    private void clearImageInfo()
    {
        if( m_imageInfo != null )
        {
            m_imageInfo.imageBuffer = null;
            m_imageInfo.frameBuffer = null;
        }

        System.gc();
    }


    /**
     * Runs device setup in a fixed order, each later step only while the status is 0: sensor reset
     * and window, gamma registers, device info with the serial, firmware data, native init, frame
     * window from firmware, tables and detectors, the sensor window again, then starting
     * brightness. ReadFirmwareData needs the serial in m_deviceInfo, the tables need firmware
     * data, and initBrightness needs both tables.
     */
    private long initDevice()
    {
        long dwErr;
        dwErr = InitSensorReg();
        dwErr = InitGammaTable();
        if( dwErr == 0 )
        {
            // Fills m_deviceInfo, including deviceSN from EEPROM, which ReadFirmwareData uses
            // next.
            getDeviceInfo( m_deviceInfo );
        }

        if( dwErr == 0 )
        {
            dwErr = ReadFirmwareData();
            if( dwErr == 0 )
                dwErr = jniInitDevice( m_pFwData.GetFwDataInternalBuffer(),
                    m_imageInfo.nYFix,
                    m_imageInfo.dwDPI,
                    m_imageInfo.dwContrast,
                    m_imageInfo.dwBrightness,
                    m_imageInfo.dwExposure,
                    m_imageInfo.dwGain,
                    m_imageInfo.dwFrameX,
                    m_imageInfo.dwFrameY,
                    m_imageInfo.dwFrameSize,
                    m_imageInfo.dwFrameWidth,
                    m_imageInfo.dwFrameHeight,
                    m_imageInfo.dwImageSize,
                    m_imageInfo.dwImageWidth,
                    m_imageInfo.dwImageHeight,
                    m_imageInfo.nBackgroundImageMean,
                    m_imageInfo.nExposureSaturated
            );
            if( dwErr == 0 )
            {
                // Firmware data now replaces the default frame position and size in m_imageInfo;
                // InitDeviceEx writes that position to the sensor further down.
                SetFrameWindow( m_pFwData.GetFwData() );
                SetFeatures( m_pFwData.GetFwData() );

            }
        }
        // create  fake detection and SmartCapture object
        if( dwErr == 0 )
        {
            dwErr = CreateSmartCaptureObj();
        }
        if( dwErr == 0 )
        {
            dwErr = InitDeviceEx();

        }
        if( dwErr == 0 )
        {
            RetrieveConfig();
        }

        if( dwErr == 0 )
        {
            initBrightness();
        }





        return dwErr;
    }

    /**
     * Applies the stored brightness and gain. Levels below DEFAULT_BRIGHTNESS start from the
     * exposure of level 50: brightness 30 uses m_dwBrightnesses[50], brightness 70 uses
     * m_dwBrightnesses[70].
     */
    private long initBrightness()
    {
        long dwErr = 0;

        // Initialize exposure and gain
        int dwGain = m_imageInfo.dwGain;
        int nBrightness = m_imageInfo.dwBrightness;
        long dwInitExposureTime = ( nBrightness < DEFAULT_BRIGHTNESS ) ? m_dwBrightnesses[DEFAULT_BRIGHTNESS] : m_dwBrightnesses[nBrightness];


        setBrightnessEx( nBrightness, false );
        setGainValueEx( dwGain );
        // Runs after setBrightnessEx, so this exposure replaces the one setBrightnessEx wrote to
        // the exposure registers.
        vxdSetExposure( dwInitExposureTime, true );
        vxdSetGainValue(dwGain, true);


        return dwErr;

    }

    /**
     * Builds the firmware data object from the device serial and context and reads it; bChecksumOk
     * is passed but not consulted, and the result is 0 on success, 2 otherwise.
     */
    private long ReadFirmwareData()
    {
        m_pFwData = new Fdu10aFwData(this, m_deviceInfo.deviceSN, getApplicationContext() );
        boolean[] bChecksumOk = new boolean[1];
        boolean bOk = m_pFwData.Read( bChecksumOk );
        return bOk ? 0 : 2;
    }


    /**
     * A firmware gain of at least MIN_GAIN becomes both the current gain and the lower bound; a
     * smaller value keeps 64. The brightness table is built before SetGainTable, which compares
     * its entries, and the fake detector initializes before SmartCapture4Fdu10a wraps it. The
     * smart capture object is created once and kept across later opens.
     */
    private long CreateSmartCaptureObj()
    {


        if(m_pFwData.GetFwData().gain_value >= MIN_GAIN)
        {
            m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;
            m_nMinGain = m_pFwData.GetFwData().gain_value;
        }

        long dwErr = SetBrightnessTable( m_nDeviceModel, m_nCmosType );

        // SetGainTable reports no status, so only the brightness table result decides whether the
        // detector is initialized.
        SetGainTable();



        if( dwErr == 0 )
        {
            dwErr = m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo.deviceSN, false );
        }

        if( dwErr == 0 )
        {
            if( m_pSmartCapture == null )
            {
                m_pSmartCapture = new SmartCapture4Fdu10a(m_pFakeDetector, m_pSc3Details, getApplicationContext());
            }
        }

        return dwErr;
    }

    /**
     * Takes the frame position and size from the firmware window and recomputes dwFrameSize;
     * frameBuffer keeps its size.
     */
    private void SetFrameWindow(Fdu10aFwData.FW_DATA devData)
    {
        m_imageInfo.dwFrameX = devData.window.x;
        m_imageInfo.dwFrameY = devData.window.y;
        m_imageInfo.dwFrameWidth = devData.window.width;
        m_imageInfo.dwFrameHeight = devData.window.height;
        m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
    }



    private void SetFeatures(Fdu10aFwData.FW_DATA devData)
    {


    }

    /**
     * Fills pInfo from m_imageInfo and the device: FWVersion from bcdDevice when the descriptor
     * read returns 0, and deviceSN from EEPROM, so deviceSN must hold at least SN_LEN bytes. The
     * status is 0 on every path, including a null pInfo, and goes into m_ErrorCode.
     */
    @Override
    public long getDeviceInfo( DeviceInfoParam pInfo )
    {
        long dwErr = 0;
        if( pInfo != null )
        {
            pInfo.comPort = USB;
            pInfo.comSpeed = 0;
            pInfo.imageWidth = m_imageInfo.dwImageWidth;
            pInfo.imageHeight = m_imageInfo.dwImageHeight;
            pInfo.contrast = m_imageInfo.dwContrast;
            pInfo.brightness = m_imageInfo.dwBrightness;
            pInfo.gain = m_imageInfo.dwGain;
            pInfo.imageDPI = (int) m_imageInfo.dwDPI;


            USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();

            long dwStatus = getDeviceDescriptor(deviceDescriptor);
            if (dwStatus == 0 )
            {
                pInfo.FWVersion = deviceDescriptor.bcdDevice;
            }

            vxdReadSerialNum( pInfo.deviceSN ); // 15 bytes for deviceSN


            pInfo.deviceID = 0;
        }

        m_ErrorCode = dwErr;
        return dwErr;
    }

    /**
     * Detects a finger from a captured image: with the LED off and auto power on it reads two
     * reshaped images into an image-sized buffer, the second overwriting the first, and passes the
     * buffer to native detection. A found finger turns the LED on and, in acquisition mode, reads
     * one more full frame into m_fullframeBuffer. isFinger[0] gets the result when isFinger isn't
     * null; the status is 0 on every path.
     */
    private long CheckLiveFinger( boolean[] isFinger )
    {
        long dwErr = 0;
        boolean[] fingerPresent = new boolean[1];
        byte pBuf[] = new byte[m_imageInfo.dwImageWidth * m_imageInfo.dwImageHeight];




        vxdSetLedOn( false );
        vxdSetAutoOnPower( true );

        ReadImage( pBuf, false, true );
        ReadImage( pBuf, false, true );
        vxdSetAutoOnPower( false );

        // check if finger present
        IprocUtilDetectFingerWithImage( m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, pBuf, fingerPresent, 0 );

        if(isFinger != null)
            isFinger[0] = fingerPresent[0];


        if( fingerPresent[0] )
        {
            setLedOnEx( true );

            if( vxdGetAcquisitionMode() )
            {
                vxdReadData( m_fullframeBuffer, SRC_WIDTH*SRC_HEIGHT, false );
            }
        }

        return dwErr;

    }

    /**
     * Calls native detection with flag 1 and no image buffer, so nothing is read from the device
     * here; isFinger[0] gets the result when non-null and the status is 0.
     */
    private long CheckLiveFingerEx( boolean[] isFinger )
    {


        SGLog.d(TAG, "Enter CheckLiveFingerEx()");
        long dwErr = 0;
        boolean[] fingerPresent = new boolean[1];

        SGLog.d(TAG, "CheckLiveFingerEx() dwImageWidth="+m_imageInfo.dwImageWidth+" dwImageHeight="+m_imageInfo.dwImageHeight);

        IprocUtilDetectFingerWithImage( m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, null, fingerPresent, 1 );


        if(isFinger != null)
        {
            isFinger[0] = fingerPresent[0];
        }

        return dwErr;

    }

    /**
     * Both exposure helpers end in vxdSetExposure, which selects page 0 and writes the two
     * exposure registers.
     */
    private long setIntegrationTime( long dwIntegrationTime)
    {

        return setIntegrationTimeEx( dwIntegrationTime );
    }

    private long setIntegrationTimeEx( long dwIntegrationTime )
    {
        return vxdSetExposure( dwIntegrationTime );

    }


    /**
     * Builds the 80-entry gain table indexed by brightness level; it must follow
     * SetBrightnessTable because the UAIR branch reads m_dwBrightnesses.
     */
    private void SetGainTable()
    {
             float gainUnit = (float)(m_nMaxGain - m_nMinGain)/MAX_GAIN_TABLE;
             // The UAIR table is built backwards from entry 79 = 64: entries 78 down to 11 add 2
             // to the next entry when their brightness exposure is at least 1760 and copy it
             // otherwise, and entries 0 to 10 copy entry 11. If only levels 70 to 78 reach 1760,
             // entries 79..70 run 64, 66, ..., 82 and every entry below 70 is 82.
             if( vxdIsUAIRWBFConnected() )
             {
                        m_byGains[79] = (byte) DEFAULT_GAIN;
                        for( int i = 78; i >= 0; i-- )
                        {
                            if( i <= 10 )
                            {
                                m_byGains[i] = m_byGains[11]; // overide gain under value 10
                            }
                            else
                            {
                                if( vxdIsUAIRWBFConnected() )
                                {
                                    if( m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_U20AP_GC2145 )
                                    {
                                         // 1760
                                        m_byGains[i] = (byte) (m_byGains[i+1] + 2);
                                    }
                                    else
                                    {
                                        m_byGains[i] = m_byGains[i+1];
                                    }

                                }
                                else
                                {
                                    if( m_dwBrightnesses[i] >= MAX_EXPOSURE_TIME_GC2145 )
                                    { // 3100
                                        m_byGains[i] = (byte) (m_byGains[i+1] + 2);
                                    }
                                    else
                                    {
                                        m_byGains[i] = m_byGains[i+1];
                                    }
                                }

                            }
                        }
             }

             else
             {
                     // Linear table: with the default bounds gainUnit is (208 - 64) / 80 = 1.8, so
                     // entry 0 is 64 + 1.8 = 65.8, truncated to 65, and entry 79 is 64 + 144 = 208
                     // before narrowing to a byte.
                     for( int i = 0, j = 1; i < MAX_GAIN_TABLE; i++, j++ )
                     {
                         m_byGains[i] = (byte) (m_nMinGain + (gainUnit * j));
                     }
             }

    }


    /**
     * Writes the native default exposure to the sensor, then asks native code for the 101-entry
     * brightness range at capture speed 60 with the firmware tuning exposure. On success
     * m_dwBrightnesses takes the table and m_dwBrightnessesEx twice each value, so 900 becomes
     * 1800. A failed range gives 3, a failed register write returns its own status, and in both
     * cases the tables keep their old values.
     */
    private long SetBrightnessTable(int nDeviceModel, int nCmosType )
    {
        long dwCaptureSpeed = 0;
        int[] brightnessTable = new int[MAX_BRIGHTNESS+1];

        long dwExposureTimeToMeasureSpeed = jniBrightnessUtilGetDefaultExposure( nDeviceModel, nCmosType );

        long dwStatus = setIntegrationTimeEx(dwExposureTimeToMeasureSpeed);

        if( dwStatus == 0)
        {


            if( (m_deviceIdInfo.dwFwVersion & 0xF000) == 0x3000 )
            {
                dwCaptureSpeed = 60;
            }
            else
            {
                dwCaptureSpeed = 60;
            }


        }


        if(dwStatus == 0)
        {
            // Firmware tuning exposure, a short widened to int for the native call.
            short tune_exposure = m_pFwData.GetFwData().exposure_time;

            boolean bStatus = jniBrightnessUtilGetBrightnessRange(nDeviceModel, nCmosType, (int)dwCaptureSpeed, tune_exposure, brightnessTable);

            if( bStatus )
            {
                for(int i=0; i<=MAX_BRIGHTNESS; i++ )
                {
                    m_dwBrightnesses[i] = brightnessTable[i];
                    m_dwBrightnessesEx[i] = 2*brightnessTable[i];
                }

            }
            else
            {

                dwStatus = 3;
            }
        }



        return dwStatus;
    }


    /**
     * Rejects a null result array with 3; otherwise runs image-based detection and returns 0
     * whatever it found.
     */
    public long GetStatusOfTouchChip( boolean[] pIsLiveFinger )
    {
        long dwError = 0;

        if( pIsLiveFinger == null )
        {
            return 3;
        }

        CheckLiveFinger( pIsLiveFinger );

        return dwError;

    }

    /**
     * Rejects a null result array with 3; otherwise runs native-only detection and returns 0.
     */
    public long GetStatusOfTouchChipEx( boolean[] pIsLiveFinger )
    {
        long dwError = 0;

        if( pIsLiveFinger == null )
        {
            return 3;
        }
        CheckLiveFingerEx( pIsLiveFinger );

        return dwError;

    }



    /**
     * Turns a requested exposure into a register value. After the gain base lookup, levels at or
     * below HENA_BRIGHTNESS take their exposure from a brightness table capped at 8191, while
     * higher levels keep coarse capped at 1100 on the UAIR path or 1200 otherwise. The capped
     * value goes to the sensor, but m_imageInfo.dwExposure and jniSetExposure get the uncapped
     * coarse: coarse 1500 at level 40 writes 1100 and records 1500. m_curBrightness must be
     * current before the call.
     */
    @Override
    public long setExposureEx(long coarse, long fine)
    {
        long dwStatus = 0;

        // Adjust gain according to exposure and exposure according to gain
        long dwIntegrationTime = coarse;
        if( m_bGainControl )
        {
            int base_brightness[] = new int[1];
            base_brightness[0] = DEFAULT_BRIGHTNESS;
            // On the UAIR path the base is level 50 and nothing is capped here; otherwise coarse
            // is capped at the base exposure and saturation is scaled to the current level.
            long base_exposure_time = GetExposureTimeGainBase( base_brightness );
            if( !vxdIsUAIRWBFConnected() )
            {
                if( dwIntegrationTime > base_exposure_time )
                    dwIntegrationTime = base_exposure_time;
                AdjustGlobalSaturation( m_curBrightness, base_brightness );
            }



        }


        if( dwStatus == 0 )
        {

            int index_of_use_exposure = HENA_BRIGHTNESS;

            if( m_curBrightness <= index_of_use_exposure )
            {

                if( vxdIsUAIRWBFConnected() )
                {
                    dwIntegrationTime = m_dwBrightnesses[m_curBrightness];
                }
                else
                {
                    dwIntegrationTime = m_dwBrightnessesEx[m_curBrightness];
                }
                SetGlobalSaturation( DEFAULT_GLOBAL_SATURATION );
                // 8191 is the largest value the two exposure registers hold: five high bits in
                // 0x03 and eight low bits in 0x04.
                if( dwIntegrationTime > 8191 )
                {
                    dwIntegrationTime = 8191;
                }
            }
            else
            {
                if( vxdIsUAIRWBFConnected() )
                {
                    if( dwIntegrationTime > MAX_EXPOSURE_TIME_UAIR_GC2145 )  // 1100
                    {
                        dwIntegrationTime = MAX_EXPOSURE_TIME_UAIR_GC2145; // 1100;
                    }
                }
                else if( dwIntegrationTime > MAX_EXPOSURE_TIME ) // 1200
                {
                    dwIntegrationTime = MAX_EXPOSURE_TIME;  // 1200;
                }

            }

            dwStatus = setIntegrationTime( dwIntegrationTime );

        }

        if( dwStatus == 0 )
        {
            m_imageInfo.dwExposure = coarse;

            dwStatus = jniSetExposure( coarse, fine );
        }

        return dwStatus;
    }

    /**
     * Finds the gain base level. On the UAIR path it is level 50 with its table exposure.
     * Otherwise it is the first level, scanning up from 0, whose exposure is at most 1200: with
     * entries 2000, 1500, 1100 the base is level 2 with 1100. If no level qualifies the index is
     * -1 and the exposure stays that of level 50.
     */
    private long GetExposureTimeGainBase( int[] base_gain_index )
    {
        int base_gain = DEFAULT_BRIGHTNESS;
        long base_exposure_time = m_dwBrightnesses[base_gain];

        long max_exposure_time = MAX_EXPOSURE_TIME;  // 1200

        if( vxdIsUAIRWBFConnected() )
        {
            base_gain_index[0] = base_gain;
            return base_exposure_time;
        }

        {
            boolean bFound = false;
            int base_index = -1;
            int i = 0;
            while(  !bFound && i <= MAX_BRIGHTNESS  )
            {
                if( max_exposure_time >=  m_dwBrightnesses[i]  )
                {
                    bFound = true;
                    base_index = i;
                    base_exposure_time = m_dwBrightnesses[i];
                }
                i++;
            }
            base_gain_index[0] = base_index;
        }
        return base_exposure_time;
    }

    /**
     * Raises saturation linearly as the level falls below the base, from 64 at the base toward 208
     * at level 0. Base 50 and level 20 give 30 * 144 / 50 = 86, so 64 + 86 = 150; as a byte that
     * is -106, which vxdSetSensorRegister narrows back to the register value 0x96.
     */
    void AdjustGlobalSaturation( int cur_brightness, int[] base_index )
    {

        if( cur_brightness >= base_index[0] )
        {
            SetGlobalSaturation( DEFAULT_GLOBAL_SATURATION );
        }
        else
        {
            int index = base_index[0] - cur_brightness;
            byte global_saturation = DEFAULT_GLOBAL_SATURATION;
            int max_amount_to_add = MAX_GLOBAL_SATURATION - DEFAULT_GLOBAL_SATURATION; // 208-64 = 144
            int amount = (index * max_amount_to_add) / base_index[0];
            global_saturation +=  amount ;

            SetGlobalSaturation( global_saturation );
        }

    }


    /**
     * Reports the IR LED flag stored through writeData index 6; a null array gives 3.
     */
    @Override
    public long getStatusOfIRLed( boolean[] pStatus )
    {
        long dwStatus = 0;

        if( pStatus == null )
        {
            dwStatus =  3;
        }

        if( dwStatus == 0 )
        {
            pStatus[0] = m_bTurnOnIRLed;
        }

        return dwStatus;

    }



    /**
     * Looks up the level's exposure and records the level before setExposureEx, which reads
     * m_curBrightness; with gain control on, the gain comes from m_byGains below level 80 and is
     * DEFAULT_GAIN from 80 up. Only bUserSet stores the level in m_imageInfo.dwBrightness, which
     * captures pass to smart capture. The status is the exposure result; the gain result only
     * reaches m_ErrorCode.
     */
    @Override
    public long setBrightnessEx(int brightness, boolean bUserSet)
    {
        long intg_time = getIntegrationTime(brightness);
        m_curBrightness = brightness;


        long dwErr = setExposureEx(intg_time, -1);


        if( m_bGainControl )
        {
            if( vxdIsUAIRWBFConnected() )
            {
                if(m_curBrightness >= MAX_GAIN_TABLE)
                    setGainValue(DEFAULT_GAIN);
                else
                    setGainValue(m_byGains[m_curBrightness]);
            }
        }

        if( dwErr == 0 )
        {
            dumpFrame();
        }

        if( bUserSet )
        {
            m_imageInfo.dwBrightness = brightness;
        }



        return dwErr;
    }

    /**
     * No range check: a level outside 0..100 throws ArrayIndexOutOfBoundsException.
     */
    private long getIntegrationTime( int iBrightness)
    {
        return m_dwBrightnesses[iBrightness];
    }

    /**
     * Returns 61 for every request and touches no hardware.
     */
    @Override
    protected long setIRLedOnEx(boolean on)
    {
        return 61;
    }



    /**
     * Reads one frame and copies it out reshaped or raw. With bModify the first width*height bytes
     * (350000 by default) go to destImage, which must hold them or arraycopy throws, and the
     * finger mask and area are recomputed on destImage. Without it, at most destImage.length bytes
     * of the raw frame are copied. Returns 3 for a null destImage, 52 if reading fails, else 0;
     * pbInvert[0] receives bModify.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert)
    {

        if( destImage == null )
        {
            return 3;
        }

        // Passing frameBuffer as the destination makes ReadImage's jniDoModify and rotation work
        // inside the same array it read into.
        long dwErr = ReadImage( m_imageInfo.frameBuffer, bDump, bModify );
        if( dwErr != 0 )
        {
            return 52;
        }

        int destWidth;
        int destHeight;

        if( bModify )
        {

            destWidth = m_imageInfo.dwImageWidth;
            destHeight = m_imageInfo.dwImageHeight;



            if( (destWidth * destHeight) >= 0 )
            {
                System.arraycopy( m_imageInfo.frameBuffer, 0, destImage, 0, destWidth * destHeight );
            }




            IprocUtilGetFingerObject( m_imageInfo.dwBrightness, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, destImage, m_imageInfo.imageMask );


            int dwMaskStartX[] = new int[1], dwMaskStartY[]= new int[1], dwMaskEndX[] = new int[1], dwMaskEndY[] = new int[1];
            IprocUtilGetFingerArea( m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, destImage, m_imageInfo.imageMask, dwMaskStartX, dwMaskStartY, dwMaskEndX, dwMaskEndY, m_bUseImageCrop);
            m_imageInfo.dwMaskStartX = dwMaskStartX[0];
            m_imageInfo.dwMaskStartY = dwMaskStartY[0];
            m_imageInfo.dwMaskEndX = dwMaskEndX[0];
            m_imageInfo.dwMaskEndY = dwMaskEndY[0];


        }
        else
        {
            destWidth = m_imageInfo.dwFrameWidth;
            destHeight = m_imageInfo.dwFrameHeight;

            int maxLength = m_imageInfo.dwFrameSize;
            if( destImage.length < m_imageInfo.dwFrameSize )
            {
                maxLength = destImage.length;
            }
            if( (maxLength) >= 0 )
            {
                System.arraycopy( m_imageInfo.frameBuffer, 0, destImage, 0, maxLength );
            }
        }

        if( pDestWidth != null )
        {
            pDestWidth[0] = destWidth;
        }
        if( pDestHeight != null )
        {
            pDestHeight[0] = destHeight;
        }
        if( pbInvert != null )
        {
            pbInvert[0] = bModify;
        }

        return 0;
    }


    /**
     * Same as the full form with bDump false.
     */
    @Override
    public long captureImage(byte[] destImage, boolean bModify, int[] pDestWidth,  int[] pDestHeight, boolean[] pbInvert)
    {
        return captureImage(destImage, bModify, false, pDestWidth, pDestHeight, pbInvert);
    }

    /**
     * Reads one raw frame into buffer and converts it to gray in place. On the UAIR path a whole
     * 1400x1000 frame lands in m_fullframeBuffer and each of dwFrameHeight rows is copied from
     * stride 1400 to stride dwFrameWidth: with width 500, row 2 copies 500 bytes from offset 2800
     * to offset 1000. Frame width and height must not exceed 1400 and 1000. Otherwise the read
     * goes straight into buffer.
     */
    private long ReadImageData( byte[] buffer, long dwSize, boolean bDump )
    {
        long dwErr;

        if( vxdIsUAIRWBFConnected() )
        {

            // m_prevBrightness is updated right after, so the extra frame is read only once per
            // level change.
            if( m_curBrightness != m_prevBrightness )
            {
                // Discard the first frame read after a brightness change
                dwErr = vxdReadData( m_fullframeBuffer, SRC_WIDTH*SRC_HEIGHT, bDump );
                m_prevBrightness = m_curBrightness;
            }

            dwErr = vxdReadData( m_fullframeBuffer, SRC_WIDTH*SRC_HEIGHT, bDump );
            for( int j=0; j<m_imageInfo.dwFrameHeight; j++ )
            {

                if( m_imageInfo.dwFrameWidth >= 0 )
                {
                    System.arraycopy(m_fullframeBuffer, j*SRC_WIDTH+GC2145_START_X , buffer, j*m_imageInfo.dwFrameWidth+GC2145_START_X , m_imageInfo.dwFrameWidth );
                }
            }
        }
        else
        {
            dwErr = vxdReadData( buffer, dwSize, bDump );
        }



        // Gray conversion runs only after a read that returned 0; the variant follows the path
        // taken.
        if( dwErr == 0 )
        {
            if( vxdIsUAIRWBFConnected() )
            {

                Bayer2GrayConvertGreenEx( m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer ); // Convert Bayer raw data to Gray
            }
            else
                Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer ); // Convert Bayer raw data to Gray
        }

        return dwErr;
    }

    @Override
    protected long setLedOnEx( boolean on )
    {

        return vxdSetLedOn( on );
    }


    void  RetrieveConfig()
    {

    }

    /**
     * Clamps the level to at most 9, and to at most 1 on the UAIR path, so a request of 7 stores
     * 1; values below 0 are kept. It returns 0 in every case. The new level applies to the next
     * capture, while the fake detector was initialized with the level current during openDevice.
     */
    public long SetFakeDetectionLevel( int dwData )
    {
        long dwError = 0;

        // Make sure it doesn't go over high security
        if( dwData > 9 )
        {
            dwData = 9;
        }

        boolean isUAIRWBF = vxdIsUAIRWBFConnected();

        if( isUAIRWBF )
        {
            if( dwData > 1 )
            {
                dwData = 1;
            }
        }

        if( dwError == 0 )
        {
            m_nFakeDetectionLevel = dwData;
        }

        return dwError;
    }


    /**
     * Copies the first 4 of 5 bytes from vxdWriteLedData called in read mode; data must hold 4
     * bytes.
     */
    private long GetBackLedValueEEPROM( byte[] data )
    {

        byte[] ledData = new byte[5];
        long dwError = vxdWriteLedData( ledData, false );

        if( dwError == 0 )
        {
            System.arraycopy( ledData, 0, data, 0, 4);
        }

        return dwError;

    }



    /**
     * Opens USB with the stored instance, accepts only product id VALDATOR_UAIR_PID and returns 61
     * for others, records firmware version, vendor and product ids, then runs initDevice. Success
     * turns auto power off; an initDevice failure closes the device again. The final status goes
     * into m_ErrorCode and is returned.
     */
    @Override
    public long openDevice(long deviceID)
    {

        boolean usbInitialized = false;
        long dwErr = vxdOpen( m_deviceIdInfo.nInstance );
        if( dwErr == 0 )
        {
            usbInitialized = true;

            int iProductId= getSGUsbInterface().getDevice().getProductId();
            // Only a device with product id 0x2500 is accepted; any other is closed again and
            // yields error 61.
            if( iProductId != VALDATOR_UAIR_PID )
            {
                // The handle is closed directly here, so the LED switch-off in closeDevice does
                // not run.
                vxdClose();
                m_ErrorCode = 61;
                return 61;
            }
            if( dwErr == 0 )
            {
                m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
            }





            if(dwErr == 0)
            {
                m_deviceIdInfo.dwVid= getSGUsbInterface().getDevice().getVendorId();
                m_deviceIdInfo.dwPid= getSGUsbInterface().getDevice().getProductId();
            }




            dwErr = initDevice();



            if( dwErr == 0 )
            {
                vxdSetAutoOnPower( false );
            }
            else
            {
                if( usbInitialized )
                {

                    closeDevice(  );
                }
            }

        }
        else
        {
            if( usbInitialized )
            {
                closeDevice();
            }

        }

        m_ErrorCode = dwErr;


        return m_ErrorCode;
    }

    /**
     * Returns 2 without touching the handle when there is no USB interface; otherwise turns the
     * LED off and closes the handle, which also resets the instance to -1.
     */
    @Override
    public long closeDevice()
    {
        if( getSGUsbInterface() == null )
        {
            m_ErrorCode =  2;
            return 2;
        }



        if( vxdIsUAIRWBFConnected() )
        {
            setLedOnEx( false );
        }


        long dwErr = vxdClose();

        m_ErrorCode =  dwErr;
        return m_ErrorCode;
    }

    @Override
    public long dumpFrame()
    {
        return vxdDumpFrame();
    }


    /**
     * Single capture with the current smart-capture setting; the status is kept in m_ErrorCode.
     */
    @Override
    public long getImage(byte[] buffer)
    {
        long dwErr = getImage( buffer, m_bUseSmartCapture );
        m_ErrorCode = dwErr;
        return dwErr;
    }


    /**
     * Uses quality 50 through getLiveImageEx and getImageEx; dispWnd arrives in the dispRect
     * argument and hDC is 0.
     */
    public long getLiveImage(byte[] buffer, long timeout, long dispWnd)
    {
        return getLiveImageEx( buffer, timeout, dispWnd, 50 );
    }

    /**
     * Repeats smart-capture attempts until one scores at least quality in
     * IprocUtilCheckImageQuality2 or time milliseconds pass. The clock is checked after each
     * attempt, so even time 0 makes one attempt. A timeout gives 54 even when the last frame was
     * read but scored too low; a success breaks out before the check and returns 0. The LED is
     * switched off at the end in either mode.
     */
    public long getLiveImage(byte[] buffer, long time, long hDC,
                                    long dispRect, long quality, boolean bSmartCapture)
    {
        long dwStatus = 54;


        DeviceInfoParam pInfo = new DeviceInfoParam();
        long start_time = 0;
        long width = 0, height = 0;

        boolean bNotBreak = false;
        boolean bTimeout = false;
        int checkQuality = 0;




        // Quality is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        if( quality > 100 ){
            quality = 100;
        }

        if( quality < 0 ){
            quality = 0;
        }
        getDeviceInfo( pInfo );


        width = pInfo.imageWidth;
        height = pInfo.imageHeight;

        {

            // Without reshaping, quality is measured over the raw frame size instead of the image
            // size.
            if( !m_bModifyImage )
            {
                width = m_imageInfo.dwFrameWidth;
                height = m_imageInfo.dwFrameHeight;
            }
        }



        boolean bUseDCapture = false;

        //Non Auto On, normal case
        m_pSmartCapture.Start( m_nFakeDetectionLevel, bUseDCapture );

        // Outside acquisition mode the LED is lit only for fake detection level 0.
        if( !vxdGetAcquisitionMode() )
        {
            if( m_nFakeDetectionLevel == 0 )
                setLedOn( true );
            else
                setLedOn( false );
        }





        bNotBreak = false;
        start_time = System.currentTimeMillis();

        do
        {

            dwStatus = m_pSmartCapture.GetImage(null, buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure,false, m_bModifyImage, bSmartCapture);

            if( dwStatus == 0 )
            {
                checkQuality = IprocUtilCheckImageQuality2( (int)width, (int)height, buffer );
                m_lstImageQuality = checkQuality;

                if( checkQuality >= (int)quality )
                {
                    dwStatus = 0;
                    break;
                }
            }

            // bNotBreak stays false, so the loop ends on timeout or on the quality break.
            bTimeout = ((System.currentTimeMillis() - start_time) >= time);

        }while( !bTimeout || bNotBreak );

        m_pSmartCapture.End();

        {
            if( bTimeout )
            {
                dwStatus = 54;
            }
        }

        setLedOnEx( false );

        return dwStatus;
    }


    /**
     * Wraps getLiveImage in continuous streaming: acquisition mode starts stream capture, so the
     * LED isn't switched on by the capture, and streaming is stopped afterwards whatever the
     * capture returned.
     */
    public long getLiveImageEx2(byte[] buffer, long time, long hDC,
                                       long dispRect, long quality)
    {

        long dwErr = 2;
        vxdSetAcquisitionMode( true );

        dwErr = getLiveImage( buffer, time, hDC, dispRect, quality, m_bUseSmartCapture );

        vxdSetAcquisitionMode( false );



        m_ErrorCode = dwErr;

        return dwErr;
    }

    /**
     * No flag is handled: a null pData returns 3 without touching m_ErrorCode, any other call
     * stores and returns 3.
     */
    @Override
    public long SetGetData(int flag, byte[] pData)
    {

        if(pData == null )
        {
            return 3;
        }



        switch(flag)
        {

            default:
                long dwError =  3;
                m_ErrorCode =  dwError;
                return dwError;

        }



    }

    /**
     * Dispatches on addr as an unsigned byte and reports only through m_ErrorCode. Index 0 sets
     * the clamped fake detection level, 5 the smart-capture flag and 6 the stored IR LED flag; 2,
     * 3 and 4 give 4; 1, 7, 8 and 20 are accepted with 0; any other index gives 3.
     */
    @Override
    public void writeData(byte addr, byte data )
    {
        long dwError = 0;

        switch( addr & 0xFF )
        {
            case 0:
            {
                dwError = SetFakeDetectionLevel( data );
                break;
            }

            case 1: // DEVICE_IMAGE_START_INDEX2
            {
                break;
            }
            case 2: // DEVICE_IMAGE_LEN
            {
                dwError = 4;
                break;
            }


            case 3: // DEVICE_GPIO_OUTDIR_VALUE
            {
                dwError = 4;
                break;
            }


            case 4: // DEVICE_EXPOSURE_MODE
            {
                dwError = 4;
                break;
            }


            case 5: // DEVICE_SET_SMART_CAPTURE
            {
                m_bUseSmartCapture = (data & 0xFF) != 0;
                break;
            }

            case 6: // DEVICE_GPIO_OUTPUT_VALUE
            {
                boolean bTurnOn = (data & 0xFF) != 0;
                if( dwError == 0 )
                {
                    m_bTurnOnIRLed = bTurnOn;
                }
                break;
            }

            case 7: // DEVICE_EXPOSURE_TIME_GRAB_BASE
            case 8: // DEVICE_BACKGROUND_IMAGE_MEAN
            case 20: // DEVICE_REF_IMAGE_EXPTIME_GAIN
            {
                break;
            }
            default:
                dwError = 3;
                break;
        }

        m_ErrorCode = dwError;


    }

    /**
     * Unknown indexes return 0xFF, which reads as -1 in Java's signed byte; index 1 reports
     * whether captures are reshaped.
     */
    @Override
    public byte readData( byte index )
    {
        byte bRet = (byte) 0xFF;
        switch( index )
        {
            case 0: // DEVICE_FAKE_DETECTION_LEVEL
            {
                bRet = (byte) m_nFakeDetectionLevel;
                break;
            }


            case 1: // DEVICE_IMAGE_START_INDEX2
            {
                bRet = (m_bModifyImage) ? (byte)1 : 0;
                break;
            }

            case 5: // DEVICE_SET_SMART_CAPTURE
            {
                bRet = m_bUseSmartCapture ? (byte)1 : 0;
                break;
            }

            case 6: // DEVICE_GPIO_OUTPUT_VALUE
            {
                bRet = m_bTurnOnIRLed ? (byte)1 : 0 ;
                break;
            }

            default:
                break;
        }

        return bRet;
    }


    @Override
    public long resetDevice( long deviceID )
    {
        return vxdReset();
    }




    @Override
    public long setLedOn(boolean on)
    {
        long dwError = setLedOnEx( on );

        m_ErrorCode = dwError;

        return dwError;
    }

    /**
     * Public form of setExposureEx that also stores the status in m_ErrorCode.
     */
    public long setExposure(long coarse, long fine)
    {

        long dwError = setExposureEx( coarse, fine );

        m_ErrorCode = dwError;

        return m_ErrorCode;
    }

    private long setGainValue( int value )
    {
        long dwError = setGainValueEx( value );

        m_ErrorCode = dwError;

        return dwError;
    }



    @Override
    public long getLiveImageEx(byte[] buffer, long time, long dispWnd,
                                      long quality)
    {
        return getImageEx( buffer, time, dispWnd, quality, m_bUseSmartCapture );
    }


    private long getImageEx(byte[] buffer, long timeout, long dispWnd,
                                   long quality, boolean bSmartCapture )
    {
        return getLiveImage( buffer, timeout, 0, dispWnd, quality, bSmartCapture );
    }


    /**
     * Resets the sensor, then places a 1400x1000 window at sensor position (100, 200): x is 0 +
     * 100 and y is 1000 - (0 + 1000) + 200.
     */
    private long InitSensorReg()
    {
        long dwErr = 0;

        vxdReset();

        int x_cmos = XPOS_ON_CMOS( GC2145_START_X , GC2145_FRAME_WIDTH, IMAGE_X_ON_CMOS_DEFAULT );
        int y_cmos = YPOS_ON_CMOS( GC2145_START_Y , GC2145_FRAME_HEIGHT, IMAGE_Y_ON_CMOS_DEFAULT );

        SetFrameWindowPos( x_cmos, y_cmos, GC2145_FRAME_WIDTH, GC2145_FRAME_HEIGHT );

        return dwErr;
    }

    /*---------------------------------------------------------------------------
       Gamma Table Parameter for GC2145
       Each entry is { register address, value }
    *---------------------------------------------------------------------------*/
    byte GC2145_REG_GAMMA_TABLE[][] =
            {
                    {(byte)0xFE, 0x00},       //Page=0

                    {(byte)0x80, 0x57},       //Y_target (RGB to Y)

                    {(byte)0xFE, 0x02},       //Page=2
                    {0x10, 0x00},
                    {0x11, 0x00},
                    {0x12, 0x00},
                    {0x13, 0x00},
                    {0x14, 0x00},
                    {0x15, 0x00},
                    {0x16, 0x00},
                    {0x17, 0x00},

                    {0x18, 0x00},
                    {0x19, 0x0C},
                    {0x1A, 0x19},
                    {0x1B, 0x26},
                    {0x1C, 0x33},
                    {0x1D, 0x4C},
                    {0x1E, 0x66},
                    {0x1F, 0x7F},

                    {0x20, (byte)0x99},
                    {0x21, (byte)0xB2},
                    {0x22, (byte)0xCC},
                    {0x23, (byte)0xFF},
                    {0x24, (byte)0xFF},
                    {0x25, (byte)0xFF},

                    {(byte)0xFE, 0x00},       //Page=0
            };


    /**
     * The native library must be loaded before the constructor calls jniIsensor_Create; a static
     * initializer runs on first use of the class, ahead of any instance.
     */
    static
    {
        System.loadLibrary("jnisgfdu10a");
    }


    /**
     * Writes each table pair in order, register first and value second; order matters because the
     * page entries switch the register page for the writes that follow them.
     */
    private long InitGammaTable()
    {

        int config_cnt;
        byte data, addr;
        config_cnt = GC2145_REG_GAMMA_TABLE.length;

        for (int i = 0; i < config_cnt; i++)
        {
            data = GC2145_REG_GAMMA_TABLE[i][1];
            addr = GC2145_REG_GAMMA_TABLE[i][0];

            vxdSetSensorRegister(addr, data);
        }

        return 0;
    }

    /**
     * Writes the frame position from firmware data to the sensor; width and height are only logged
     * by SetWindowRegister.
     */
    private long InitDeviceEx()
    {
        long dwErr = 0;

        SetFrameWindowPos((int)m_imageInfo.dwFrameX, (int)m_imageInfo.dwFrameY, m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);

        return dwErr;
    }

    private long doModify( byte[] srcImage, byte[] destImage )
    {
        return jniDoModify( srcImage, destImage );
    }


    /**
     * Reads and gray-converts a frame into frameBuffer, mirrors it left to right, then fills
     * buffer if given. With bModify, jniDoModify produces an image imageHeight wide and imageWidth
     * tall, and the in-place left rotation turns it into imageWidth by imageHeight, 700x500 into
     * 500x700 by default; the finger mask and its bounds are then stored in m_imageInfo. Without
     * bModify, dwFrameSize raw bytes are copied, so buffer must hold them.
     */
    private long ReadImage( byte[] buffer, boolean bDump, boolean bModify )
    {
        SGLog.d(TAG, "ReadImage() bDump="+bDump+"bModify="+bModify);
        long dwError=0;


        if( dwError == 0 )
        {
            dwError = ReadImageData( m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDump );
        }
        if( dwError == 0 )
        {


        /* Flip Image */
            IprocUtilSwitchLeftRight( m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer );

            if( buffer != null )
            {

                if( bModify)
                {
                    jniDoModify( m_imageInfo.frameBuffer, buffer);
                    IprocUtilRotateLeft90( buffer, m_imageInfo.dwImageHeight, m_imageInfo.dwImageWidth, buffer);
                    IprocUtilGetFingerObject( m_imageInfo.dwBrightness, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, buffer, m_imageInfo.imageMask );
                    SGLog.d(TAG, "ReadImage() bDump="+bDump+"bModify="+bModify);
                    int dwMaskStartX[] = new int[1], dwMaskStartY[]= new int[1], dwMaskEndX[] = new int[1], dwMaskEndY[] = new int[1];
                    IprocUtilGetFingerArea( m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, buffer, m_imageInfo.imageMask, dwMaskStartX, dwMaskStartY, dwMaskEndX, dwMaskEndY, m_bUseImageCrop );
                    m_imageInfo.dwMaskStartX = dwMaskStartX[0];
                    m_imageInfo.dwMaskStartY = dwMaskStartY[0];
                    m_imageInfo.dwMaskEndX = dwMaskEndX[0];
                    m_imageInfo.dwMaskEndY = dwMaskEndY[0];
                }
                else
                {
                    if( m_imageInfo.dwFrameSize >= 0 )
                    {
                        System.arraycopy( m_imageInfo.frameBuffer, 0, buffer, 0, m_imageInfo.dwFrameSize );
                    }
                }
            }
        }
        return dwError;
    }

    /**
     * One smart-capture attempt with the live-finger engine: the LED is lit for fake level 0
     * outside acquisition mode, the quality of a successful image goes to m_lstImageQuality (0 on
     * failure), and the LED is switched off only outside acquisition mode. m_pSmartCapture must
     * exist, so openDevice must have succeeded.
     */
    public long getImage(byte[] buffer, boolean bSmartCapture)
    {
        m_pSmartCapture.Start( m_nFakeDetectionLevel, false );


        if( !vxdGetAcquisitionMode() )
        {
            if( m_nFakeDetectionLevel == 0 )
                setLedOn( true );
            else
                setLedOn( false );
        }



        long dwError = m_pSmartCapture.GetImage( m_nlfdEngine, buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bSmartCapture);



        m_pSmartCapture.End();

        if (dwError == 0)
            m_lstImageQuality = IprocUtilCheckImageQuality2( m_imageInfo.dwImageWidth,  m_imageInfo.dwImageHeight, buffer);
        else
            m_lstImageQuality = 0;

        if( !vxdGetAcquisitionMode() )
        {
            setLedOnEx( false );
        }


        return dwError;
    }

    /**
     * Programs the window position, then calls vxdDumpFrame, which returns 0.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height)
    {

        SetWindowRegister(x, y, width, height);

        vxdDumpFrame();
    }

    /**
     * On the UAIR path selects page 0 and writes y then x as high and low bytes; x 100 and y 200
     * give 0x09 = 0, 0x0a = 200, 0x0b = 0 and 0x0c = 100. Width and height are only logged.
     */
    void SetWindowRegister(int x, int y, int width, int height)
    {

        SGLog.d(TAG, "SetWindowRegister() x="+x+",y="+y+",width="+width+",height="+height);
        if( vxdIsUAIRWBFConnected() )
        {


            vxdSetSensorRegister(0xfe, 0);
            vxdSetSensorRegister(0x09, (byte) (y>>8));
            vxdSetSensorRegister(0x0a, (byte) (y&0xff));
            vxdSetSensorRegister(0x0b, (byte) (x>>8));
            vxdSetSensorRegister(0x0c, (byte) (x&0xff));

        }

    }


    /**
     * Records the gain in m_imageInfo.dwGain only when vxdSetGainValue returns 0, so getDeviceInfo
     * reports the last accepted gain.
     */
    private long setGainValueEx( int gain )
    {

        long dwError = vxdSetGainValue( gain );

        if( dwError == 0 )
        {
            m_imageInfo.dwGain = gain;
        }

        return dwError;
    }


    private long SetGlobalSaturation( byte value )
    {
        return vxdSetGlobalSaturation( value );
    }

    /**
     * Maps any nonzero detection status to 2; unlike GetStatusOfTouchChip it doesn't reject a null
     * array, which CheckLiveFinger tolerates.
     */
    @Override
    public long getStatusOfTouchChip(boolean[] pIsLiveFinger)
    {
        long dwError = 0;

        long dwVxdError = CheckLiveFinger( pIsLiveFinger );


        if( dwVxdError != 0 )
        {
            dwError = 2;
        }

        return dwError;


    }



    @Override
    public long getStatusOfTouchChipEx(boolean[] pIsLiveFinger)
    {
        long dwError = 0;

        long dwVxdError = CheckLiveFingerEx( pIsLiveFinger );


        if( dwVxdError != 0 )
        {
            dwError = 2;
        }

        return dwError;
    }



    /**
     * Writes one byte to a sensor register; data is narrowed to its low byte, so 150 and -106
     * write the same value. Failure gives 51 and success 0, both stored in m_ErrorCode.
     */
    private long vxdSetSensorRegister(int addr, int data)
    {
        byte[] dataBuf = new byte[1];
        dataBuf[0] = (byte) data;

        if (!m_au3826.SetSensorRegister( (short)addr,  (short)(1) ,  dataBuf)) {
            m_ErrorCode = 51;
            return m_ErrorCode;
        }

        m_ErrorCode = 0;
        return m_ErrorCode;
    }


    private long vxdWriteIntgTime(byte[] intgTime, int length, boolean isWrite )
    {

        m_ErrorCode = 0;
        return m_ErrorCode;
    }



    private void DumpFile( String fileName, byte[] buffer)
    {

    }



    /**
     * Reads one frame into buffer with ReadFrame, which receives only the buffer; null gives 3 and
     * a failed read 53.
     */
    private long vxdReadData( byte[] buffer, long size, boolean bDump )
    {
        if( buffer == null )
        {
            return 3;
        }


        if( !m_bIsAcquisitionMode )
        {

            if( !m_au3826.ReadFrame( buffer )   ) {
                return 53;
            }

        }
        else
        {

            if( !m_au3826.ReadFrame( buffer )   ) {
                return 53;
            }
        }

        return 0;
    }



    private long vxdSetGainValue(int dwGainValue, boolean bDirectAccess)
    {

        return 0;
    }


    private long vxdSetGainValue(int dwGainValue)
    {

        return 0;
    }

    private long vxdSetExposure(long dwExposureLine )
    {
        return vxdSetExposure( dwExposureLine, true );
    }

    /**
     * Selects page 0, then writes bits 8..12 of the exposure to register 0x03 and bits 0..7 to
     * 0x04, stopping at the first failed write. Shift binds tighter than &, so 0x1F masks the
     * shifted value: 1100 = 0x44C writes 0x04 and 0x4C.
     */
    private long vxdSetExposure(long dwExposureLine, boolean bDirectAccess)
    {

        int exp = (int)dwExposureLine;

        long dwStatus = vxdSetSensorRegister( 0xFE, 0x00 );

        if( dwStatus != 0 )
        {
            return dwStatus;
        }

        dwStatus = vxdSetSensorRegister( 0x03, 0x1F & exp>>8 );
        if( dwStatus != 0 )
        {
            return dwStatus;
        }
        dwStatus = vxdSetSensorRegister( 0x04, 0xFF & exp );


        return dwStatus;

    }
    /**
     * Switches the LED through the handle when one exists; returns 0 even with no handle.
     */
    private long vxdSetLedOn( boolean on )
    {
        if (m_au3826 != null)
        {
            if( on ) {
                m_au3826.LedOn();
            }
            else {
                m_au3826.LedOff();
            }
        }

        return 0;
    }






    public long vxdDumpFrame()
    {


        return 0;
    }

    @Override
    protected long vxdSetIrLedOn(boolean on)
    {

        return 0;
    }

    /**
     * Selects page 2, then writes value to register 0xD0, stopping at the first failed write.
     */
    private long vxdSetGlobalSaturation( byte value )
    {
        long dwError = 0;

        byte regs[][] =
                {
                        {(byte)0xFE, 0x02}, // Page 2
                        {(byte)0xD0, value},
                };

        int numRegs = regs.length;



        for( int i=0; i<numRegs; i++ )
        {
            dwError = vxdSetSensorRegister(regs[i][0], regs[i][1] );
            if( dwError != 0 )
                break;
        }


        return dwError;



    }

    @Override
    public long WriteFWData( byte[] fwData, int length, boolean isWrite )
    {
        return vxdWriteFWData( 0, fwData, length, isWrite );
    }

    @Override
    public long WriteFWData( int baseOffset, byte[] fwData, int length, boolean isWrite ) {
        return vxdWriteFWData(baseOffset, fwData, length, isWrite);
    }

    /**
     * Reads or writes length bytes of firmware data in EEPROM at MAP_ADDR_FIRMWARE_DATA plus
     * baseOffset: offset 16 addresses 0x251E + 16 = 0x252E. Address and length are narrowed to
     * short, and a failure stores and returns 51.
     */
    public long vxdWriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite)
    {
        int offset = 0;

        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() iswrite="+isWrite);
        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() length="+length);
        SGLog.d("Fdu10aISensor", "Enter vxdWriteFWData() address="+( offset+baseOffset+MAP_ADDR_FIRMWARE_DATA ) );
        boolean success;
        if (isWrite) {
            success  = m_au3826.EEPROMWrite((short) (offset+baseOffset+MAP_ADDR_FIRMWARE_DATA), (short) length,  fwData);
        } else {
            success = m_au3826.EEPROMRead((short) (offset+baseOffset+MAP_ADDR_FIRMWARE_DATA), (short) length,  fwData);
        }

        if ( !success )
        {
            m_ErrorCode = 51;
            return m_ErrorCode;
        }

        m_ErrorCode = 0;
        return m_ErrorCode;

    }

    public long vxdWriteLedData(byte[] data, boolean isWrite)
    {
        return 0;
    }

    /**
     * Returns true; callers branch on it to pick the UAIR register and exposure handling.
     */
    private boolean vxdIsUAIRWBFConnected()
    {
        return true;
    }

    /**
     * Sends 1 or 0 to SetAutoPower; a refusal gives 2.
     */
    private long vxdSetAutoOnPower( boolean on )
    {
        byte SetValue;
        if (on == true)
            SetValue = 1;
        else
            SetValue = 0;
        if(!m_au3826.SetAutoPower(SetValue))
        {
            return 2;
        }

        return 0;
    }



    /**
     * Asks the handle for a sensor reset; a refusal gives 2.
     */
    private long vxdReset( )
    {
        if( !m_au3826.SetSensorResetInit() )
            return 2;



        return 0;

    }

    @Override
    public  boolean GetAcquisitionMode()
    {
        return vxdGetAcquisitionMode();
    }


    private boolean vxdGetAcquisitionMode()
    {

        return m_bIsAcquisitionMode;
    }

    /**
     * Starting enters continuous stream capture and stopping ends it; the flag follows the request
     * and the result is 0 either way.
     */
    private long vxdSetAcquisitionMode( boolean bIsStart )
    {
        if( bIsStart )
        {
            vxdStartSendingImg( false, true );

            m_bIsAcquisitionMode = true;
        }
        else
        {
            vxdStopSendingImg();

            m_bIsAcquisitionMode = false;
        }


        return 0;
    }

    /**
     * Only continuous mode issues a command, and a refusal gives 51; non-continuous requests
     * return 0.
     */
    private long vxdStartSendingImg( boolean bDump, boolean bContinuous )
    {


        if ( bContinuous )
        {

            if(  !m_au3826.CaptureStartStreamMode() )
                return 51;


        }


        return 0;
    }

    private long vxdStopSendingImg()
    {


        if(  !m_au3826.CaptureStop() )
            return 51;


        return 0;
    }


    private long vxdOpen( long usInstance )
    {


        return vxdOpenUSB( usInstance );
    }


    private long vxdClose()
    {

        return vxdCloseUSB();
    }



    /**
     * Builds the device handle on the current USB device and application context and opens it; any
     * exception is logged and yields 2.
     */
    private long vxdOpenUSB( long usInstance )
    {

        long dwError = 2;
        try{
            log = new SGLog();
            UsbDevice udev = getSGUsbInterface().getDevice();
            Context ctx = getApplicationContext();
            m_au3826 = new ValdaTorDevice(udev, ctx, log);
            m_au3826.openCamera(false);
            dwError = 0;
        }catch(Exception e)
        {
            SGLog.e(TAG, e.toString());
        }
        return dwError;

    }

    /**
     * Closes the handle only when it exists and is open, resets the instance to -1 and returns 0.
     */
    private long vxdCloseUSB()
    {
        if ( m_au3826 != null  )
        {
            if(m_au3826.isOpened()) {
                m_au3826.closeUSB();
            }
        }
        m_deviceIdInfo.nInstance = -1;
        return 0;
    }


    /**
     * Reads the serial number from EEPROM; serialNum must hold at least SN_LEN bytes.
     */
    @Override
    protected long vxdReadSerialNum( byte[] serialNum )
    {
        return vxdWriteSerialNum(serialNum, false );
    }


    /**
     * The EEPROM block holds serial bytes in every other slot: writing places byte i at offset 2i
     * with zeros between, and reading collects offsets 0, 2, ..., 28 into serialNum[0..14]. A
     * failed read or write returns 51.
     */
    private long vxdWriteSerialNum( byte[] serialNum, boolean isWrite )
    {
        byte[] sn_buf = new byte[ MAP_LEN_SERIALNUMBER ];

        boolean success;
        if (isWrite) {
            for( int i=0; i<SN_LEN; i++ ) // Careful make sure serialNum buffer is sized to 15
                sn_buf[i*2] = serialNum[i];
            success  = m_au3826.EEPROMWrite((short) MAP_ADDR_SERIALNUMBER, (short) (MAP_LEN_SERIALNUMBER),  sn_buf);
        } else {
            success = m_au3826.EEPROMRead((short) MAP_ADDR_SERIALNUMBER, (short) (MAP_LEN_SERIALNUMBER),  sn_buf);
            for( int i=0; i<SN_LEN; i++ ) // Careful make sure serialNum buffer is sized to 15
                serialNum[i] = sn_buf[i*2];
        }

        if (!success)
        {
            return 51;
        }
        return 0;
    }
}
