package ValdaTor.FDxSDKPro;

/**
 * The size and resolution of an image handed to CreateIsoCompactTemplateNoHeader.
 */
public class SGFPImageInfo {
	public int ImageWidth;
	public int ImageHeight;
	public int ImageDPI;
}
