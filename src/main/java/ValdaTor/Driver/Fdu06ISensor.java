package ValdaTor.Driver;

/**
 * Driver of the UPx (devName 7): Fdu03ISensor's driver with this reader's image size and dpi.
 */
public class Fdu06ISensor extends Fdu03ISensor
{
    public Fdu06ISensor()
    {
        // Size and dpi come from ISensor's SG_FDU06 constants.
        super(SG_FDU06_IMAGE_WIDTH, SG_FDU06_IMAGE_HEIGHT, SG_FDU06_IMAGE_DPI);
    }
}
