package ValdaTor.FDxSDKPro;

/**
 * The finger view a template is made from, and each view a template holds.
 */
public class SGFingerInfo {
	public int FingerNumber;
	public int ViewNumber;
	public int ImpressionType;
	public int ImageQuality;
}
