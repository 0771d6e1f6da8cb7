package ValdaTor.Driver;

import android.content.Context;

/**
 * Driver of the U20 (devName 6): Fdu03ISensor's driver with this reader's image size and dpi.
 */
public class Fdu05ISensor extends Fdu03ISensor
{
    public Fdu05ISensor(Context context)
    {
        // The context is handed to ISensor after the size and buffer are set.
        super(SG_FDU05_IMAGE_WIDTH, SG_FDU05_IMAGE_HEIGHT, SG_FDU05_IMAGE_DPI);
        setApplicationContext(context);
    }
}
