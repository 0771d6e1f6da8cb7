package ValdaTor.FDxSDKPro;

/**
 * The views of a template record: TotalSamples of them, each described in SampleInfo.
 */
public class SGANSITemplateInfo {
	public static final int MAX_SAMPLES = 16;
	public int TotalSamples;
	public SGFingerInfo[] SampleInfo = new SGFingerInfo[MAX_SAMPLES];

	public SGANSITemplateInfo() {
		// Every slot is filled, so callers can write into SampleInfo[i] directly.
		for (int i = 0; i < MAX_SAMPLES; i++)
			SampleInfo[i] = new SGFingerInfo();
	}
}
