package ValdaTor.Driver;

/**
 * Driver of the SDU04P (devName 5): Fdu03ISensor's driver with this reader's image size and dpi.
 */
public class Fdu04ISensor extends Fdu03ISensor
{
    public Fdu04ISensor()
    {
        // Size and dpi come from ISensor's SG_FDU04 constants.
        super(SG_FDU04_IMAGE_WIDTH, SG_FDU04_IMAGE_HEIGHT, SG_FDU04_IMAGE_DPI);
    }
}
