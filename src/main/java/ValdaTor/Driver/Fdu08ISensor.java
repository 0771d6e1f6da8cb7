package ValdaTor.Driver;

import android.content.Context;

/**
 * Driver of the U20A and U20AP (devName 10 and 11): Fdu03ISensor's driver with their image size
 * and dpi.
 */
public class Fdu08ISensor extends Fdu03ISensor
{
    public Fdu08ISensor(Context context)
    {
        // The U20A and U20AP share one size, from the SG_FDU08 constants.
        super(SG_FDU08_IMAGE_WIDTH, SG_FDU08_IMAGE_HEIGHT, SG_FDU08_IMAGE_DPI);
        setApplicationContext(context);
    }
}
