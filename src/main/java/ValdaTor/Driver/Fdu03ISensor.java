package ValdaTor.Driver;

/**
 * Driver of the SDU03P (devName 4) and, through the classes extending it with their own image size
 * and dpi, of the other plain USB readers: SDU04P, U20, UPx, U10, U20A and U20AP. No native library:
 * only ISensor's vendor requests, and a frame is width * height upright gray bytes.
 */
public class Fdu03ISensor extends ISensor
{
    /**
     * openDevice sends this to the reader until a caller sets another brightness.
     */
    private static final int DEFAULT_BRIGHTNESS = 50;
    // exposure sent for brightness 100; lower brightness scales it linearly
    private static final int MAX_EXPOSURE = 1200;

    private final int m_Width;
    private final int m_Height;
    private final int m_DPI;
    private long m_FWVersion;

    public Fdu03ISensor()
    {
        this(SG_FDU03_IMAGE_WIDTH, SG_FDU03_IMAGE_HEIGHT, SG_FDU03_IMAGE_DPI);
    }

    protected Fdu03ISensor(int width, int height, int dpi)
    {
        m_Width = width;
        m_Height = height;
        m_DPI = dpi;
        // Holds one bulk read; a read never asks for more than width * height bytes.
        m_ImageBuffer = new byte[width * height];
        m_Brightness = DEFAULT_BRIGHTNESS;
        m_UseSensor_LED = true;
        m_iFakeDetectionLevel = FAKE_DETECTION_LEVEL_DEFAULT;
    }

    private long NotSupported()
    {
        // Every unsupported call stores 61 in m_ErrorCode and returns it.
        return m_ErrorCode = 61L;
    }

    /**
     * Opens the device selectDevice found: reads its firmware version and applies the brightness.
     */
    @Override
    public long openDevice(long deviceID)
    {
        USBDeviceDescriptor descriptor = new USBDeviceDescriptor();
        m_ErrorCode = getDeviceDescriptor(descriptor);
        // A failed descriptor read skips both the firmware version and the brightness.
        if (m_ErrorCode == 0)
        {
            m_FWVersion = descriptor.bcdDevice;
            // The reader gets the stored brightness on every open, 50 until a caller changes it.
            m_ErrorCode = setBrightnessEx(m_Brightness, true);
        }
        return m_ErrorCode;
    }

    @Override
    public long closeDevice()
    {
        if (getSGUsbInterface() == null)
            return m_ErrorCode = 2L;
        getSGUsbInterface().fduUSBCloseValdaTor();
        return m_ErrorCode = 0L;
    }

    @Override
    public long close()
    {
        // The result of closeDevice is dropped; close always returns 0.
        closeDevice();
        return 0L;
    }

    @Override
    public long dumpFrame()
    {
        return NotSupported();
    }

    /**
     * Index 0 is the fake detection level; the readers have no other data.
     */
    @Override
    public void writeData(byte address, byte data)
    {
        // A byte above 127 becomes a negative level here.
        if (address == 0)
            m_iFakeDetectionLevel = data;
        m_ErrorCode = (address == 0) ? 0L : 61L;
    }

    @Override
    public byte readData(byte address)
    {
        // Any other address reads as -1.
        return (address == 0) ? (byte)m_iFakeDetectionLevel : -1;
    }

    /**
     * Only code 2, setting the fake detection level from data[0], is supported.
     */
    @Override
    public long SetGetData(int cmd, byte[] data)
    {
        if (cmd != 2)
            return NotSupported();
        // data must hold at least one byte.
        m_iFakeDetectionLevel = data[0];
        return m_ErrorCode = 0L;
    }

    @Override
    public long WriteFWData(byte[] func_data, int func_size, boolean func_type)
    {
        return NotSupported();
    }

    @Override
    public long WriteFWData(int cmd, byte[] func_data, int func_size, boolean func_type)
    {
        return NotSupported();
    }

    @Override
    public long getDeviceInfo(DeviceInfoParam info)
    {
        info.comPort = USB;
        info.imageWidth = m_Width;
        info.imageHeight = m_Height;
        info.imageDPI = m_DPI;
        info.brightness = m_Brightness;
        info.contrast = m_Contrast;
        info.gain = m_ExpGain;
        info.FWVersion = m_FWVersion;
        // The other fields are filled even when the serial read fails; the result reports only
        // that read.
        return m_ErrorCode = vxdReadSerialNum(info.deviceSN);
    }

    @Override
    public long getImage(byte[] buffer)
    {
        return m_ErrorCode = captureImage(buffer, false, null, null, null);
    }

    /**
     * Captures once a finger is on the reader; 54 when none came within timeout milliseconds.
     */
    @Override
    public long getLiveImageEx(byte[] buffer, long timeout, long brightness, long contrast)
    {
        boolean[] finger = new boolean[1];
        long start = System.currentTimeMillis();
        // The do-while polls at least once, even with a timeout of 0. A failed poll does not end
        // the wait; the next poll starts at once.
        do
        {
            if (getStatusOfTouchChip(finger) == 0 && finger[0])
                return getImage(buffer);
        } while (System.currentTimeMillis() - start < timeout);
        return m_ErrorCode = 54L;
    }

    /**
     * The finger-status request answers 0 when a finger is on the reader, 1 when none is.
     */
    @Override
    public long getStatusOfTouchChip(boolean[] pIsLiveFinger)
    {
        // 0xC0 is a vendor request from device to host. Only data[0] of the 4 bytes is used.
        byte[] data = new byte[4];
        if (getSGUsbInterface().fduUSBControlMessage(0xC0, 0x16, 0, 0, data, 4) != 0)
            return m_ErrorCode = 2L;
        // On a failed request pIsLiveFinger keeps its old value.
        pIsLiveFinger[0] = (data[0] == 0);
        return m_ErrorCode = 0L;
    }

    @Override
    public long captureImage(byte[] pRawImage, boolean bApplyContrast, int[] puImageWidth, int[] puImageHeight, boolean[] pIsLiveFinger)
    {
        return captureImage(pRawImage, bApplyContrast, false, puImageWidth, puImageHeight, pIsLiveFinger);
    }

    /**
     * Reads one frame between the start and stop requests, in as many bulk reads as the reader
     * needs. A refused start gives 52, a failed bulk read 53.
     */
    @Override
    public long captureImage(byte[] pRawImage, boolean bApplyContrast, boolean bEnableFakeDetection, int[] puImageWidth, int[] puImageHeight, boolean[] pIsLiveFinger)
    {
        // Nothing is sent to the reader, and m_ErrorCode keeps its old value.
        if (pRawImage == null)
            return 3L;
        int size = m_Width * m_Height;
        long err = (vxdStartSendingImage() == 0) ? 0L : 52L;
        for (int read = 0; err == 0 && read < size; )
        {
            // pRawImage must hold width * height bytes. Each read asks only for what is still
            // missing.
            int count = (int)getSGUsbInterface().fduUSBBulkRead(size - read, m_ImageBuffer);
            if (count < 0)
                err = 53L;
            else
                System.arraycopy(m_ImageBuffer, 0, pRawImage, read, count);
            // After a failure count is negative, but err has already ended the loop.
            read += count;
        }
        // The stop request is sent after every start request, even a refused one or a failed read.
        vxdStopSendingImage();
        // The size is reported even when the capture failed.
        if (puImageWidth != null)
            puImageWidth[0] = m_Width;
        if (puImageHeight != null)
            puImageHeight[0] = m_Height;
        return err;
    }

    /**
     * Brightness 0..100 is sent as an exposure of 0..MAX_EXPOSURE lines; bUserSet keeps it as the
     * reader's brightness.
     */
    @Override
    public long setBrightnessEx(int brightness, boolean bUserSet)
    {
        // Computed in long and not clamped. If MAX_BRIGHTNESS is 100, brightness 50 sends 600 and
        // 150 sends 1800.
        long err = setExposureEx((long)brightness * MAX_EXPOSURE / MAX_BRIGHTNESS, m_ExpGain);
        // With bUserSet false the exposure changes but m_Brightness stays. SmartCapture3Fdu09a.End
        // relies on this to restore it.
        if (err == 0 && bUserSet)
            m_Brightness = brightness;
        return err;
    }

    @Override
    public long setExposureEx(long exposure, long ExpGain)
    {
        // Only the exposure reaches the reader. ExpGain is only recorded, and only when the
        // exposure was accepted.
        m_ErrorCode = vxdSetExposureByCommand(exposure);
        if (m_ErrorCode == 0)
            m_ExpGain = (int)ExpGain;
        return m_ErrorCode;
    }
}
