package ValdaTor.Driver;

/**
 * The live-finger check of the Alcor sensors (FakeDetectFdu08a and FakeDetectFdu10a are this
 * class): at a fake detection level above 0 a capture counts as live only when the sensor's touch
 * status says a finger is on the reader.
 */
public class FakeDetectFdu09a
{
    ISensor m_pSensor;

    /**
     * Always returns 0; IsLiveFinger and smart capture use the sensor kept here.
     */
    public long initialize(ISensor sensor, int deviceModel, int cmosType, int imageWidth, int imageHeight, int fakeDetectionLevel, byte[] deviceSN, boolean bLog)
    {
        m_pSensor = sensor;
        return 0;
    }

    boolean IsLiveFinger(int fakeDetectionLevel)
    {
        // Starts false, so a status call that does not set it counts as no finger.
        boolean[] bFingerOn = new boolean[1];
        if (fakeDetectionLevel <= 0)
            return true;
        m_pSensor.getStatusOfTouchChip(bFingerOn);
        return bFingerOn[0];
    }

    public void close()
    {
        m_pSensor = null;
    }
}
