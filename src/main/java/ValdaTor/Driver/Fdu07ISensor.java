package ValdaTor.Driver;

import android.content.Context;

/**
 * Driver of the U10 (devName 8): Fdu03ISensor's driver with this reader's image size and dpi.
 */
public class Fdu07ISensor extends Fdu03ISensor
{
    public Fdu07ISensor(Context context)
    {
        // The context is handed to ISensor after the size and buffer are set.
        super(SG_FDU07_IMAGE_WIDTH, SG_FDU07_IMAGE_HEIGHT, SG_FDU07_IMAGE_DPI);
        setApplicationContext(context);
    }
}
