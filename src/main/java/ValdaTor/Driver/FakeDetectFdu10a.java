package ValdaTor.Driver;

/**
 * The live-finger check of Fdu10aISensor: FakeDetectFdu09a's.
 */
public class FakeDetectFdu10a extends FakeDetectFdu09a
{
}
