/*
 * Drives a USB finger-image sensor: it opens the device, programs the sensor's registers, loads
 * per-unit firmware data and captures frames that native code turns into grey images. openDevice
 * checks the product id and runs initDevice, which writes a register table, reads firmware data,
 * hands the image settings to native code, builds a brightness-to-exposure table with the
 * fake-detection and smart-capture objects, and then sets the frame window, exposure and gain. A
 * capture goes from bulk USB reads in vxdReadData into a full-frame buffer, is cropped to the
 * firmware window, converted from Bayer data to grey and flipped, and is then modified or copied
 * and rotated. Exposure, gain and saturation are single-byte sensor register writes, and many
 * methods also store their status in m_ErrorCode. close relies on closeDevice still having the USB
 * interface before the members are released.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.alcorlink.alcamsdk.ValdaTorDevice;

/**
 * Sensor driver built on ISensor. Its state lives in m_imageInfo and in the fields at the end of
 * the class. Hardware access goes through control and bulk transfers on getSGUsbInterface and
 * through register, EEPROM and LED calls on m_au3826.
 */
public class Fdu09aISensor extends ISensor {
   private static final String TAG = Fdu09aISensor.class.getName();

   private static final int MAX_DEVS = 10;
   private static final int NUM_INTGTIME = 20;
   /**
    * Brightness runs from 0 to MAX_BRIGHTNESS, so each brightness table holds MAX_BRIGHTNESS + 1 =
    * 101 entries.
    */
   private static final int MAX_BRIGHTNESS = 100;
   private static final int DEFAULT_BRIGHTNESS = 50;
   private static final int DEFAULT_CONTRAST = 0;
   private static final int MAX_GAIN_8 = 70;
   /**
    * Lower gain bound. SetGainTable spreads MAX_GAIN_TABLE steps from m_nMinGain, which starts
    * here, up to m_nMaxGain.
    */
   private static final int MIN_GAIN = 64;
   private static final int MAX_GAIN = 208;
   private static final int DEFAULT_GAIN = MIN_GAIN;
   private static final int MAX_GAIN_TABLE = 80;
   /**
    * Default value of the saturation register. AdjustGlobalSaturation raises it toward
    * MAX_GLOBAL_SATURATION as the brightness falls below the base index.
    */
   private final static byte DEFAULT_GLOBAL_SATURATION = 64;
   private final static int MAX_GLOBAL_SATURATION = 208;
   /**
    * Upper limit for the exposure written to the sensor. setExposureEx clamps to it, and
    * GetExposureTimeGainBase searches the table for entries at or below it.
    */
   private final static int MAX_EXPOSURE_TIME = 1200;
   /**
    * Default size of the processed image: 400 x 500 = 200,000 bytes per image buffer.
    */
   public static final int FAP30_IMAGE_WIDTH = 400;
   public static final int FAP30_IMAGE_HEIGHT = 500;
   private final static int BACKGROUND_IMAGE_WIDTH = 200;
   private final static int BACKGROUND_IMAGE_HEIGHT = 125;
   private final static int FAP30_BACKGROUND_IMAGE_WIDTH = 200;
   private final static int FAP30_BACKGROUND_IMAGE_HEIGHT = 125;
   private static final int WIDTH_IMAGE_TUNING = 1600;  // maximum resolution for tuning
   private static final int HEIGHT_IMAGE_TUNING = 1200; // maximum resolution for tuning
   private static final int MAX_GET_IMAGE_EX_WIDTH = 1600;  // maximum resolution for getImageEx
   private static final int MAX_GET_IMAGE_EX_HEIGHT = 1200; // maximum resolution for getImageEx

   /**
    * Product ids compared in openDevice, where only PID_U30_A proceeds, and in InitSensorReg,
    * where they pick the register table.
    */
   private static final int PID_U30 = 0x2400;
   private static final int PID_U30_A = 0x2410;

   private final static int IMAGE_X_ON_CMOS_DEFAULT = 0;
   private final static int IMAGE_Y_ON_CMOS_DEFAULT = 0;
   /**
    * The default frame window covers the whole 1600 x 1200 frame.
    */
   private final static int IMAGE_WIDTH_ON_CMOS_DEFAULT = WIDTH_IMAGE_TUNING;
   private final static int IMAGE_HEIGHT_ON_CMOS_DEFAULT = HEIGHT_IMAGE_TUNING;

   private final static int GC2145_IMAGE_WIDTH = FAP30_IMAGE_WIDTH;
   private final static int GC2145_IMAGE_HEIGHT = FAP30_IMAGE_HEIGHT;
   private final static int MAX_IMAGE_WIDTH = WIDTH_IMAGE_TUNING;
   private final static int MAX_IMAGE_HEIGHT = HEIGHT_IMAGE_TUNING;

   private final static int GC2145_START_X = 0;
   private final static int GC2145_START_Y = 0;
   private final static int GC2145_FRAME_WIDTH = WIDTH_IMAGE_TUNING;
   private final static int GC2145_FRAME_HEIGHT = HEIGHT_IMAGE_TUNING;
   private final static int GC2145_ARRAY_SIZE = 10240;
   private final static int I2C_ADDRMODE_WORD =              1;
   private final static int I2C_ADDRMODE_BYTE =           0;
   private final static int I2C_DEVID_SENSOR = 0x37;
   private final static int SEEPROM_ADDR_FIRMWARE_DATA =    0x2000;
   /* Start of user space */
   private final static int MAP_ADDR_USER_SPACE = 0x212E;
   /**
    * LED data sits 0x212E - 0x211E = 16 bytes below the start of user space.
    */
   private final static int MAP_ADDR_LED_DATA = 0x211E;
   /**
    * 0x212E - 46 = 0x2100. A 30-byte serial number starting there ends at 0x211D, just before the
    * LED data at 0x211E.
    */
   private final static int MAP_ADDR_SERIALNUMBER = MAP_ADDR_USER_SPACE - 46;
   private final static int MAP_LEN_SERIALNUMBER = 30;
   private final static int MAP_LEN_LED_VALUES = 4;

   private final static int GC2145_I2C_DEVID_SENSOR = 0x37;
   private final static int GA_HDS_H =		0x41;
   private final static int GA_HDS_L =		0x42;
   private final static int GA_HDW_H =		0x43;
   private final static int GA_HDW_L =		0x44;
   private final static int GA_VDS_H =		0x45;
   private final static int GA_VDS_L =		0x46;
   private final static int GA_VDH_H =		0x47;
   private final static int GA_VDH_L =		0x48;
   /**
    * Row stride of m_fullframeBuffer, used by the crop in ReadImageData.
    */
   private final static int SRC_WIDTH = 1600;
   private final static int SRC_HEIGHT = 1200;
   private final static int FAP20_ARRAY_SIZE = 10240;

   private final static int GC2145_MAX_IMAGE_WIDTH =	1600;
   private final static int GC2145_MAX_IMAGE_HEIGHT =	1200;
   private final static int GC2145_PCLK_24MHZ       = 0;
   private final static int GC2145_PCLK_48MHZ       = 1;
   private final static int GC2145_PCLK_60MHZ       = 2;
   private final static int GC2145_PCLK_66MHZ       = 3;
   private final static int GC2145_PCLK = GC2145_PCLK_60MHZ;

   /**
    * Column on the sensor: the window column plus win_base_x. Columns are not flipped the way
    * YPOS_ON_CMOS flips rows.
    */
   private int XPOS_ON_CMOS(int x, int width, int win_base_x) {
		return x + win_base_x;
   }
   // The CMOS rows are counted from the bottom of the full frame.
   private int YPOS_ON_CMOS(int y, int height, int win_base_y) {
		// Example: with MAX_IMAGE_HEIGHT 1200, y 100, height 500 and base 0, this gives 1200 - 600
		// = 600. The defaults y 0 and height 1200 give 0.
		return (MAX_IMAGE_HEIGHT - (y + height)) + win_base_y;
   }

   private static int SET_MODIFY_IMG =1;

   /**
    * Identity of the opened unit. openDevice fills the vid, the pid and the firmware version, and
    * initMembers starts nInstance at -1.
    */
   private class DEVICE_ID_INFO {
      long dwVid;
      long dwPid;
      long dwFwVersion;
      int nInstance;
      /**
       * SN_LEN + 1 = 16 bytes: room for a 15-byte serial number and one more byte.
       */
      byte[] szSerialNum = new byte[SN_LEN + 1];
   };

   private class I2C_PARAMS {
      int nDeviceId;
   };

   private class TRANSFER_PARAMS {
      int dwTransferSize;
   };

   /**
    * Settings and buffers for capture. The frame is the window read from the sensor and the image
    * is the processed output. setImageInfo derives both sizes as width x height.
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
   };

   private final static int SN_LEN =  15;

   /**
    * Created empty in initMembers, filled by setImageInfo, and set to null by releaseMembers.
    */
   private FP_IMAGE_INFO m_imageInfo;
   DeviceInfoParam m_deviceInfo;
   /**
    * Status returned by jniIsensor_Create during construction.
    */
   public long jniLoadStatus;

   static {
      // Loads the native library when the class is initialised, before any native method here can
      // run. A missing library throws UnsatisfiedLinkError.
      System.loadLibrary("jnisgfdu09a");
   }

   /**
    * The context is stored first, so later getApplicationContext calls in ReadFirmwareData,
    * CreateSmartCaptureObj and openDevice find it.
    */
   public Fdu09aISensor(Context context) {
      setApplicationContext(context);
      Fdu09aISensorConstructor();
   }

   /**
    * Order matters here. Native state is created first, then initMembers builds m_imageInfo, and
    * only after that can setImageInfo copy into it. The model, CMOS type, I2C id and transfer size
    * come after initMembers because it resets them: the CMOS type to unknown and a fresh
    * TRANSFER_PARAMS.
    */
   public void Fdu09aISensorConstructor() {
      jniLoadStatus = Open();
      FP_IMAGE_INFO imageInfo;
      initMembers();
      m_nDeviceModel =             SG_DEV_FDU09A;
      m_nCmosType =                VXD_SENSOR_CHIP_TYPE_GC2145;
      m_i2cParams =                new I2C_PARAMS();
      m_i2cParams.nDeviceId =      I2C_DEVID_SENSOR;         
      m_transferParams =           new TRANSFER_PARAMS();
      // 10240 bytes is the chunk size vxdReadStream requests on each bulk read.
      m_transferParams.dwTransferSize =    GC2145_ARRAY_SIZE;			
      imageInfo =            				   new FP_IMAGE_INFO();
      imageInfo.dwBrightness =     				DEFAULT_BRIGHTNESS;	
      imageInfo.dwContrast =       				DEFAULT_CONTRAST;	
      imageInfo.dwGain =           				DEFAULT_GAIN;		
      imageInfo.dwDPI =            				500;
      imageInfo.frameBuffer =      				null;
      imageInfo.imageBuffer =      				null;
      // The frame starts as the full sensor area. SetFrameWindow later replaces it with the window
      // from the firmware data.
      imageInfo.dwFrameWidth =     				IMAGE_WIDTH_ON_CMOS_DEFAULT;
      imageInfo.dwFrameHeight =       			IMAGE_HEIGHT_ON_CMOS_DEFAULT;
      imageInfo.dwImageWidth =     				FAP30_IMAGE_WIDTH;
      imageInfo.dwImageHeight =    				FAP30_IMAGE_HEIGHT;
      // setImageInfo allocates zeroed buffers here: 200,000 bytes for the image and for the
      // background, and 1,920,000 bytes for the frame.
      setImageInfo(imageInfo);

      m_UseSensor_LED = true;
      m_bNexIdEnabled = false;
      m_bLiveFingerLogEnable = false;
   }

   /**
    * Creates the native state. The constructor keeps the returned status in jniLoadStatus.
    */
   public long Open(){
      return jniIsensor_Create();
   }

   /**
    * Tears down in dependency order. The device is closed while the USB interface and the LED are
    * still reachable, then buffers and helper objects are dropped. Last, the native state is
    * terminated and its status is returned.
    */
   public long close() {
      closeDevice();
      clearImageInfo();
      releaseMembers();
      m_i2cParams = null;
      m_transferParams = null;
      return jniIsensor_Terminate();
   }

   protected void finalize() throws Throwable
   {
       super.finalize();
   }
// Jni native methods
   private native long jniIsensor_Create();
   private native long jniIsensor_Terminate();
   private native long jniDoModify(byte[] srcImage,byte[] destImage);
   /**
    * Passes the firmware buffer, then each non-buffer field of FP_IMAGE_INFO in the order that
    * class declares them.
    */
   private native long jniInitDevice(byte[]fwData, 
											                  int		 nYFix,
                                        long		 dwDPI,                  
															      int	 dwContrast,             
															      int    dwBrightness,
                                        long		 dwExposure,             
                                        int		 dwGain,                 
                                        long		 dwFrameX,               
                                        long		 dwFrameY,               
                                        int		 dwFrameSize,            
                                        int    dwFrameWidth,           
															      int    dwFrameHeight,          
															      int    dwImageSize,            
                                        int    dwImageWidth,           
															      int    dwImageHeight,
                                        int    nBackgroundImageMean,   
															      int    nExposureSaturated);
   private native long jniBrightnessUtilGetDefaultExposure(int	nDeviceModel, int nCmosType);
   private native long jniBrightnessUtilGetBrightnessTableExposure(int	nBrightness);
   /**
    * Callers pass an array of MAX_BRIGHTNESS + 1 entries and use its contents only when this
    * returns true.
    */
   private native boolean jniBrightnessUtilGetBrightnessTable(int	nDeviceModel,
                                                              int	nCmosType,
                                                              int	nFramePeriod,
                                                              int	nExposureTime,
                                                              int	nGain,
                                                              int[] brightnesses);
   private native void BlcPixelCompensation(byte[] image, int width, int height, long offset); 
   private native void IprocUtilUnsharpMask(int width, int height, byte[] image); 
   private native int IprocUtilCheckImageQuality2(int width, int height, byte[] image); 
   private native void IprocUtilRotateRight180(byte[] srcImage, int width, int height, byte[] destImage); 
   private native void Bayer2GrayConvertGreen(int width, int height, byte[] buffer); 
   private native void Bayer2GrayConvertGreenEx(int width, int height, byte[] buffer); 
   private native int IprocUtilUpsideDown(int width, int height, byte[] image); 
   /**
    * Called by setExposureEx after the clamped value has gone to the sensor. It receives the
    * caller's unclamped exposure and flags.
    */
   private native long jniSetExposure (long dwExpTime, long dwExpIntvl);

   /**
    * Resets members to their starting state. The constructor calls this before setImageInfo, which
    * writes into the m_imageInfo created here.
    */
   private void initMembers() {
      m_deviceIdInfo = new DEVICE_ID_INFO();
      m_deviceIdInfo.nInstance = -1;
      m_imageInfo = new FP_IMAGE_INFO();
      m_deviceInfo = new DeviceInfoParam();
      m_byBackLedValues = new byte[MAP_LEN_LED_VALUES];
      for (int i = 0; i < MAP_LEN_LED_VALUES; ++i) m_byBackLedValues[i] = 0;
      m_dwBrightnesses = new int[MAX_BRIGHTNESS + 1];
      for (int i = 0; i <= MAX_BRIGHTNESS; ++i) m_dwBrightnesses[i] = 0;
      m_dwBrightnessesEx = new int[MAX_BRIGHTNESS + 1];
      for (int i = 0; i <= MAX_BRIGHTNESS; ++i) m_dwBrightnessesEx[i] = 0;
      m_byGains = new byte[MAX_GAIN_TABLE];
      m_bModifyImage = true;
      m_bBlendImage = true ;
      m_bIsFinger = false ;
      m_fullframeBuffer = null;
      // One byte more than 1600 x 1200. ReadImageData and getTimeOfCapture read whole frames into
      // it. vxdReadData rounds 1,920,000 up to a multiple of 512, which it already is.
      m_fullframeBuffer = new byte[WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING + 1];
      m_nDeviceModel =  SG_DEV_FDU09A;
      m_nCmosType =  VXD_SENSOR_CHIP_TYPE_UNKNOWN;
      m_dwSpeedOfCapture =  0;
      // The fake detector exists from here on. CreateSmartCaptureObj initialises it and
      // releaseMembers closes it.
      m_pFakeDetector = new FakeDetectFdu09a();
      m_pSmartCapture3 = null;
      m_nFakeDetectionLevel =  FAKE_DETECTION_LEVEL_DEFAULT;
      m_bTurnOnIRLed = false;
      m_bUseSmartCapture =  true;
      m_ErrorCode =  0;
      m_pFwData =  null;
      m_bGainControl = false;
      m_nMinGain = MIN_GAIN;
      m_nMaxGain = MAX_GAIN;
      m_bSharpness = false;
      m_pSc3Details = null;
      m_bSpoofReject = false;
      m_curBrightness = 0;
      m_transferParams = new TRANSFER_PARAMS();
   }

   /**
    * Helper objects are closed before their references are dropped. After this, fields used by
    * capture and brightness code are null until initMembers runs again.
    */
   private void releaseMembers() {
      m_deviceIdInfo = null;
      m_imageInfo = null;
      m_deviceInfo = null;
      m_byBackLedValues = null;
      m_dwBrightnesses = null;
      m_byGains = null;
      if(m_pSmartCapture3 != null) m_pSmartCapture3.close();
      m_pSmartCapture3 =  null;
      if(m_pFakeDetector != null) m_pFakeDetector.close();
      m_pFakeDetector =  null;
      m_transferParams = null;
      System.gc();
   }

   /**
    * Copies the caller's settings into m_imageInfo field by field, then replaces the caller's
    * sizes with computed ones: image size = image width x height and frame size = frame width x
    * height, each with a new zeroed buffer. A null argument changes nothing and returns 3.
    * Example: 400 x 500 gives 200,000-byte image and background buffers.
    */
   private long setImageInfo(FP_IMAGE_INFO pFpImageInfo){
      long dwErr =  0;
      if(pFpImageInfo == null) {
         dwErr =  3;
      } else { 
         int dwWidth =  0;
         int dwHeight =  0;
         int dwSize = 0;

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

         dwWidth  = m_imageInfo.dwImageWidth;
         dwHeight = m_imageInfo.dwImageHeight;
	     dwSize = dwWidth * dwHeight;
         m_imageInfo.dwImageSize = dwSize;
         
         m_imageInfo.imageBuffer = new byte[dwSize];
         for (int i = 0; i < dwSize; ++i) m_imageInfo.imageBuffer[i] = 0;

         m_imageInfo.backgroundImage = new byte[dwSize];
         for (int i = 0; i < dwSize; ++i) m_imageInfo.backgroundImage[i] = 0;

         dwWidth = m_imageInfo.dwFrameWidth;
         dwHeight = m_imageInfo.dwFrameHeight;
	     dwSize = dwWidth * dwHeight;
         m_imageInfo.dwFrameSize = dwSize;
         m_imageInfo.frameBuffer = new byte[dwSize];
         for (int i = 0; i < dwSize; ++i) m_imageInfo.frameBuffer[i] = 0;
      }
      return dwErr;
   }

   /**
    * Drops only the buffer references and keeps the settings in m_imageInfo, then asks the VM to
    * collect.
    */
   private void clearImageInfo(){
      if(m_imageInfo != null) {
         m_imageInfo.backgroundImage = null;
         m_imageInfo.imageBuffer = null;
         m_imageInfo.frameBuffer = null;
      }
      System.gc();
   }

   /**
    * Records 61 as the last error and returns it. openDevice uses the same code for an unsupported
    * product id.
    */
   private long NotSupported() {
      long dwError =  61;
      m_ErrorCode = dwError;
      return dwError;
   }

   /**
    * Order matters. The sensor registers come first. The firmware data needs m_deviceInfo, and
    * the native init needs the firmware buffer. The firmware window replaces the default frame
    * window before InitDeviceEx writes it to the sensor. Brightness is set last, once the smart
    * capture objects exist.
    */
   private long initDevice(){
      long dwErr = 0;

      // The register table depends on m_deviceIdInfo.dwPid, which openDevice sets before calling
      // here.
      dwErr = InitSensorReg();
      if(dwErr == 0) {
         // Fills m_deviceInfo, including the serial number that ReadFirmwareData uses to build the
         // firmware data object.
         getDeviceInfo(m_deviceInfo);
      }
      if(dwErr == 0) {
         dwErr = ReadFirmwareData(); 
         if(dwErr == 0)
            dwErr = jniInitDevice(m_pFwData.GetFwDataInternalBuffer(),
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
                               m_imageInfo.nExposureSaturated);
         if(dwErr == 0) {
            // The firmware window overwrites the frame fields that jniInitDevice has just
            // received.
            SetFrameWindow(m_pFwData.GetFwData());
            SetFeatures(m_pFwData.GetFwData());
         }
      }
      if(dwErr == 0) {
         // Must follow ReadFirmwareData, because building the brightness table reads the firmware
         // gain and exposure time.
         dwErr = CreateSmartCaptureObj();
      }
      if(dwErr == 0) {
         dwErr = InitDeviceEx();
      }
      if(dwErr == 0) {
         RetrieveConfig();
      }
      if(dwErr == 0) {
         // initBrightness indexes m_dwBrightnesses, which CreateSmartCaptureObj filled through
         // SetBrightnessTable.
         initBrightness();
      }
      return dwErr;
   }

   /**
    * Sets the starting brightness and gain twice. setBrightnessEx and setGainValueEx go through
    * the native table and record state, then vxdSetExposure and vxdSetGainValue write the
    * registers directly. The exposure register therefore ends up holding the table entry chosen
    * here. A brightness below DEFAULT_BRIGHTNESS starts from entry 50: brightness 30 uses
    * m_dwBrightnesses[50], while brightness 70 uses entry 70.
    */
   private long initBrightness() {
      long dwErr =  0;
      int	nBrightness =  m_imageInfo.dwBrightness;
      long dwInitExposureTime = ((nBrightness < DEFAULT_BRIGHTNESS) ? m_dwBrightnesses[DEFAULT_BRIGHTNESS]
         :  m_dwBrightnesses[nBrightness]);
      int dwGain = m_imageInfo.dwGain;
      // false leaves m_imageInfo.dwBrightness unchanged. m_curBrightness is still updated.
      setBrightnessEx(nBrightness, false);
      setGainValueEx(dwGain);

      vxdSetExposure(dwInitExposureTime, true);
      vxdSetGainValue(dwGain, true);

      return dwErr;
   }

   /**
    * Builds the firmware data object for this unit's serial number and reads it. A failed read
    * returns 2.
    */
   private long ReadFirmwareData() {
      long dwErr =  0;
      boolean bOk =  false;

      m_pFwData = new Fdu09aFwData (this, m_deviceInfo.deviceSN, getApplicationContext());
      boolean[] bChecksumOk =  new boolean[1];
      bChecksumOk[0] =  false;
      bOk =  m_pFwData.Read(bChecksumOk);
      if(bOk) {
          dwErr =  0;
      } else {
            dwErr =  2;
      }
      return dwErr;
   }

   /**
    * Applies the firmware gain, builds the brightness table and initialises the fake detector with
    * the image size. It then creates the smart-capture object only once; a later call keeps the
    * existing object. A firmware gain below MIN_GAIN (64) leaves the default gain and minimum in
    * place.
    */
   private long CreateSmartCaptureObj() {
      long dwErr = 0;

      if(dwErr == 0) {
         if(m_pFwData.GetFwData().gain_value >= MIN_GAIN) {
            /* The firmware data gain overrides the default gain. */
            m_imageInfo.dwGain = m_pFwData.GetFwData().gain_value;   
            // Raising m_nMinGain moves the lower end that SetGainTable spreads its steps from.
            m_nMinGain = m_pFwData.GetFwData().gain_value;
         }
         dwErr =  SetBrightnessTable(m_nDeviceModel, m_nCmosType);
      }
      if(dwErr == 0) {
         dwErr =  m_pFakeDetector.initialize(this, m_nDeviceModel, m_nCmosType, m_imageInfo.dwImageWidth, m_imageInfo.dwImageHeight, m_nFakeDetectionLevel, m_deviceInfo.deviceSN, false);
      }
      if(dwErr == 0 && m_pSmartCapture3 == null) {
         // m_pSc3Details is passed as it stands: null from initMembers unless
         // SetSmartCaptureDetails has run.
         m_pSmartCapture3 = new SmartCapture3Fdu09a(m_pFakeDetector, m_pSc3Details, getApplicationContext());
      }
      return dwErr;
   }

   /**
    * Describes three images of dwImageSize bytes each for the smart-capture object. Eleven
    * brightness samples are taken at every tenth table entry, 0, 10, ..., 100, so the last one is
    * MAX_BRIGHTNESS. With the default 200,000-byte image, the images array is 600,000 bytes and
    * size is the detail length plus 599,999.
    */
   private long SetSmartCaptureDetails() {
      long dwErr = 0;
      int size = SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL.length() + 3 * m_imageInfo.dwImageSize - 1;
      m_pSc3Details = new SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL();
      m_pSc3Details.images = new byte [3*m_imageInfo.dwImageSize];
      m_pSc3Details.size = size;
      m_pSc3Details.version = 2;
      m_pSc3Details.capture_speed = m_dwSpeedOfCapture;
      m_pSc3Details.num_of_brightnesses = 11;
      for(int i = 0; i < m_pSc3Details.num_of_brightnesses; i++) {
         m_pSc3Details.brightnesses[i] = m_dwBrightnesses[i * 10];
      }
      m_pSc3Details.image_height = m_imageInfo.dwImageHeight;
      m_pSc3Details.image_width = m_imageInfo.dwImageWidth;
      m_pSc3Details.image_size = m_imageInfo.dwImageSize;
      m_pSc3Details.num_of_images =  3;
      return dwErr;
   }

   /**
    * Replaces the frame window with the one in the firmware data and recomputes the frame size as
    * width x height. The sensor itself is written later, by InitDeviceEx.
    */
   private void SetFrameWindow(Fdu09aFwData.FW_DATA devData) {
      m_imageInfo.dwFrameX = devData.window.x;
      m_imageInfo.dwFrameY = devData.window.y;
      m_imageInfo.dwFrameWidth = devData.window.width;
      m_imageInfo.dwFrameHeight = devData.window.height;
      m_imageInfo.dwFrameSize = m_imageInfo.dwFrameWidth * m_imageInfo.dwFrameHeight;
   }

   private void SetFeatures(Fdu09aFwData.FW_DATA devData) {
   }

   /**
    * Pushes the current frame window to the sensor registers and returns 0.
    */
   private long InitDeviceEx() {
      long dwErr = 0;
		SetFrameWindowPos((int)m_imageInfo.dwFrameX, (int)m_imageInfo.dwFrameY,
                                 m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight);
      return dwErr;
   }

   /**
    * Reports the settings in m_imageInfo, so values reflect the last setImageInfo or firmware
    * update. FWVersion keeps its previous value unless the descriptor read returns 0. A null pInfo
    * is ignored, and 0 is returned in every case.
    */
   public long getDeviceInfo(DeviceInfoParam pInfo) {
      long dwErr = 0;
      
      if(pInfo != null) {
         pInfo.comPort = USB;
         pInfo.comSpeed = 0; 
         pInfo.imageWidth = m_imageInfo.dwImageWidth;
         pInfo.imageHeight = m_imageInfo.dwImageHeight;
         pInfo.contrast = m_imageInfo.dwContrast;
         pInfo.brightness = m_imageInfo.dwBrightness;
         pInfo.gain = m_imageInfo.dwGain;
         pInfo.imageDPI = (int)m_imageInfo.dwDPI;
         USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();
         if (getDeviceDescriptor(deviceDescriptor) == 0) {
        	 pInfo.FWVersion = deviceDescriptor.bcdDevice;
         }
         vxdReadSerialNum(pInfo.deviceSN);
         pInfo.deviceID = 0;
      }

      return dwErr;
   }
   /**
    * Wraps vxdCheckLiveFinger with a local flag, so a null isFinger is allowed. The flag starts
    * false, so a failed request reports no finger.
    */
   private long CheckLiveFinger(boolean[] isFinger) {
      long dwErr =  2;
      boolean[] fingerPresent = new boolean[1];
	  fingerPresent[0] = false;
      dwErr = vxdCheckLiveFinger(fingerPresent);
      if(isFinger != null)
         isFinger[0] =  fingerPresent[0];

      return dwErr;
   }

   /**
    * Returns true without any USB request when the fake detection level is 0 or negative;
    * otherwise it returns the touch-chip result.
    */
   private boolean IsFingerOn() {
      boolean[] bFingerOn =  new boolean[1];
      bFingerOn[0] =  false;

      // No need to check finger detection if fake detection is disabled
      if(m_nFakeDetectionLevel > 0) {
         CheckLiveFinger(bFingerOn);
      } else {
         bFingerOn[0] =  true;
      }

      return bFingerOn[0];
   }

   /**
    * Loads the four LED bytes from the device into m_byBackLedValues.
    */
   private long InitBackLedValue() { 
      return GetBackLedValueEEPROM(m_byBackLedValues);
  }


  private long setIntegrationTime(long dwIntegrationTime) {
      return setIntegrationTimeEx(dwIntegrationTime);
  }
  private long setIntegrationTimeEx(long dwIntegrationTime) {
      return vxdSetExposure(dwIntegrationTime);

  }
  /**
   * Fills MAX_GAIN_TABLE entries evenly above m_nMinGain, where entry i is min + unit x (i + 1).
   * With the defaults 64 and 208, unit = 144 / 80 = 1.8. The first entry is 65.8, cast to 65, and
   * the last is 208, which is stored in the byte as -48, the bits 0xD0.
   */
  private void SetGainTable() {
      float fMaxGain =  m_nMaxGain;
      float fGainUnit = (fMaxGain - m_nMinGain) / MAX_GAIN_TABLE;
      int j = 1;
     for(int i = 0; i < MAX_GAIN_TABLE; i++) {
        m_byGains[i] = (byte)(m_nMinGain + (fGainUnit * j));
        j++;
     } 
   }
   
   /**
    * Sets a fixed exposure, gets the frame time, and asks native code for a brightness table built
    * from that time, the firmware exposure time and the current gain. All MAX_BRIGHTNESS + 1
    * entries are copied. A failed native build returns 3, and a failed register write or read
    * returns its own status.
    */
   private long SetBrightnessTable(int nDeviceModel, int nCmosType) {
	   long dwStatus = 0;
	   long[] dwCaptureSpeed = new long[1];
	   dwCaptureSpeed[0] = 0;

      boolean bStatus = false;
    int[] brightnessTable = new int[MAX_BRIGHTNESS + 1];

	// This exposure stays in force while getTimeOfCapture times a frame read.
	long dwExposureTimeToMeasureSpeed = jniBrightnessUtilGetDefaultExposure(nDeviceModel, nCmosType);
	dwStatus = setIntegrationTimeEx(dwExposureTimeToMeasureSpeed);

	if (dwStatus == 0)
	{
		/* U30 firmware: the capture time is assumed instead of measured. */
		if ((m_deviceIdInfo.dwFwVersion & 0xf000L) == 0x3000L) {
			dwCaptureSpeed[0] = 60;
		} else {
			dwStatus = getTimeOfCapture(dwCaptureSpeed);
		}
	}

	if (dwStatus == 0)
	{
		short tune_exposure = m_pFwData.GetFwData().exposure_time;
		bStatus = jniBrightnessUtilGetBrightnessTable(nDeviceModel, nCmosType, (int)dwCaptureSpeed[0], tune_exposure, m_imageInfo.dwGain, brightnessTable);
		// Both tables are written only when the native call succeeds. m_dwBrightnessesEx holds
		// double each entry, so 600 becomes 1200.
		for (int i = 0; bStatus && i <= MAX_BRIGHTNESS; i++) {
			m_dwBrightnesses[i] = brightnessTable[i];
			m_dwBrightnessesEx[i] = 2 * brightnessTable[i];
		}
		if (!bStatus)
		{
			dwStatus = 3;
		}
	}

	// Stored even when the table build fails, so it holds the assumed 60 or the measured
	// milliseconds from the last attempt.
	m_dwSpeedOfCapture = dwCaptureSpeed[0];
	return dwStatus;
}

  /**
   * Discards two frames, then times nMaxCount reads (one) with System.currentTimeMillis and stores
   * the average in milliseconds. The returned status is that of the last read, and a null output
   * returns 3. Because vxdIsAPConnected returns true, the timed read is the full 1600 x 1200 one.
   */
  private long getTimeOfCapture(long[] pdwTime) {
    long dwTimeStart = 0;
  	long dwTimeElapsed = 0;
  	int nCount = 0;
  	int nMaxCount = 0;
  	long dwTotalTimeElapsed = 0;
  	long dwError = 0;
	
	if(pdwTime == null) return 3;

 	nMaxCount = 1;
    	// The two dumped frames are not part of the timing.
    	dumpFrame();
    	dumpFrame();
        do {
            ++nCount;
            dwTimeStart = System.currentTimeMillis();
            if( vxdIsAPConnected() == true )
            {
            	dwError = vxdReadData(m_fullframeBuffer, WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING, false);
            }
            else
            {
            	dwError = vxdReadData(m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, false);
            }
            
            dwTimeElapsed = System.currentTimeMillis() - dwTimeStart;
            dwTotalTimeElapsed += dwTimeElapsed;
        } while (nCount < nMaxCount);
	pdwTime[0] = dwTotalTimeElapsed / nCount;
	return dwError;
}

/**
 * Only the null check affects the result: after vxdCheckLiveFinger it returns 0 whatever the
 * request returned. getStatusOfTouchChip, by contrast, maps a failure to 2.
 */
public long GetStatusOfTouchChip(boolean[] pIsLiveFinger) {
 	long dwError = 0;
	if(pIsLiveFinger == null) return  3;

	vxdCheckLiveFinger(pIsLiveFinger);
    return dwError;
}

  /**
   * Two clamps apply to the sensor value only: the base exposure from GetExposureTimeGainBase when
   * gain control is on, and then MAX_EXPOSURE_TIME. The unclamped ExposureLine is what goes into
   * dwExposure and to jniSetExposure. Example: 1500 writes 1200 to the sensor but records 1500.
   */
  public long setExposureEx(long ExposureLine, long Flags) {
      long dwStatus = 0;
      long dwIntegrationTime;
      dwIntegrationTime = ExposureLine;
      long base_exposure_time;
      if (m_bGainControl) {
	  int[] base_brightness = new int[1];
	  base_brightness[0] = DEFAULT_BRIGHTNESS;
	  // base_brightness comes back as the table index of the base exposure, or -1 if no entry
	  // fits.
	  base_exposure_time = GetExposureTimeGainBase(base_brightness);

	  if(dwIntegrationTime > base_exposure_time)
	  {
	      dwIntegrationTime = base_exposure_time;
	  }
	  // Saturation follows m_curBrightness, so setBrightnessEx updates it before it calls here.
	  AdjustGlobalSaturation(m_curBrightness, base_brightness);
      }

      if (dwStatus == 0) {
          if (dwIntegrationTime > MAX_EXPOSURE_TIME) {
              dwIntegrationTime = MAX_EXPOSURE_TIME;
          }
          dwStatus = setIntegrationTime(dwIntegrationTime);
      }

   if (dwStatus == 0) {
      m_imageInfo.dwExposure = ExposureLine;
      dwStatus = jniSetExposure (ExposureLine, Flags);
   }
   return dwStatus;
}

// Finds the first brightness whose exposure time fits within MAX_EXPOSURE_TIME.
private long GetExposureTimeGainBase(int[] base_gain_index)
{
	// If no entry is at or below MAX_EXPOSURE_TIME, the index stays -1 and entry
	// DEFAULT_BRIGHTNESS (50) is returned. Example: if entries 0 to 29 exceed 1200 and entry 30 is
	// 1150, the index is 30 and 1150 is returned.
	int base_gain = DEFAULT_BRIGHTNESS;
	long base_exposure_time = m_dwBrightnesses[base_gain];
   
	boolean bFound = false;
   int base_index = -1;
	for (int i = 0; bFound == false && i <= MAX_BRIGHTNESS; ++i)
	{
		if (MAX_EXPOSURE_TIME >= m_dwBrightnesses[i])
		{
			bFound = true;
         base_index = i;
			base_exposure_time = m_dwBrightnesses[i];
		}
	}
   
   base_gain_index[0] = base_index;
	return base_exposure_time;
}

/**
 * At or above the base index, the default of 64 is restored. Below it, saturation rises linearly,
 * reaching 64 + 144 = 208 at brightness 0. Example: base 20 and brightness 10 give 10 x 144 / 20 =
 * 72, so 136. The byte holds that as -120, but the same 8 bits, 0x88, reach the register.
 */
void  AdjustGlobalSaturation( int cur_brightness, int[] base_index)
{
   byte global_saturation;
	if (cur_brightness >= base_index[0])
	{
		SetGlobalSaturation(DEFAULT_GLOBAL_SATURATION);
	}
	else
	{
      global_saturation = DEFAULT_GLOBAL_SATURATION;
      int max_amount_to_add = MAX_GLOBAL_SATURATION - DEFAULT_GLOBAL_SATURATION;

      int amount = (base_index[0] - cur_brightness) * max_amount_to_add / base_index[0];
		global_saturation += amount;
      
		SetGlobalSaturation(global_saturation);
	}
}

/**
 * Reports the stored flag set through writeData index 6 without asking the device. A null argument
 * gives 3.
 */
public long getStatusOfIRLed( boolean[] pStatus ) {
 	long dwStatus =  0;
	if( pStatus == null )      
 		dwStatus =  3;

   if(dwStatus == 0) {
		pStatus[0] =  m_bTurnOnIRLed;
	}
   return dwStatus;
}

/**
 * The exposure comes from the native table, not from m_dwBrightnesses, and Flags -1 goes with it
 * to jniSetExposure. m_curBrightness is saved before the exposure is set, so
 * AdjustGlobalSaturation and ReadImageData see the new value. A successful write is followed by
 * one dumped frame.
 */
public long setBrightnessEx( int brightness, boolean bUseSavedBrightness ) {

    /* Get desired integration time */
    long dwError = 0;
    long intg_time = getIntegrationTime(brightness);

    /* Save current brightness */
    m_curBrightness = brightness;

    /* Set integration time */
    dwError = setExposureEx(intg_time, -1);
    if(dwError == 0) {
       dumpFrame();
    }

    // Only callers passing true change the brightness that later goes to the smart-capture calls.
    if (bUseSavedBrightness) {
       m_imageInfo.dwBrightness = brightness;    
	}

    return dwError;

}
private long getIntegrationTime(int iBrightness) {
   return jniBrightnessUtilGetBrightnessTableExposure(iBrightness);
}


/**
 * Captures without the dump request. See the full overload.
 */
public long captureImage(byte[] destImage, boolean bModify, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
   return captureImage(destImage, bModify, false, pDestWidth, pDestHeight, pbInvert);
}

/**
 * Returns 3 for a null destination and 52 when the read fails; otherwise it returns 0, whatever
 * doModify returns. With bModify, native code writes a dwImageWidth x dwImageHeight image. Without
 * it, the raw frame is copied, truncated to destImage.length. Either way the result is then
 * rotated 180 degrees in place.
 */
public long captureImage(byte[] destImage, boolean bModify, boolean bDump, int[] pDestWidth, int[] pDestHeight, boolean[] pbInvert) {
   long dwErr =  0;
   int destWidth =  0;
   int destHeight =  0;

   if(destImage == null) return 3;
	
   // read image.
   dwErr =  ReadImage(m_imageInfo.frameBuffer, bDump, false);
   if(dwErr != 0) return  52;

   if(bModify) {
      destWidth =  m_imageInfo.dwImageWidth;
   destHeight =  m_imageInfo.dwImageHeight;
	   doModify(m_imageInfo.frameBuffer, destImage); 
   }
   else {
      destWidth = m_imageInfo.dwFrameWidth;
      destHeight = m_imageInfo.dwFrameHeight;

       int maxLength =  m_imageInfo.dwFrameSize;
       // Example: a 1600 x 1200 frame copied into a 200,000-byte destination copies 200,000 bytes,
       // and the rotation below then covers 200,000 / 1600 = 125 rows.
       if(destImage.length < m_imageInfo.dwFrameSize) {
          maxLength =  destImage.length;
       }
       for(int i =  0; i < maxLength; i++) {
          destImage[i] =  m_imageInfo.frameBuffer[i];
       }
   }

   // Source and destination are the same array, rotated in place using the width and height chosen
   // by the branch above, over no more rows than the destination holds.
   IprocUtilRotateRight180(destImage, destWidth, Math.min(destHeight, destImage.length / destWidth),  destImage );
	if ( pDestWidth != null )
		pDestWidth[0]=  destWidth;
	if ( pDestHeight != null )
		pDestHeight[0]=  destHeight;
	// pbInvert reports whether the modify path ran.
	if ( pbInvert != null )
		pbInvert[0]=  bModify;
	return 0;
}

	void RetrieveConfig() {
	}

   /**
    * Clamps the level to 9, and then to 1 while vxdIsAPConnected returns true, which it does here.
    * Example: 5 becomes 1. Negative values pass through unchanged, and the method returns 0.
    */
   public long SetFakeDetectionLevel(int dwData ) {
      long dwError =  0;

	/* Level range is 0 to 9 */
      if(dwData > 9) {
         dwData =  9;
      }
      boolean isAP = vxdIsAPConnected();
      if (isAP && (dwData > 1)) {
         dwData = 1;
      }

      if(dwError == 0) {
         m_nFakeDetectionLevel =  dwData;
      }

      return dwError;
   }

   private long ReadSerialNumber(byte[] pSerialNumber) {
      return vxdReadSerialNum(pSerialNumber);
   }

   /**
    * Reads (isWrite false) MAP_LEN_LED_VALUES bytes into a scratch buffer one byte larger, and
    * copies them to data only on success. data must hold at least four bytes.
    */
   private long GetBackLedValueEEPROM(byte[] data) {
      long dwError;
      byte[] ledData = new byte[MAP_LEN_LED_VALUES + 1];
      dwError = vxdWriteLedData(ledData, false);
      if(dwError == 0) {
         for(int i = 0; i < MAP_LEN_LED_VALUES; i++) {
            data[i] = ledData[i];
         }
      }
      return dwError;
   }

   /**
    * dwGain changes only after the register write succeeds, so a failure keeps the previously
    * recorded gain.
    */
   private long setGainValueEx(int gain) {
      long dwError;
      dwError = vxdSetGainValue(gain);
      if(dwError == 0) {
         m_imageInfo.dwGain = gain;
      }
      return dwError;
   }

   private long SetGlobalSaturation(byte value) {
      return vxdSetGlobalSaturation(value);
   }

   /**
    * Opens the USB camera object. Any product id other than PID_U30_A closes USB and returns 61.
    * For a supported unit it records the firmware version, vendor id and product id, then runs
    * initDevice. A failed initDevice closes the device again, and the result is also stored in
    * m_ErrorCode.
    */
   @Override
   public long openDevice(long deviceID) {
      long dwErr = 0;
      boolean usbInitialized = false;

      log = new SGLog();
      UsbDevice udev = getSGUsbInterface().getDevice();
      Context ctx = getApplicationContext();
      m_au3826 = new ValdaTorDevice(udev, ctx, log);
      m_au3826.openCamera(false);

      if(dwErr == 0) {
         usbInitialized = true;
         int iProductId = getSGUsbInterface().getDevice().getProductId();
         // only the U30 A device is supported
         if(iProductId != PID_U30_A) {
            m_au3826.closeUSB();
            m_ErrorCode = 61;
            return 61;
         }
         // dwPid must be set before initDevice, because InitSensorReg picks its register table
         // from it.
         m_deviceIdInfo.dwFwVersion = getFirmwareVersion();
         m_deviceIdInfo.dwVid = getSGUsbInterface().getDevice().getVendorId();
         m_deviceIdInfo.dwPid = getSGUsbInterface().getDevice().getProductId();
         dwErr = initDevice();
         if(dwErr != 0 && usbInitialized) {
            closeDevice();
         }
      } else if(usbInitialized) {
         closeDevice();
      }
      m_ErrorCode = dwErr;
      return m_ErrorCode;
   }

   /**
    * Returns 2 when there is no USB interface. Otherwise it turns the LED off, because
    * vxdIsAPConnected returns true, closes the USB connection and returns 0.
    */
   public long closeDevice() {   
     long dwErr =  0;
     if(getSGUsbInterface() == null) {
        m_ErrorCode =  2;
        return 2;
     }

      if (vxdIsAPConnected()) {
    	  setLedOnEx(false);
      }
      getSGUsbInterface().fduUSBCloseValdaTor();
      m_ErrorCode = dwErr;
      return dwErr;
   }

   public long dumpFrame() {
      return vxdDumpFrame();
   }

   /**
    * Uses the stored smart-capture setting and records the result in m_ErrorCode.
    */
   public long getImage(byte[] buffer) {
      long dwErr =  2;
      dwErr =  getImage(buffer, m_bUseSmartCapture);
      m_ErrorCode = dwErr;
      return dwErr;
   }

   /**
    * A null pData returns 3 before the switch. Every nType reaches default, which records and
    * returns 3.
    */
   public long SetGetData(int nType, byte[] pData) {
      long dwError =  0;
      	if( pData == null)
	      return 3;

      switch(nType) {
	  default: {
               dwError =  3;
               m_ErrorCode = dwError;
	  }
      }
      return dwError;
   }


   /**
    * The method returns nothing, so results go only to m_ErrorCode. The level, smart-capture, IR
    * and no-op indexes 1, 7, 8 and 20 give 0; indexes 2 to 4 give 4; any other index gives 3.
    * Index 6 only stores the flag and sends no LED command.
    */
   public void writeData( byte nIdx, byte data) {
      long dwError =  0;
 
      switch(nIdx) {
      case 0: // fake detection level
	      // The byte is widened to int, so a negative byte gives a negative level, which
	      // SetFakeDetectionLevel does not raise.
	      dwError =  SetFakeDetectionLevel( data );
         break;
      case 1:
      case 7:
      case 8:
      case 20:
         break;
      case 2:
         dwError =  4;
         break;
	  case 3: 
		  dwError = 4;
         break;
      case 4:
		  dwError = 4;
         break;
      case 5: // smart capture on/off
         m_bUseSmartCapture = (data != 0);
         break;
      case 6: // IR LED on/off
      {
         boolean bTurnOn =  (data != 0);
		if(dwError == 0) {
			m_bTurnOnIRLed =  bTurnOn;
		}
      }
      		break;

      default:
         dwError =  3;
         break;
      }
      m_ErrorCode = dwError;
   }

   /**
    * Index 0 returns the fake detection level; unknown indexes return -1.
    */
   public byte readData( byte index) {
      // Boolean settings come back as 1 or 0, and the level is cast to a byte.
      byte bRet = (byte)-1;

      switch(index) {
	  case 0:
      {
        bRet = (byte)m_nFakeDetectionLevel;
        break;
      }
	  case 1:
         bRet = (byte)(m_bModifyImage ? 1 : 0);
         break;
	  case 5:
         bRet = (byte)(m_bUseSmartCapture ? 1 : 0);
         break;
      case 6:
         bRet = (byte)(m_bTurnOnIRLed ? 1 : 0);
         break;
      default:
         break;
      }
      
      return bRet;
   }

   /**
    * Switches the LED through the camera object and returns 0 in both cases.
    */
   public long setLedOn( boolean on ) {
   		if(on){
            m_au3826.LedOn();
		}else{
			m_au3826.LedOff();
        }
        return(0);
   }

    public long setExposure( long dwExposureTime, long dwExposureInterval ) {
        return setExposureEx(dwExposureTime, dwExposureInterval);
    }

    /**
     * Records the gain status in m_ErrorCode as well as returning it.
     */
    private long setGainValue(int dwGainValue) {
        long dwError = 0;
        {
            dwError = setGainValueEx(dwGainValue);
        }
        
        m_ErrorCode = dwError;
        return dwError;
    }
    /**
     * Passes the wait limit, display handle and quality to getImageEx along with the stored
     * smart-capture setting.
     */
    public long getLiveImageEx(byte[] buffer, long timeout, long dispWnd, long quality) {
        return getImageEx(buffer, timeout, dispWnd, quality, m_bUseSmartCapture);
    }

   /**
    * quality is the one JSGFPLib hands in, clamped to 0..100. Captures until one reaches it; 54
    * once timeout milliseconds have passed.
    */
   private long getImageEx(byte[] buffer, long timeout, long dispWnd, long quality, boolean bSmartCapture) {
      quality = Math.max(0, Math.min(100, quality));
      // Quality is measured on the shape selected by m_bModifyImage, the same flag passed to
      // GetImage: image dimensions when modifying, frame dimensions otherwise.
      int width = m_bModifyImage ? m_imageInfo.dwImageWidth : m_imageInfo.dwFrameWidth;
      int height = m_bModifyImage ? m_imageInfo.dwImageHeight : m_imageInfo.dwFrameHeight;
      long dwStatus;
      long start_time = System.currentTimeMillis();
      m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
      // This is a do-while, so at least one capture happens even with a timeout of 0. A failed or
      // low-quality attempt leaves 54, which a later passing attempt replaces.
      do {
         dwStatus = m_pSmartCapture3.GetImage(m_nlfdEngine, buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, false, m_bModifyImage, bSmartCapture);
         if (dwStatus == 0 && IprocUtilCheckImageQuality2(width, height, buffer) >= quality)
            break;
         dwStatus = 54;
      } while (System.currentTimeMillis() - start_time < timeout);
      // End runs after the loop ends, pairing with the Start above.
      m_pSmartCapture3.End();
      return dwStatus;
    }

    /**
     * Writes the window registers, then discards one frame through vxdDumpFrame.
     */
    public void SetFrameWindowPos(int x, int y, int width, int height)
    {
      SetWindowRegister(x, y, width, height);

       dumpFrame();
    }
    /**
     * The window registers get the window plus margins of 18 columns and 14 rows, while the output
     * size gets height + 1. Example for 1600 x 1200: the window is 1618 (0x0652) by 1214 (0x04BE)
     * and the output is 1600 (0x0640) by 1201 (0x04B1). Each value is split into a high byte and a
     * low byte.
     */
    void SetWindowRegister(int x, int y, int width, int height)
    {
		SGLog.d(TAG, "SetWindowRegister() " + "x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
		int width_ex = width + 18;
		int height_ex = height + 14;
		height++;

    	if (vxdIsAPConnected() == true) {
		// select register page 0
		vxdSetSensorRegister(0xfe,	0x00);

		 // window start row
		 vxdSetSensorRegister(0x09, (byte)(y>>8));        
		 vxdSetSensorRegister(0x0a, (byte)(y&0xff)); 

		 // window start column
		 vxdSetSensorRegister(0x0b, (byte)(x>>8));
		 vxdSetSensorRegister(0x0c, (byte)(x&0xff));

		 // window height
		 vxdSetSensorRegister(0x0D, (byte)(height_ex>>8));
		 vxdSetSensorRegister(0x0E, (byte)(height_ex&0xff));

		 // window width
		 vxdSetSensorRegister(0x0F, (byte)(width_ex>>8));
		 vxdSetSensorRegister(0x10, (byte)(width_ex&0xff));

		// output image size
		vxdSetSensorRegister(0x95, (byte)(height>>8));
		vxdSetSensorRegister(0x96, (byte)(height&0xff));
		vxdSetSensorRegister(0x97, (byte)(width>>8));
		vxdSetSensorRegister(0x98, (byte)(width&0xff));
                  
		// Leaves register page 3 selected. vxdSetExposure and vxdSetGlobalSaturation select their
		// own page before writing.
		vxdSetSensorRegister(0xfe,0x03);
		vxdSetSensorRegister(0x43, (byte)(width>>8));
		vxdSetSensorRegister(0x42, (byte)(width&0xff));       
    	} 
    }

    /**
     * Picks the register table by product id; any other id writes no table. The default window
     * then covers the whole frame: XPOS_ON_CMOS and YPOS_ON_CMOS give 0 and 1200 - (0 + 1200) = 0.
     */
    private long InitSensorReg()
    {
        long dwErr = 0;
		if (m_deviceIdInfo.dwPid == PID_U30)
		{
            dwErr = vxdInitSensorReg();
		} else if (m_deviceIdInfo.dwPid == PID_U30_A) {
            dwErr = vxdInitSensorRegAC();
		}       
        int x_cmos, y_cmos;

       x_cmos = XPOS_ON_CMOS( IMAGE_X_ON_CMOS_DEFAULT, IMAGE_WIDTH_ON_CMOS_DEFAULT, GC2145_START_X);
       y_cmos = YPOS_ON_CMOS( IMAGE_Y_ON_CMOS_DEFAULT, IMAGE_HEIGHT_ON_CMOS_DEFAULT, GC2145_START_Y);
       SetFrameWindowPos(x_cmos, y_cmos,
                                IMAGE_WIDTH_ON_CMOS_DEFAULT, IMAGE_HEIGHT_ON_CMOS_DEFAULT);

      return dwErr;
    }

	private long doModify(byte[] srcImage, byte[] destImage){
		return jniDoModify(srcImage, destImage);
	}
    /**
     * The read always lands in frameBuffer, which is then flipped with IprocUtilUpsideDown over
     * the frame dimensions. A non-null buffer then receives either the native modify output or a
     * copy of dwFrameSize bytes, so it must hold that many.
     */
    private long ReadImage(byte[] buffer, boolean bDump, boolean bModify) {
      long dwError =  0;

      if(dwError == 0) {
         dwError =  ReadImageData( m_imageInfo.frameBuffer, m_imageInfo.dwFrameSize, bDump);
      }

      if (dwError == 0)
      {
    	  IprocUtilUpsideDown(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, m_imageInfo.frameBuffer);
         if(buffer != null) {
				if(bModify) {
                   jniDoModify(m_imageInfo.frameBuffer, buffer);
				} else {
                   for(int i = 0;i < m_imageInfo.dwFrameSize; i++) { 
                      buffer[i] = m_imageInfo.frameBuffer[i];
                   }
				}
		}
      }

      return dwError;
    }

/**
 * Keeps the LED on only around the read. When the read succeeds, it converts the Bayer data to
 * grey in place over the frame dimensions. The returned status is that of the last read.
 */
private long ReadImageData(byte[] buffer, long dwSize, boolean bDump) {
	long dwErr = 0;

	setLedOnEx(true);

	if (vxdIsAPConnected()) {
	    // after a brightness change the first frame still has the previous exposure, so read it once more
	    if(m_curBrightness != m_prevBrightness) {
			dwErr = vxdReadData(m_fullframeBuffer, WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING, bDump);
			// Updating m_prevBrightness makes later reads at the same brightness skip the extra
			// frame.
			m_prevBrightness = m_curBrightness;
		}
		dwErr = vxdReadData(m_fullframeBuffer, WIDTH_IMAGE_TUNING * HEIGHT_IMAGE_TUNING, bDump);
		// crop the frame window out of the full frame
		for (int j = (int)m_imageInfo.dwFrameY;
				j < m_imageInfo.dwFrameHeight + m_imageInfo.dwFrameY;
				j++) {
			// Example: a window at x 100 and y 50 takes buffer row 0 from the full frame starting
			// at 50 x 1600 + 100 = 80,100.
			for (int column = 0; column < m_imageInfo.dwFrameWidth; column++) {
				buffer[(j-(int)m_imageInfo.dwFrameY)*m_imageInfo.dwFrameWidth + column] = m_fullframeBuffer[j*SRC_WIDTH+(int)m_imageInfo.dwFrameX+column];
			}
		}
	} else {
		dwErr = vxdReadData(buffer, dwSize, bDump);
	}
	setLedOnEx(false);
	if (dwErr == 0) {
		if (vxdIsAPConnected()) {
			Bayer2GrayConvertGreenEx(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer);
		} else {
			Bayer2GrayConvertGreen(m_imageInfo.dwFrameWidth, m_imageInfo.dwFrameHeight, buffer);
		}
	}
return dwErr;
}
   /**
    * Captures the next image through Smart Capture.
    * @param buffer destination image buffer
    * @param bSmartCapture whether Smart Capture is used
    * @return error code, 0 on success
    */
   public long getImage(byte[] buffer, boolean bSmartCapture) {
	   long dwError =  0;
      
	   //start
	   m_pSmartCapture3.Start(m_nFakeDetectionLevel, false);
	   
	   //GetImage
	   dwError = m_pSmartCapture3.GetImage(m_nlfdEngine, buffer, m_nFakeDetectionLevel, m_imageInfo.dwBrightness, m_imageInfo.dwExposure, true, m_bModifyImage, bSmartCapture);
	   
	   //end
	   m_pSmartCapture3.End();
	   
	   return dwError;
   }

   /**
    * Maps any failed request to 2. vxdCheckLiveFinger writes the flag, so pIsLiveFinger must not
    * be null.
    */
   public long getStatusOfTouchChip(boolean[] pIsLiveFinger) {
	   long dwError =  0 ;

	   long dwVxdError =  vxdCheckLiveFinger( pIsLiveFinger );
	   if( dwVxdError != 0 )
	      dwError =  2;

	   return dwError;
   }

   /**
    * Register table for PID_U30. A write to 0xfe selects the register page for the writes after
    * it. The method returns 0 whatever the single writes report, while each write leaves its own
    * status in m_ErrorCode.
    */
   private long vxdInitSensorReg() {
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfc, 0x06);
      vxdSetSensorRegister(0xf7, 0x1d);
      vxdSetSensorRegister(0xf8, 0x82);
      vxdSetSensorRegister(0xfa, 0x30);
      vxdSetSensorRegister(0x08, 0x20);
      vxdSetSensorRegister(0xf9, 0xfe);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0x03, 0x04);
      vxdSetSensorRegister(0x04, 0x00);
      vxdSetSensorRegister(0x09, 0x01);
      vxdSetSensorRegister(0x0a, 0x18);
      vxdSetSensorRegister(0x0b, 0x00);
      vxdSetSensorRegister(0x0c, 0x82);
      vxdSetSensorRegister(0x0d, 0x03);
      vxdSetSensorRegister(0x0e, 0x94);
      vxdSetSensorRegister(0x0f, 0x05);
      vxdSetSensorRegister(0x10, 0x26);
      vxdSetSensorRegister(0xb0, 0x40);
      vxdSetSensorRegister(0x12, 0x2e);
      vxdSetSensorRegister(0x17, 0x14);
      vxdSetSensorRegister(0x18, 0x22);
      vxdSetSensorRegister(0x19, 0x0e);
      vxdSetSensorRegister(0x1a, 0x01);
      vxdSetSensorRegister(0x1b, 0x4b);
      vxdSetSensorRegister(0x1c, 0x07);
      vxdSetSensorRegister(0x1d, 0x10);
      vxdSetSensorRegister(0x1e, 0x88);
      vxdSetSensorRegister(0x1f, 0x78);
      vxdSetSensorRegister(0x20, 0x03);
      vxdSetSensorRegister(0x21, 0x40);
      vxdSetSensorRegister(0x22, 0xa0);
      vxdSetSensorRegister(0x24, 0x00);
      vxdSetSensorRegister(0x2d, 0x60);
      vxdSetSensorRegister(0x30, 0x01);
      vxdSetSensorRegister(0x31, 0x90);
      vxdSetSensorRegister(0x33, 0x06);
      vxdSetSensorRegister(0x34, 0x01);
      vxdSetSensorRegister(0x80, 0x17);
      vxdSetSensorRegister(0x84, 0x17);
      vxdSetSensorRegister(0x86, 0x02);
      vxdSetSensorRegister(0x89, 0x03);
      vxdSetSensorRegister(0x90, 0x01);
      vxdSetSensorRegister(0x95, 0x03);
      vxdSetSensorRegister(0x96, 0x84);
      vxdSetSensorRegister(0x97, 0x05);
      vxdSetSensorRegister(0x98, 0x14);
      vxdSetSensorRegister(0xfe, 0x03);
      vxdSetSensorRegister(0x43, 0x05);
      vxdSetSensorRegister(0x42, 0x14);
      vxdSetSensorRegister(0xfe, 0x02);
      vxdSetSensorRegister(0x90, 0x6c);
      vxdSetSensorRegister(0x91, 0x03);
      vxdSetSensorRegister(0x92, 0xcb);
      vxdSetSensorRegister(0x94, 0x33);
      vxdSetSensorRegister(0x95, 0x84);
      vxdSetSensorRegister(0x97, 0x65);
      vxdSetSensorRegister(0xa2, 0x11);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xc6, 0x20);
      vxdSetSensorRegister(0xc7, 0x2b);
      vxdSetSensorRegister(0xfe, 0x02);
      vxdSetSensorRegister(0xd0, 0x40);
      vxdSetSensorRegister(0xd1, 0x50);
      vxdSetSensorRegister(0xd2, 0x50);
      vxdSetSensorRegister(0xd3, 0x3f);
      vxdSetSensorRegister(0xfe, 0x01);
      vxdSetSensorRegister(0xc2, 0x14);
      vxdSetSensorRegister(0xc3, 0x0d);
      vxdSetSensorRegister(0xc4, 0x0c);
      vxdSetSensorRegister(0xc8, 0x15);
      vxdSetSensorRegister(0xc9, 0x0d);
      vxdSetSensorRegister(0xca, 0x0a);
      vxdSetSensorRegister(0xbc, 0x24);
      vxdSetSensorRegister(0xbd, 0x10);
      vxdSetSensorRegister(0xbe, 0x0b);
      vxdSetSensorRegister(0xb6, 0x25);
      vxdSetSensorRegister(0xb7, 0x16);
      vxdSetSensorRegister(0xb8, 0x15);
      vxdSetSensorRegister(0xc5, 0x00);
      vxdSetSensorRegister(0xc6, 0x00);
      vxdSetSensorRegister(0xc7, 0x00);
      vxdSetSensorRegister(0xcb, 0x00);
      vxdSetSensorRegister(0xcc, 0x00);
      vxdSetSensorRegister(0xcd, 0x00);
      vxdSetSensorRegister(0xbf, 0x07);
      vxdSetSensorRegister(0xc0, 0x00);
      vxdSetSensorRegister(0xc1, 0x00);
      vxdSetSensorRegister(0xb9, 0x00);
      vxdSetSensorRegister(0xba, 0x00);
      vxdSetSensorRegister(0xbb, 0x00);
      vxdSetSensorRegister(0xaa, 0x01);
      vxdSetSensorRegister(0xab, 0x01);
      vxdSetSensorRegister(0xac, 0x00);
      vxdSetSensorRegister(0xad, 0x05);
      vxdSetSensorRegister(0xae, 0x06);
      vxdSetSensorRegister(0xaf, 0x0e);
      vxdSetSensorRegister(0xb0, 0x0b);
      vxdSetSensorRegister(0xb1, 0x07);
      vxdSetSensorRegister(0xb2, 0x06);
      vxdSetSensorRegister(0xb3, 0x17);
      vxdSetSensorRegister(0xb4, 0x0e);
      vxdSetSensorRegister(0xb5, 0x0e);
      vxdSetSensorRegister(0xd0, 0x09);
      vxdSetSensorRegister(0xd1, 0x00);
      vxdSetSensorRegister(0xd2, 0x00);
      vxdSetSensorRegister(0xd6, 0x08);
      vxdSetSensorRegister(0xd7, 0x00);
      vxdSetSensorRegister(0xd8, 0x00);
      vxdSetSensorRegister(0xd9, 0x00);
      vxdSetSensorRegister(0xda, 0x00);
      vxdSetSensorRegister(0xdb, 0x00);
      vxdSetSensorRegister(0xd3, 0x0a);
      vxdSetSensorRegister(0xd4, 0x00);
      vxdSetSensorRegister(0xd5, 0x00);
      vxdSetSensorRegister(0xa4, 0x00);
      vxdSetSensorRegister(0xa5, 0x00);
      vxdSetSensorRegister(0xa6, 0x77);
      vxdSetSensorRegister(0xa7, 0x77);
      vxdSetSensorRegister(0xa8, 0x77);
      vxdSetSensorRegister(0xa9, 0x77);
      vxdSetSensorRegister(0xa1, 0x80);
      vxdSetSensorRegister(0xa2, 0x80);
      vxdSetSensorRegister(0xfe, 0x01);
      vxdSetSensorRegister(0xdf, 0x0d);
      vxdSetSensorRegister(0xdc, 0x25);
      vxdSetSensorRegister(0xdd, 0x30);
      vxdSetSensorRegister(0xe0, 0x77);
      vxdSetSensorRegister(0xe1, 0x80);
      vxdSetSensorRegister(0xe2, 0x77);
      vxdSetSensorRegister(0xe3, 0x90);
      vxdSetSensorRegister(0xe6, 0x90);
      vxdSetSensorRegister(0xe7, 0xa0);
      vxdSetSensorRegister(0xe8, 0x90);
      vxdSetSensorRegister(0xe9, 0xa0);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xf2, 0x0f);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0x05, 0x01);
      vxdSetSensorRegister(0x06, 0x18);
      return 0;
   }

   /**
    * Register table for PID_U30_A, using the same page-select pattern. SetFrameWindowPos at the
    * end of InitSensorReg rewrites its window and output-size registers.
    */
   private long vxdInitSensorRegAC() {
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfe, 0xf0);
      vxdSetSensorRegister(0xfc, 0x06);
      vxdSetSensorRegister(0xfa, 0x00);
      vxdSetSensorRegister(0xf9, 0xfe);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0x03, 0x02);
      vxdSetSensorRegister(0x04, 0x44);
      vxdSetSensorRegister(0x09, 0x00);
      vxdSetSensorRegister(0x0a, 0x00);
      vxdSetSensorRegister(0x0b, 0x00);
      vxdSetSensorRegister(0x0c, 0x00);
      vxdSetSensorRegister(0x0d, 0x04);
      vxdSetSensorRegister(0x0e, 0xc0);
      vxdSetSensorRegister(0x0f, 0x06);
      vxdSetSensorRegister(0x10, 0x52);
      vxdSetSensorRegister(0xb0, 0x40);
      vxdSetSensorRegister(0x12, 0x2e);
      vxdSetSensorRegister(0x17, 0x14);
      vxdSetSensorRegister(0x18, 0x22);
      vxdSetSensorRegister(0x19, 0x0e);
      vxdSetSensorRegister(0x1a, 0x01);
      vxdSetSensorRegister(0x1b, 0x4b);
      vxdSetSensorRegister(0x1c, 0x07);
      vxdSetSensorRegister(0x1d, 0x10);
      vxdSetSensorRegister(0x1e, 0x88);
      vxdSetSensorRegister(0x1f, 0x78);
      vxdSetSensorRegister(0x20, 0x03);
      vxdSetSensorRegister(0x21, 0x40);
      vxdSetSensorRegister(0x22, 0xa0);
      vxdSetSensorRegister(0x24, 0x00);
      vxdSetSensorRegister(0x2d, 0x60);
      vxdSetSensorRegister(0x30, 0x01);
      vxdSetSensorRegister(0x31, 0x90);
      vxdSetSensorRegister(0x33, 0x06);
      vxdSetSensorRegister(0x34, 0x01);
      vxdSetSensorRegister(0x80, 0x17);
      vxdSetSensorRegister(0x84, 0x17);
      vxdSetSensorRegister(0x86, 0x02);
      vxdSetSensorRegister(0x89, 0x03);
      vxdSetSensorRegister(0x90, 0x01);
      vxdSetSensorRegister(0x95, 0x04);
      vxdSetSensorRegister(0x96, 0xb0);
      vxdSetSensorRegister(0x97, 0x06);
      vxdSetSensorRegister(0x98, 0x40);
      vxdSetSensorRegister(0xfe, 0x03);
      vxdSetSensorRegister(0x43, 0x06);
      vxdSetSensorRegister(0x42, 0x40);
      vxdSetSensorRegister(0xfe, 0x02);
      vxdSetSensorRegister(0x90, 0x6c);
      vxdSetSensorRegister(0x91, 0x03);
      vxdSetSensorRegister(0x92, 0xcb);
      vxdSetSensorRegister(0x94, 0x33);
      vxdSetSensorRegister(0x95, 0x84);
      vxdSetSensorRegister(0x97, 0x65);
      vxdSetSensorRegister(0xa2, 0x11);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xc6, 0x20);
      vxdSetSensorRegister(0xc7, 0x2b);
      vxdSetSensorRegister(0xfe, 0x02);
      vxdSetSensorRegister(0xd0, 0x40);
      vxdSetSensorRegister(0xd1, 0x50);
      vxdSetSensorRegister(0xd2, 0x50);
      vxdSetSensorRegister(0xd3, 0x40);
      vxdSetSensorRegister(0xfe, 0x01);
      vxdSetSensorRegister(0xc2, 0x14);
      vxdSetSensorRegister(0xc3, 0x0d);
      vxdSetSensorRegister(0xc4, 0x0c);
      vxdSetSensorRegister(0xc8, 0x15);
      vxdSetSensorRegister(0xc9, 0x0d);
      vxdSetSensorRegister(0xca, 0x0a);
      vxdSetSensorRegister(0xbc, 0x24);
      vxdSetSensorRegister(0xbd, 0x10);
      vxdSetSensorRegister(0xbe, 0x0b);
      vxdSetSensorRegister(0xb6, 0x25);
      vxdSetSensorRegister(0xb7, 0x16);
      vxdSetSensorRegister(0xb8, 0x15);
      vxdSetSensorRegister(0xc5, 0x00);
      vxdSetSensorRegister(0xc6, 0x00);
      vxdSetSensorRegister(0xc7, 0x00);
      vxdSetSensorRegister(0xcb, 0x00);
      vxdSetSensorRegister(0xcc, 0x00);
      vxdSetSensorRegister(0xcd, 0x00);
      vxdSetSensorRegister(0xbf, 0x07);
      vxdSetSensorRegister(0xc0, 0x00);
      vxdSetSensorRegister(0xc1, 0x00);
      vxdSetSensorRegister(0xb9, 0x00);
      vxdSetSensorRegister(0xba, 0x00);
      vxdSetSensorRegister(0xbb, 0x00);
      vxdSetSensorRegister(0xaa, 0x01);
      vxdSetSensorRegister(0xab, 0x01);
      vxdSetSensorRegister(0xac, 0x00);
      vxdSetSensorRegister(0xad, 0x05);
      vxdSetSensorRegister(0xae, 0x06);
      vxdSetSensorRegister(0xaf, 0x0e);
      vxdSetSensorRegister(0xb0, 0x0b);
      vxdSetSensorRegister(0xb1, 0x07);
      vxdSetSensorRegister(0xb2, 0x06);
      vxdSetSensorRegister(0xb3, 0x17);
      vxdSetSensorRegister(0xb4, 0x0e);
      vxdSetSensorRegister(0xb5, 0x0e);
      vxdSetSensorRegister(0xd0, 0x09);
      vxdSetSensorRegister(0xd1, 0x00);
      vxdSetSensorRegister(0xd2, 0x00);
      vxdSetSensorRegister(0xd6, 0x08);
      vxdSetSensorRegister(0xd7, 0x00);
      vxdSetSensorRegister(0xd8, 0x00);
      vxdSetSensorRegister(0xd9, 0x00);
      vxdSetSensorRegister(0xda, 0x00);
      vxdSetSensorRegister(0xdb, 0x00);
      vxdSetSensorRegister(0xd3, 0x0a);
      vxdSetSensorRegister(0xd4, 0x00);
      vxdSetSensorRegister(0xd5, 0x00);
      vxdSetSensorRegister(0xa4, 0x00);
      vxdSetSensorRegister(0xa5, 0x00);
      vxdSetSensorRegister(0xa6, 0x77);
      vxdSetSensorRegister(0xa7, 0x77);
      vxdSetSensorRegister(0xa8, 0x77);
      vxdSetSensorRegister(0xa9, 0x77);
      vxdSetSensorRegister(0xa1, 0x80);
      vxdSetSensorRegister(0xa2, 0x80);
      vxdSetSensorRegister(0xfe, 0x01);
      vxdSetSensorRegister(0xdf, 0x0d);
      vxdSetSensorRegister(0xdc, 0x25);
      vxdSetSensorRegister(0xdd, 0x30);
      vxdSetSensorRegister(0xe0, 0x77);
      vxdSetSensorRegister(0xe1, 0x80);
      vxdSetSensorRegister(0xe2, 0x77);
      vxdSetSensorRegister(0xe3, 0x90);
      vxdSetSensorRegister(0xe6, 0x90);
      vxdSetSensorRegister(0xe7, 0xa0);
      vxdSetSensorRegister(0xe8, 0x90);
      vxdSetSensorRegister(0xe9, 0xa0);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0xf2, 0x0f);
      vxdSetSensorRegister(0xfe, 0x00);
      vxdSetSensorRegister(0x05, 0x02);
      vxdSetSensorRegister(0x06, 0x80);
      vxdSetSensorRegister(0x07, 0x00);
      vxdSetSensorRegister(0x08, 0x30);
      return 0;
   }

   /**
    * Writes one byte, the low 8 bits of data. It records and returns 51 on failure and 0
    * otherwise.
    */
   private long vxdSetSensorRegister(int addr, int data) {
      byte[] dataBuf = new byte[1];
      dataBuf[0] = (byte) data;
      if (!m_au3826.SetSensorRegister((short) addr, (short) 1, dataBuf)) {
         m_ErrorCode = 51;
         return 51;
      }
      m_ErrorCode = 0;
      return 0;
   }

   /**
    * The direction picks the request: 0x40 with 0x08 to write, and 0xC0 with 0x09 to read, at
    * index 0x1C24. The interface status is recorded and returned unchanged.
    */
   private long vxdWriteIntgTime(byte[] intgTime, int length, boolean isWrite) {
      int requestType;
      int request;
      if (isWrite) {
         requestType = 0x40;
         request = 0x08;
      } else {
         requestType = 0xC0;
         request = 0x09;
      }
      int value = 0;
      int index = 0x1C24;
      m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, intgTime, length);
      return m_ErrorCode;
   }

   private long vxdReadIntgTime(byte[] intgTime, int length) {
      return vxdWriteIntgTime(intgTime, length, false);
   }

   private void DumpFile(String fileName, byte[] buffer) {
   }

   /**
    * Brackets one stream read with start and stop requests. A null buffer gives 3, and a start
    * failure returns before reading. A stop failure replaces the read status; otherwise the read
    * status is returned.
    */
   private long vxdReadData(byte[] buffer, long size, boolean bDump) {
      long TXRcount = size + 511;
      int uiTransferSize = m_transferParams.dwTransferSize;
      long result = 0;
      if (buffer == null) {
         return 3;
      }
      long dwErr = vxdStartSendingImage(bDump);
      if (dwErr != 0) {
         return dwErr;
      }
      // round the transfer up to a multiple of 512 bytes
      TXRcount -= TXRcount % 512;
      // Example: 200,000 + 511 = 200,511, minus 319 leaves 200,192 bytes, and the buffer must hold
      // at least that many.
      uiTransferSize = m_transferParams.dwTransferSize;
      dwErr = vxdReadStream(buffer, (int) TXRcount, uiTransferSize);
      result = dwErr;
      dwErr = vxdStopSendingImage();
      if (dwErr != 0) {
         return dwErr;
      }
      return result;
   }

   /**
    * Uses request 3 when bDump is set and 1 otherwise. Any non-zero status becomes 2.
    */
   protected long vxdStartSendingImage(boolean bDump) {
      int requestType = 0x40;
      int request = bDump ? 3 : 1;
      if (getSGUsbInterface().fduUSBControlMessage(requestType, request, 0, 0, null, 0) != 0) {
         return 2;
      }
      return 0;
   }

   /**
    * Reads sizeofBuffer bytes in chunks of transferSize, shrinking the last chunk, and appends
    * each chunk at the running offset. Example: 1,920,000 bytes at 10,240 per read takes 187 full
    * reads and one of 5,120. A negative count stops the loop with 53, and a short read leaves more
    * for the next round.
    */
   private long vxdReadStream(byte[] buffer, int sizeofBuffer, int transferSize) {
      long dwStatus = 0;
      int dwTotalBytesRead = 0;
      int dwBytesRead = 0;
      byte[] part_buffer = new byte[transferSize];
      for (int dwBytesToRead = sizeofBuffer; dwBytesToRead > 0; dwBytesToRead -= dwBytesRead) {
         if (dwBytesToRead < transferSize) {
            transferSize = dwBytesToRead;
         }
         dwBytesRead = (int) getSGUsbInterface().fduUSBBulkRead(transferSize, part_buffer);
         if (dwBytesRead < 0) {
            dwStatus = 53;
            break;
         }
         for (int i = 0; i < dwBytesRead; i++) {
            buffer[dwTotalBytesRead + i] = part_buffer[i];
         }
         dwTotalBytesRead += dwBytesRead;
      }
      return dwStatus;
   }

   /**
    * Reads four bytes with request 0x16 and examines only the first.
    */
   private long vxdCheckLiveFinger(boolean[] isFinger) {
      byte[] data = new byte[4];
      int requestType = 0xC0;
      int request = 0x16;
      int value = 0;
      int index = 0;
      int length = 4;
      m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, data, length);
      // 0: finger present, 1: no finger; a failed request leaves isFinger as it was
      if (m_ErrorCode == 0 && data[0] == 0) {
         isFinger[0] = true;
      } else if (data[0] == 1) {
         isFinger[0] = false;
      }
      return m_ErrorCode;
   }

   /**
    * Selects page 2, then writes value to 0xd0, stopping at the first failed write. The & 0xff
    * turns the stored byte -2 back into 0xfe (254).
    */
   private long vxdSetGlobalSaturation(byte value) {
      long dwError = 0;
      byte[][] regs = new byte[2][2];
      regs[0][0] = (byte) 0xfe;
      regs[0][1] = 0x02;
      regs[1][0] = (byte) 0xd0;
      regs[1][1] = value;
      int numRegs = regs.length;
      for (int i = 0; i < numRegs; i++) {
         dwError = vxdSetSensorRegister(regs[i][0] & 0xff, regs[i][1]);
         if (dwError != 0) {
            break;
         }
      }
      return dwError;
   }

   private long vxdSetGainValue(int dwGainValue, boolean bDirectAccess) {
      return vxdSetGainValue(dwGainValue);
   }

   /**
    * The low 8 bits go to register 0x32, so 208 becomes 0xD0.
    */
   private long vxdSetGainValue(int dwGainValue) {
      byte gain = (byte) (0xff & dwGainValue);
      return vxdSetSensorRegister(0x32, gain);
   }

   private long vxdSetExposure(long dwExposureLine) {
      return vxdSetExposure(dwExposureLine, true);
   }

   /**
    * Selects page 0, then writes the five bits above the low byte to 0x03 and the low byte to
    * 0x04, so bits above 8191 are lost. Example: 1200 = 0x4B0 writes 0x04 and 0xB0. It stops at
    * the first failed write.
    */
   private long vxdSetExposure(long dwExposureLine, boolean bDirectAccess) {
      long dwStatus = 0;
      int exp = (int) dwExposureLine;
      dwStatus = vxdSetSensorRegister(0xfe, 0x00);
      if (dwStatus != 0) {
         return dwStatus;
      }
      dwStatus = vxdSetSensorRegister(0x03, 0x1f & (exp >> 8));
      if (dwStatus != 0) {
         return dwStatus;
      }
      dwStatus = vxdSetSensorRegister(0x04, 0xff & exp);
      return dwStatus;
   }

   @Override
   protected long vxdSetExposureByCommand(long ExposureLine) {
      long dwStatus = 0;
      byte[] Data = new byte[4];
      Data[0] = (byte) ((0xffffL & ExposureLine) >> 8);
      Data[1] = (byte) (0xffL & ExposureLine);
      int requestType = 0x40;
      if (getSGUsbInterface().fduUSBControlMessage(requestType, 0x40, 0, 0, Data, 4) != 0) {
         dwStatus = 51;
      }
      return dwStatus;
   }

   /**
    * Sends request 5 with value 1 and no data. Any non-zero status becomes 51.
    */
   public long vxdDumpFrame() {
      int requestType = 0x40;
      int request = 5;
      int value = 1;
      int index = 0;
      int length = 0;
      long dwStatus = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, null, length);
      if (dwStatus != 0) {
         dwStatus = 51;
      }
      return dwStatus;
   }

   @Override
   public long WriteFWData(byte[] fwData, int length, boolean isWrite) {
      return vxdWriteFWData(0, fwData, length, isWrite);
   }

   @Override
   public long WriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) {
      return vxdWriteFWData(baseOffset, fwData, length, isWrite);
   }

   /**
    * Addresses are offsets into user space: baseOffset 0x10 reaches 0x212E + 0x10 = 0x213E. The
    * sum is cast to short for the camera calls, and a failure records and returns 51.
    */
   public long vxdWriteFWData(int baseOffset, byte[] fwData, int length, boolean isWrite) {
      boolean success = false;
      int offset = 0;
      if (isWrite) {
         success = m_au3826.EEPROMWrite((short) (offset + baseOffset + MAP_ADDR_USER_SPACE), (short) length, fwData);
      } else {
         success = m_au3826.EEPROMRead((short) (offset + baseOffset + MAP_ADDR_USER_SPACE), (short) length, fwData);
      }
      if (!success) {
         m_ErrorCode = 51;
         return 51;
      }
      m_ErrorCode = 0;
      return 0;
   }

   /**
    * Always transfers MAP_LEN_LED_VALUES bytes at index 0x1C00, whatever data's length. The
    * direction picks the request as in vxdWriteIntgTime, and a non-zero status becomes 51.
    */
   public long vxdWriteLedData(byte[] data, boolean isWrite) {
      int requestType;
      int request;
      if (isWrite) {
         requestType = 0x40;
         request = 0x08;
      } else {
         requestType = 0xC0;
         request = 0x09;
      }
      int value = 0;
      int index = 0x1C00;
      int length = MAP_LEN_LED_VALUES;
      long dwStatus = getSGUsbInterface().fduUSBControlMessage(requestType, request, value, index, data, length);
      if (dwStatus != 0) {
         dwStatus = 51;
      }
      return dwStatus;
   }

   /**
    * Returns true, so every branch that tests it takes its true side.
    */
   private boolean vxdIsAPConnected() {
      return true;
   }

   private	boolean m_bModifyImage;
   private	boolean m_bBlendImage;
   private	boolean m_bIsFinger;
   /**
    * Brightness of the last frame read. ReadImageData reads an extra frame when m_curBrightness
    * differs from it.
    */
   int m_prevBrightness;
   byte[] m_fullframeBuffer;

   private DEVICE_ID_INFO m_deviceIdInfo;
   private int m_nDeviceModel;
   private   int m_nCmosType;
   /**
    * Frame read time set by SetBrightnessTable and copied into the smart-capture details.
    */
   private   long m_dwSpeedOfCapture;
   private   FakeDetectFdu09a m_pFakeDetector;
   /**
    * Clamped by SetFakeDetectionLevel. A value of 0 or below skips the touch check in IsFingerOn.
    */
   private   int m_nFakeDetectionLevel;
   byte[] m_byBackLedValues;
   /**
    * Exposure per brightness from 0 to 100, filled by SetBrightnessTable. initBrightness,
    * GetExposureTimeGainBase and SetSmartCaptureDetails index it.
    */
   private   int[] m_dwBrightnesses;
   private   int[] m_dwBrightnessesEx;
   private   SmartCapture3Fdu09a m_pSmartCapture3;
   private   boolean m_bTurnOnIRLed;
   private   boolean m_bUseSmartCapture;
   Fdu09aFwData m_pFwData;
   private   boolean m_bGainControl;
   private   int m_nMinGain;
   private   int m_nMaxGain;
   /**
    * MAX_GAIN_TABLE gain steps built by SetGainTable, stored as bytes.
    */
   byte[] m_byGains;
   private   boolean m_bSharpness;
   SmartCapture3Fdu09a.SMART_CAPTURE3_DETAIL m_pSc3Details;

   private   boolean m_bSpoofReject;
   /**
    * Brightness last passed to setBrightnessEx.
    */
   int m_curBrightness;
   TRANSFER_PARAMS m_transferParams;
   NexLiveFingerDetector m_nlfdEngine;
   boolean m_bNexIdEnabled;
   boolean m_bLiveFingerLogEnable;
   I2C_PARAMS m_i2cParams;
   
   /* USB Command */
   private static final int MAX_ONETIME_CONTROL_DATA_LENGTH = 0x1000;

   /**
    * Camera-level handle used for sensor registers, the EEPROM and the LED. openDevice creates it.
    */
   private ValdaTorDevice m_au3826;
   private SGLog log;

}
