/*
 * Abstract base for the vendor's USB fingerprint sensor drivers. selectDevice scans the attached
 * USB devices for this vendor ID and a product ID that fits the requested device code, and stores
 * the match in the shared SGUsbInterface. The other helpers send USB control transfers through
 * that same wrapper: LED and IR LED, start and stop of image streaming, serial number, exposure,
 * device descriptor and fake detection level. Subclasses supply opening, capture and firmware
 * access. Most methods record their status in m_ErrorCode, which getError returns.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public abstract class ISensor implements IFwDataReaderWriter
{
    ///////////////////////////////////////////
    private static final String TAG = "ValdaTor.Driver.ISensor";
    ///////////////////////////////////////////
    
    ///////////////////////////////////////////
    // For Auto Detect
    private static final int VALDATOR_USB_VID = 0x1162;
    /**
     * Product IDs that selectDevice compares with UsbDevice.getProductId, always together with
     * VALDATOR_USB_VID. Each ID is accepted only when devID is SG_DEV_AUTO or the device code
     * paired with it in selectDevice.
     */
    public static final int VALDATOR_SDU03P_PID = 0x1000;
    public static final int VALDATOR_SDU04P_PID = 0x2000;
    public static final int VALDATOR_U20_PID = 0x2200;
    public static final int VALDATOR_U20_BA_PID = 0x22BA;
    public static final int VALDATOR_UPx_PID = 0x2201;
    public static final int VALDATOR_UPx_P_PID = 0x2301;
    public static final int VALDATOR_U10_PID = 0x2203;
    public static final int VALDATOR_U10A_PID = 0x2303;
    public static final int VALDATOR_U20AP_PID = 0x2220;
    public static final int VALDATOR_U20A_PID = 0x2240;
    public static final int VALDATOR_U20ASFX_PID = 0x2250;
    public static final int VALDATOR_U30_PID = 0x2400;
    public static final int VALDATOR_U20AP_ALCOR_PID = 0x2360;
    public static final int VALDATOR_U30A_PID = 0x2410;
    public static final int VALDATOR_UAIR_PID = 0x2500;

    // For Dev Status
    protected static final int USB = 0x03BD;
    protected static final int MAX_DEVS = 10;
    protected static final int MAX_BRIGHTNESS = 100;

    // For Sensor Chip Type in Sensor Info
    protected static final int VXD_SENSOR_CHIP_TYPE_GC2145     = 0x06;
    /**
     * GC2145 and ST77A share one value, so a chip type reported as 0x06 cannot be told apart by
     * these constants.
     */
    protected static final int VXD_SENSOR_CHIP_TYPE_ST77A      = 0x06;
    protected static final int VXD_SENSOR_CHIP_TYPE_SIDO020A   = 0x05;
    protected static final int VXD_SENSOR_CHIP_TYPE_POA030R    = 0x04;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130_REV1 = 0x02;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130     = 0x01;
    protected static final int VXD_SENSOR_CHIP_TYPE_UNKNOWN    = 0x00;

    // Fake detection levels
    protected static final int FAKE_DETECTION_LEVEL_DEFAULT    = 0x01;
    /**
     * DEFAULT and LEVEL_1 are the same value. vxdGetFakeDetectionLevel falls back to LEVEL_1 when
     * it cannot query the device.
     */
    protected static final int FAKE_DETECTION_LEVEL_1          = 0x01;
    protected static final int FAKE_DETECTION_LEVEL_2          = 0x02;

    ///////////////////////////////////////////
    //DEVICE
    protected static final int SG_DEV_FDU03    = 0x04;
    protected static final int SG_DEV_FDU04    = 0x05;
    protected static final int SG_DEV_FDU05    = 0x06;
    protected static final int SG_DEV_FDU06    = 0x07;
    protected static final int SG_DEV_FDU07    = 0x08;
    protected static final int SG_DEV_FDU07A   = 0x09;
    protected static final int SG_DEV_FDU08    = 0x0A;
    protected static final int SG_DEV_FDU08P   = 0x0B;
    protected static final int SG_DEV_FDU06P   = 0x0C;
    protected static final int SG_DEV_FDUSDA   = 0x0D;
    protected static final int SG_DEV_FDUSDA_BLE   = 0x0E;
    protected static final int SG_DEV_FDU08X   = 0x0F;
    protected static final int SG_DEV_FDU09    = 0x10;
    protected static final int SG_DEV_FDU08A   = 0x11;
    protected static final int SG_DEV_FDU09A   = 0x12;
    protected static final int SG_DEV_FDU10A   = 0x13;
    protected static final int SG_DEV_AUTO     = 0xFF;


    /**
     * These codes reuse the FDU values: U20 equals FDU05, UPX equals FDU06, UPXP equals FDU06P,
     * U10 equals FDU07, U10A equals FDU07A, U20A equals FDU08 and U20AP equals FDU08P. For
     * example, selectDevice(SG_DEV_FDU05) behaves exactly like selectDevice(SG_DEV_U20).
     */
    protected static final int SG_DEV_U20      = 0x06;
    protected static final int SG_DEV_UPX      = 0x07;
    protected static final int SG_DEV_UPXP     = 0x0C;
    protected static final int SG_DEV_U10      = 0x08;
    protected static final int SG_DEV_U10A     = 0x09;
    protected static final int SG_DEV_U20A     = 0x0A;
    protected static final int SG_DEV_U20AP    = 0x0B;

    protected static final int SG_FDU03_IMAGE_WIDTH = 260;
    protected static final int SG_FDU03_IMAGE_HEIGHT = 300;
    protected static final int SG_FDU03_IMAGE_DPI = 500;
    protected static final int SG_FDU04_IMAGE_WIDTH = 258;
    protected static final int SG_FDU04_IMAGE_HEIGHT = 336;
    protected static final int SG_FDU04_IMAGE_DPI = 508;
    protected static final int SG_FDU05_IMAGE_WIDTH = 300;
    protected static final int SG_FDU05_IMAGE_HEIGHT = 400;
    protected static final int SG_FDU05_IMAGE_DPI = 500;
    protected static final int SG_FDU06_IMAGE_WIDTH = 260;
    protected static final int SG_FDU06_IMAGE_HEIGHT = 300;
    protected static final int SG_FDU06_IMAGE_DPI = 500;
    protected static final int SG_FDU06P_IMAGE_WIDTH = 260;
    protected static final int SG_FDU06P_IMAGE_HEIGHT = 300;
    protected static final int SG_FDU06P_IMAGE_DPI = 500;
    protected static final int SG_FDU07_IMAGE_WIDTH = 252;
    protected static final int SG_FDU07_IMAGE_HEIGHT = 330;
    protected static final int SG_FDU07_IMAGE_DPI = 500;
    protected static final int SG_FDU08_IMAGE_WIDTH = 300;
    protected static final int SG_FDU08_IMAGE_HEIGHT = 400;
    protected static final int SG_FDU08_IMAGE_DPI = 500;
    protected static final int SG_FDU08P_IMAGE_WIDTH = 300;
    protected static final int SG_FDU08P_IMAGE_HEIGHT = 400;
    protected static final int SG_FDU08P_IMAGE_DPI = 500;
    protected static final int SG_FDUSDA_IMAGE_WIDTH = 300;
    protected static final int SG_FDUSDA_IMAGE_HEIGHT = 400;
    protected static final int SG_FDUSDA_IMAGE_DPI = 500;
    protected static final int SG_FDU09_IMAGE_WIDTH = 400;
    protected static final int SG_FDU09_IMAGE_HEIGHT = 500;
    protected static final int SG_FDU09_IMAGE_DPI = 500;
    protected static final int SG_FDU10_IMAGE_WIDTH = 500;
    protected static final int SG_FDU10_IMAGE_HEIGHT = 700;
    protected static final int SG_FDU10_IMAGE_DPI = 500;

    // USB related definition
    private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
    private Context m_AppCtx = null;

    // Error code
    protected long m_ErrorCode;

    protected int m_Brightness;
    protected int m_Contrast;
    protected int m_ExpGain; 
    protected byte[] m_ImageBuffer;    
    
    /**
     * When false, setLedOnEx sends "off" even if "on" was requested.
     */
    protected boolean m_UseSensor_LED;

    /**
     * Returned unchanged by HowToDetectFinger. Nothing in this class assigns it.
     */
    protected long m_howToDetectFinger;

    // for set IR LED 
    protected boolean m_bIRLedPopulated;
    /**
     * Desired IR LED state. setIRLedOn sends it and getStatusOfIRLed reports it; neither reads the
     * hardware.
     */
    protected boolean m_bTurnOnIRLed;

    // AutoOn flag
    protected boolean m_AutoOnFlag;
    
    // fake detection level
    protected int m_iFakeDetectionLevel;
    
    ///////////////////////////////////////////
    protected void finalize() throws Throwable
    {
        // Drops the references to the USB wrapper and the image buffer before the superclass
        // finalizer runs.
        mSGUsbInterface = null;
        m_ImageBuffer = null;
        super.finalize();
    }

    /**
     * Returns true for any input, so every image passes this check.
     */
    protected boolean jniIsFingerprintImage(int Width, int Height, byte[] Image, int iFakeDetectionLevel)
    {
        // Do not support fingerprint image check.
        return true;
    }

    public void setSGUsbInterface(SGUsbInterface SGUsbInterface) 
    {
        mSGUsbInterface = SGUsbInterface;
    }

    public SGUsbInterface getSGUsbInterface() 
    {
        return mSGUsbInterface;
    }

    public long getError()
    {
        return m_ErrorCode;
    }

    public void setApplicationContext(Context appContext) 
    {
        m_AppCtx = appContext;
    }

    public Context getApplicationContext() 
    {
        return m_AppCtx;
    }
    
    /**
     * Returns 0 and stores the device in the wrapper on the first match, otherwise 55; the result
     * is also copied to m_ErrorCode. Each device's product ID is tested against every family that
     * devID allows, in the order written. The first hit breaks the loop, so with SG_DEV_AUTO and
     * several sensors attached, the map's iteration order decides which one wins. Example: devID
     * SG_DEV_U20 and one attached device with product ID VALDATOR_U20_BA_PID fails the first U20
     * check, passes the second, and returns 0.
     */
    public long selectDevice(long devID)
    {
        long result = 55L;
        UsbDevice usbDev;
        int productID;
                
        // The device map comes from the wrapper's UsbManager, so the wrapper must be able to
        // supply one before this is called.
        HashMap<String, UsbDevice> usbDevices = getSGUsbInterface().getUsbManager().getDeviceList();
        // With no attached USB devices the loop is skipped and the result stays 55.
        if(usbDevices.size() > 0)
        {
            Collection<UsbDevice> usbDeviceCollection = usbDevices.values();
            for(int i = 0; i < usbDeviceCollection.size(); i++)
            {
                // The value collection is converted to an array again on each pass and indexed by
                // i.
                usbDev = (UsbDevice)usbDeviceCollection.toArray()[i];
                productID = usbDev.getProductId();

                if((devID == SG_DEV_FDU03) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_SDU03P_PID == productID)
                    {
                        Log.d(TAG, "Found SDU03P");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                if((devID == SG_DEV_FDU04) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_SDU04P_PID == productID )
                    {
                        Log.d(TAG, "Found SDU04P");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                if((devID == SG_DEV_U20) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U20_PID == productID)
                    {
                        Log.d(TAG, "Found U20");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                // U20 is matched under two product IDs, VALDATOR_U20_PID and VALDATOR_U20_BA_PID,
                // both under the SG_DEV_U20 code.
                if((devID == SG_DEV_U20) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U20_BA_PID == productID)
                    {
                        Log.d(TAG, "Found U20");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                // Both UPx product IDs map to the single SG_DEV_UPX code.
                if((devID == SG_DEV_UPX) || (devID == SG_DEV_AUTO))
                {
                    if((VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_UPx_PID == productID) ||
                       (VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_UPx_P_PID == productID)
                       )
                    {

                        Log.d(TAG, "Found UPx");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                if((devID == SG_DEV_U10) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U10_PID == productID)
                    {
                        Log.d(TAG, "Found U10");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                // The U10A match logs the same text as U10, so the log alone does not distinguish
                // them.
                if((devID == SG_DEV_U10A) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U10A_PID == productID)
                    {
                        Log.d(TAG, "Found U10");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                if((devID == SG_DEV_U20A) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U20A_PID == productID)
                    {
                        Log.d(TAG, "Found U20A");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }
                if((devID == SG_DEV_U20AP) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U20AP_PID == productID)
                    {
                        Log.d(TAG, "Found U20AP");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }

                // The U20AP variant with VALDATOR_U20AP_ALCOR_PID is selected by SG_DEV_FDU08A, not
                // by SG_DEV_U20AP.
                if((devID == SG_DEV_FDU08A) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U20AP_ALCOR_PID == productID)
                    {
                        Log.d(TAG, "Found U20AP-A");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }
                // U30A hardware is selected by SG_DEV_FDU09A, and UAIR below by SG_DEV_FDU10A, not
                // by a U-series code.
                if((devID == SG_DEV_FDU09A) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_U30A_PID == productID)
                    {
                        Log.d(TAG, "Found U30A");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }
                if((devID == SG_DEV_FDU10A) || (devID == SG_DEV_AUTO))
                {
                    if(VALDATOR_USB_VID == usbDev.getVendorId() &&
                            VALDATOR_UAIR_PID == productID)
                    {
                        Log.d(TAG, "Found UAIR");
                        result = 0L;
                        getSGUsbInterface().setDevice(usbDev);
                        break;
                    }
                }
            }
        }
        // When nothing matches, setDevice is not called, so the wrapper keeps whatever device an
        // earlier call stored.
        m_ErrorCode = result;
        return result;
    }

    /**
     * Reopens by calling openDevice directly; nothing is closed first.
     */
    public long resetDevice(long deviceID) 
    {
        return openDevice(deviceID);
    }

    public long setLedOn(boolean on)
    {
        return setLedOnEx(on);
    }

    /**
     * Returns 2 if there is no wrapper. The LED is controlled with vendor request 0x11, whose
     * value is 1 for on and 0 for off, with no data stage. If no device has been selected, no
     * transfer is sent and the result is 0.
     */
    protected long setLedOnEx(boolean on)
    {
        if(getSGUsbInterface() == null)
        {
            m_ErrorCode = 2L;
            return 2L;
        }

        m_ErrorCode = 0L;

        if(!m_UseSensor_LED)
            on = false;

        int setValue = 0x00;
        if(on)
            setValue = 0x01;
        
        int requestType = 0x40;   // Vendor Device OUT
        //                  requestType      request           value      index   buffer  length
        if(getSGUsbInterface().getDevice() != null)
            m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, 0x11, setValue, 0, null, 0);   // Length param should be set as 0.

        // Collapses any nonzero transfer result, such as a negative error, into 2.
        if(m_ErrorCode != 0)
            m_ErrorCode = 2L;

        return m_ErrorCode;
    }

    /**
     * A brightness above MAX_BRIGHTNESS (100) returns 3 without updating m_ErrorCode. Smaller
     * values, including negative ones, go to setBrightnessEx with on set to true.
     */
    public long setBrightness(int brightness)
    {
        if(brightness > MAX_BRIGHTNESS)
            return 3L;

        m_ErrorCode = setBrightnessEx(brightness, true);
        return m_ErrorCode;
    }

    /**
     * Returns the device descriptor's bcdDevice field, or 0 if the descriptor read fails.
     * bcdDevice is a short, so a high byte of 0x80 or more widens to a negative long.
     */
    protected long getFirmwareVersion()
    {
        int nFirmwareVersion = 0;
        USBDeviceDescriptor deviceDescriptor = new USBDeviceDescriptor();

        if(getDeviceDescriptor(deviceDescriptor) == 0)
            nFirmwareVersion = deviceDescriptor.bcdDevice;

        return nFirmwareVersion;
    }

    /**
     * Sends the standard GET_DESCRIPTOR request for the 18-byte device descriptor, with wValue (1
     * << 8) | 0 = 0x0100. Only a negative transfer result counts as failure here; other helpers
     * treat any nonzero result as failure. On success every field of pDeviceDescriptor is filled.
     */
    protected long getDeviceDescriptor(USBDeviceDescriptor pDeviceDescriptor)
    {
        byte[] deviceDescriptor = new byte[18];

        int requestType = 0x80;   // Standard Device IN
        int descriptorType = 0x01; // device descriptor
        int descriptorIdx = 0x00;
        int languageID = 0x0000;
        int descriptorSize = 18;

        // request 0x06: GET_DESCRIPTOR
        if(getSGUsbInterface().fduUSBControlMessage(requestType, 
                                                    0x06, 
                                                    (descriptorType << 8) | descriptorIdx, 
                                                    languageID, 
                                                    deviceDescriptor, 
                                                    descriptorSize) < 0)
        {
            return 2L;
        }

        pDeviceDescriptor.bLength = deviceDescriptor[0];
        pDeviceDescriptor.bDescriptorType = deviceDescriptor[1];        
        // Two-byte fields are little-endian: the high byte is loaded first and then shifted and
        // combined with the low byte. The & 0xFF stops a low byte such as 0x80 from sign-extending
        // over the high byte. Example: bytes 12 = 0x34 and 13 = 0x12 give bcdDevice 0x1234.
        pDeviceDescriptor.bcdUSB = deviceDescriptor[3];
        pDeviceDescriptor.bcdUSB =  (short) (pDeviceDescriptor.bcdUSB << 8 | (deviceDescriptor[2] & 0xFF));    
        pDeviceDescriptor.bDeviceClass = deviceDescriptor[4];
        pDeviceDescriptor.bDeviceSubClass = deviceDescriptor[5];
        pDeviceDescriptor.bDeviceProtocol = deviceDescriptor[6];
        pDeviceDescriptor.bMaxPacketSize0 = deviceDescriptor[7];
        pDeviceDescriptor.idVendor = deviceDescriptor[9];
        pDeviceDescriptor.idVendor = (short) (pDeviceDescriptor.idVendor << 8 | (deviceDescriptor[8] & 0xFF));
        pDeviceDescriptor.idProduct = deviceDescriptor[11];
        pDeviceDescriptor.idProduct = (short) (pDeviceDescriptor.idProduct << 8 | (deviceDescriptor[10] & 0xFF));
        pDeviceDescriptor.bcdDevice = deviceDescriptor[13];
        pDeviceDescriptor.bcdDevice = (short) (pDeviceDescriptor.bcdDevice << 8 | (deviceDescriptor[12] & 0xFF));
        pDeviceDescriptor.iManufacturer = deviceDescriptor[14];
        pDeviceDescriptor.iProduct = deviceDescriptor[15];
        pDeviceDescriptor.iSerialNumber = deviceDescriptor[16];
        pDeviceDescriptor.bNumConfigurations = deviceDescriptor[17];

        return 0;
    }

    public long HowToDetectFinger()
    {
        return m_howToDetectFinger;
    }
    
    /**
     * Both directions transfer exactly 15 bytes, so SN must hold at least 15 elements.
     */
    public long ReadWriteSN(byte[] SN, boolean write)
    {
        if (write)
            return vxdWriteSerialNum(SN);
        return vxdReadSerialNum(SN);
    }

    public abstract long openDevice(long deviceID);
    public abstract long closeDevice();
    public abstract long close();

    public abstract long dumpFrame();
    public abstract void writeData(byte address, byte data);
    public abstract byte readData(byte address);
    public abstract long getDeviceInfo(DeviceInfoParam deviceInfo);
    public abstract long getImage(byte[] Buffer);
    public abstract long getLiveImageEx(byte[] Buffer, long MaxExposureMS,long Brightness,long Contrast);
    public abstract long getStatusOfTouchChip(boolean[] pIsLiveFinger);
    public abstract long captureImage(byte[] pRawImage, boolean bApplyContrast, int[] puImageWidth, int[] puImageHeight, boolean[] pIsLiveFinger);
    public abstract long captureImage(byte[] pRawImage, boolean bApplyContrast, boolean bEnableFakeDetection, int[] puImageWidth, int[] puImageHeight, boolean[] pIsLiveFinger);
    public abstract long setExposureEx(long exposure, long ExpGain);
    public abstract long setBrightnessEx(int brightness,  boolean on);
    public abstract long WriteFWData(byte[] func_data,int func_size,boolean func_type);
    public abstract long WriteFWData(int cmd,byte[] func_data,int func_size,boolean func_type);
    public abstract long SetGetData(int cmd,byte[] func_data);
    
    //supplement functions
    protected long getStatusOfTouchChipEx(boolean[] pIsLiveFinger)
    {
        // Defaults for optional features return 4 until a subclass overrides them.
        return 4L;
    }

    protected long setIRLedOnEx(boolean bOn)
    {
        return 4L;
    }

    protected long resetCMOSImager()
    {
        return 4L;
    }

    /**
     * Base sensors report false; subclasses may override.
     */
    public boolean GetAcquisitionMode()
    {
        return false;
    }

    /**
     * Sends the cached m_bTurnOnIRLed. With the base setIRLedOnEx this only returns 4, so a
     * subclass override is needed for any effect.
     */
    protected long setIRLedOn()
    {
        return setIRLedOnEx(m_bTurnOnIRLed);
    }

    /**
     * A null array gives 3. Otherwise element 0 receives the cached flag and the method returns 0.
     */
    protected long getStatusOfIRLed(boolean[] pStatus)
    {
        long dwStatus = 0;
        if (pStatus == null)
            dwStatus = 3L;

        if (dwStatus == 0)
            pStatus[0] = m_bTurnOnIRLed;
        return dwStatus;
    }


    /**
     * Vendor OUT request 0x12, value 1 for on and 0 for off. There is no device check, and the raw
     * transfer result is both stored in m_ErrorCode and returned.
     */
    protected long vxdSetIrLedOn(boolean on)
    {
        int requestType = 0x40;   // Vendor Device OUT
        //                  requestType      request    value      index   buffer        length
        m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(requestType, 0x12, on ? 0x01 : 0, 0, null, 0);
        return m_ErrorCode;
    }

    /**
     * Only the POA030R chip type (0x04) reports an IR LED.
     */
    protected boolean vxdIsIRLedPopulated(long iSensorChipType)
    {
        boolean bIsIrPopulated = false;
        if (iSensorChipType == VXD_SENSOR_CHIP_TYPE_POA030R)
            bIsIrPopulated = true;

        return bIsIrPopulated;
    }

    /**
     * Vendor OUT request 0x01 with no data. Any nonzero result maps to 2; vxdStopSendingImage uses
     * request 0x02 the same way.
     */
    protected long vxdStartSendingImage()
    {
        int requestType = 0x40;

        //                  requestType     request  value  index  buffer  length
        if(getSGUsbInterface().fduUSBControlMessage(requestType,  0x01, 0, 0, null, 0) != 0)
            return 2L;

        return 0;
    }

    protected long vxdStopSendingImage()
    {
        int requestType = 0x40;

        //                  requestType     request  value  index  buffer  length
        if(getSGUsbInterface().fduUSBControlMessage(requestType,  0x02, 0, 0, null, 0) != 0)
            return 2L;

        return 0;
    }

    /**
     * Vendor IN request 0x25 reads 30 bytes. Only even offsets 0, 2, … 28 are copied, into
     * buffer[0..14]; for example sn_buf[4] becomes buffer[2]. Odd bytes are discarded, and a
     * failed transfer returns 2 before buffer is touched.
     */
    protected long vxdReadSerialNum(byte[] buffer)
    {
        byte[] sn_buf = new byte[30];

        int requestType = 0xC0;
        // serial number comes back as 15 characters, one per two bytes
        if(getSGUsbInterface().fduUSBControlMessage(requestType, 0x25, 0x00, 0x0, sn_buf, 30) != 0)
            return 2L;

        for (int i=0; i<15; i++)
                buffer[i] = sn_buf[i<<1];

        return 0;
    }

    /**
     * Mirror of vxdReadSerialNum: buffer[i] goes to offset 2*i and every odd offset stays 0. The
     * same request 0x25 is sent with the OUT direction 0x40, and buffer must hold at least 15
     * bytes.
     */
    protected long vxdWriteSerialNum(byte[] buffer)
    {
        byte[] sn_buf = new byte[30];

        for(int i=0; i<30; i++)
                sn_buf[i] = 0;
        for (int i=0; i<15; i++)
                sn_buf[i<<1] = buffer[i];

        int requestType = 0x40;

        //                  requestType     request  value  index  buffer  length
        if(getSGUsbInterface().fduUSBControlMessage(requestType, 0x25, 0x00, 0x0, sn_buf, 30) != 0)
            return 2L;
        return 0;
    }
    
    /**
     * Packs the low 32 bits of ExposureLine big-endian into 4 bytes for vendor request 0x40;
     * higher bits are dropped. Example: 0x00012345 is sent as 00 01 23 45. A failed transfer
     * returns 51.
     */
    protected long vxdSetExposureByCommand(long ExposureLine)
    {
        long dwStatus = 0L;
        byte[] Data = new byte[4];

        Data[0] = (byte)((ExposureLine & 0x00000000FF000000L) >>24);
        Data[1] = (byte)((ExposureLine & 0x0000000000FF0000L) >>16);
        Data[2] = (byte)((ExposureLine & 0x000000000000FF00L) >> 8);
        Data[3] = (byte)((ExposureLine & 0x00000000000000FFL));
        int requestType = 0x40;   // Vendor Device OUT
        //                  requestType     request  value  index  buffer  length
        if(getSGUsbInterface().fduUSBControlMessage(requestType,  0x40, 0, 0, Data, 4) != 0)
            dwStatus = 51L;

        return dwStatus;
    }

    /**
     * Without a populated IR LED no transfer is made and LEVEL_1 is returned. Otherwise vendor IN
     * request 0x31 reads one byte. On success that byte is returned after a signed cast, so values
     * from 0x80 up become negative. On failure LEVEL_1 is kept.
     */
    protected int vxdGetFakeDetectionLevel()
    {   
        int iFakeDetectionLevel = FAKE_DETECTION_LEVEL_1;
        long dwError;

        if(m_bIRLedPopulated)
        {
            byte[] Data = new byte[4];
            Data[0] = 0;
            Data[1] = 0;
            Data[2] = 0;
            Data[3] = 0;

            int requestType = 0xC0;   // Vendor Device IN

            dwError = getSGUsbInterface().fduUSBControlMessage(requestType, 0x31, 0, 0, Data, 1);
            if(dwError == 0)
                iFakeDetectionLevel = (int) Data[0];
        }
        
        return iFakeDetectionLevel;
    }
}
