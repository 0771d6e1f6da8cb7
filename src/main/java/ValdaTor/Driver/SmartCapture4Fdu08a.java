/*
 * Adds only a constructor that takes a FakeDetectFdu08a; all capture logic is inherited from
 * SmartCapture3Fdu09a.
 */
package ValdaTor.Driver;

import android.content.Context;

/**
 * Smart capture of Fdu08aISensor: SmartCapture3Fdu09a's.
 */
public class SmartCapture4Fdu08a extends SmartCapture3Fdu09a
{
    public SmartCapture4Fdu08a(FakeDetectFdu08a fakeDetector, SMART_CAPTURE3_DETAIL details, Context context)
    {
        super(fakeDetector, details, context);
    }
}
