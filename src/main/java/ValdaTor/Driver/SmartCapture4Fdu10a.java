/*
 * Adds only a constructor that takes a FakeDetectFdu10a; all capture logic is inherited from
 * SmartCapture3Fdu09a.
 */
package ValdaTor.Driver;

import android.content.Context;

/**
 * Smart capture of Fdu10aISensor: SmartCapture3Fdu09a's.
 */
public class SmartCapture4Fdu10a extends SmartCapture3Fdu09a
{
    public SmartCapture4Fdu10a(FakeDetectFdu10a fakeDetector, SMART_CAPTURE3_DETAIL details, Context context)
    {
        super(fakeDetector, details, context);
    }
}
