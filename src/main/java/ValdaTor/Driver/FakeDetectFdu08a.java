package ValdaTor.Driver;

/**
 * The live-finger check of Fdu08aISensor: FakeDetectFdu09a's.
 */
public class FakeDetectFdu08a extends FakeDetectFdu09a
{
}
