package ValdaTor.Driver;

import android.content.Context;

/**
 * Smart capture of the Alcor sensors (SmartCapture4Fdu08a and SmartCapture4Fdu10a are this class):
 * captures through the sensor of its FakeDetect; at a fake detection level above 0 a capture
 * without a live finger answers ERROR_NO_LIVE_FINGER; with smart capture on, a too dark or too
 * bright image is taken again at another brightness, at most MAX_RETRIES times, and End() restores
 * the brightness.
 */
public class SmartCapture3Fdu09a
{
    /** GetImage's answer when the live-finger check fails: 2, a failed function. */
    public static final long ERROR_NO_LIVE_FINGER = 2L;
    /**
     * At most two more captures after the first, three in all.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * The mean gray is compared: below 64 brightens by BRIGHTNESS_STEP, above 224 darkens.
     */
    private static final int DARK_MEAN = 64;
    private static final int BRIGHT_MEAN = 224;
    private static final int BRIGHTNESS_STEP = 20;
    private static final int MAX_BRIGHTNESS = 100;

    /**
     * The smart capture record Fdu09aISensor fills: header, then num_of_images images.
     */
    public static class SMART_CAPTURE3_DETAIL
    {
        private static final int MAX_BRIGHTNESSES = 11;
        byte[] images;
        int size;
        int version;
        long capture_speed;
        int num_of_brightnesses;
        int[] brightnesses = new int[MAX_BRIGHTNESSES];
        int image_width;
        int image_height;
        int image_size;
        int num_of_images;

        /** Bytes of the record with one image byte: eight 4-byte fields, the brightnesses, images[1]. */
        static int length()
        {
            // 4 * (8 + 11) + 1 = 77 bytes.
            return 4 * (8 + MAX_BRIGHTNESSES) + 1;
        }
    }

    private FakeDetectFdu09a m_pFakeDetector;
    // the brightness End() restores, -1 while GetImage has not changed it, and the one set since
    private int m_nBrightness = -1;
    /**
     * Read only while m_nBrightness >= 0, so a later GetImage continues from it until End.
     */
    private int m_nCurrent;

    public SmartCapture3Fdu09a(FakeDetectFdu09a fakeDetector, SMART_CAPTURE3_DETAIL details, Context context)
    {
        m_pFakeDetector = fakeDetector;
    }

    public void Start(int fakeDetectionLevel, boolean bUseDCapture)
    {
        // Drops the saved brightness without restoring it; call End first to get it back.
        m_nBrightness = -1;
    }

    /**
     * brightness is the sensor's own brightness, which End() restores after smart capture.
     */
    public long GetImage(NexLiveFingerDetector detector, byte[] buffer, int fakeDetectionLevel, int brightness, long exposure, boolean bFirst, boolean bModify, boolean bSmartCapture)
    {
        ISensor sensor = m_pFakeDetector.m_pSensor;
        int[] width = new int[1];
        int[] height = new int[1];
        // A failed check returns before any capture, leaving buffer as it was.
        if (!m_pFakeDetector.IsLiveFinger(fakeDetectionLevel))
            return ERROR_NO_LIVE_FINGER;
        long dwErr = sensor.captureImage(buffer, bModify, width, height, null);
        // The first pass starts from the caller's brightness. Once a call has changed it, later
        // passes start from m_nCurrent.
        for (int i = 0, current = (m_nBrightness < 0) ? brightness : m_nCurrent; dwErr == 0 && bSmartCapture && i < MAX_RETRIES; i++)
        {
            long sum = 0;
            // buffer must hold the width * height the capture reported.
            int size = width[0] * height[0];
            for (int j = 0; j < size; j++)
                sum += buffer[j] & 0xFF;
            // Sums are compared instead of means, in long. For 300 x 400 pixels, a sum below
            // 7,680,000 is too dark. An empty image gets step 0 and ends the loop.
            int step = (sum < (long)DARK_MEAN * size) ? BRIGHTNESS_STEP : (sum > (long)BRIGHT_MEAN * size) ? -BRIGHTNESS_STEP : 0;
            // Clamped to 0..100; at either end next equals current and the retries stop.
            int next = Math.max(0, Math.min(MAX_BRIGHTNESS, current + step));
            if (next == current)
                break;
            if (m_nBrightness < 0)
                m_nBrightness = brightness;
            current = m_nCurrent = next;
            // bUserSet false keeps the sensor's own brightness for End to restore.
            sensor.setBrightnessEx(current, false);
            // A failed retry ends the loop, and its error is returned.
            dwErr = sensor.captureImage(buffer, bModify, width, height, null);
        }
        return dwErr;
    }

    public void End()
    {
        // Restores only when GetImage changed the brightness; a second End does nothing.
        if (m_nBrightness >= 0)
            m_pFakeDetector.m_pSensor.setBrightnessEx(m_nBrightness, false);
        m_nBrightness = -1;
    }

    public void close()
    {
        m_pFakeDetector = null;
    }
}
