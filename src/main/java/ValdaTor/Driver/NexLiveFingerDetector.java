package ValdaTor.Driver;

/**
 * The live-finger detection engine the Alcor sensors consult when one is attached. No engine is
 * attached in this SDK (m_bNexIdEnabled stays false), so the sensors see null and the
 * FakeDetection* calls report the engine not ready.
 */
public interface NexLiveFingerDetector {
	int GetNumOfThresholds();

	int GetThreshold();

	double GetThresholdValue();

	double GetScore();

	int GetDefaultThreshold();
}
