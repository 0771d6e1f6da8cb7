/*
 * Creates and matches templates from images cropped to 260 x 300, using a library that
 * Readers.initEx opens before each test and that is closed after it. The quality check compares a
 * finger crop with a flat gray image; templates use format 2, whose maximum size is 400 bytes.
 * Matching pairs the crops in FINGERS, and the error paths check both the returned code and
 * GetLastError.
 */
package ValdaTor.FDxSDKPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Image quality, SG400 templates, and matching them. */
@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {
	private static final int W = 260, H = 300;
	/**
	 * The order matters: entries 2k and 2k+1 are two impressions of one finger, and i / 2 == j / 2
	 * relies on that, e.g. indices 2 and 3 (finger2_1, finger2_2).
	 */
	private static final String[] FINGERS = { "finger1_1", "finger1_2", "finger2_1", "finger2_2", "finger3_1", "finger3_2" };
	private JSGFPLib lib;

	@Before
	public void open() {
		lib = Readers.initEx(W, H);
	}

	@After
	public void close() {
		Readers.close();
	}

	@Test
	public void measuresQualityAndCreatesTemplates() {
		byte[] finger = Readers.crop("finger1_1", W, H), empty = new byte[W * H];
		// A uniform value of 200 has no ridges, so its quality must be below the finger's.
		Arrays.fill(empty, (byte) 200);
		int[] quality = new int[1], emptyQuality = new int[1];
		assertEquals(0, lib.GetImageQuality(W, H, finger, quality));
		assertEquals(0, lib.GetImageQuality(W, H, empty, emptyQuality));
		assertTrue(quality[0] + " > " + emptyQuality[0], quality[0] >= 80 && quality[0] > emptyQuality[0]);

		// Format 5 is refused with 3, and GetLastError then also gives 3; format 2 is accepted.
		assertEquals(3, lib.SetTemplateFormat((short) 5));
		assertEquals(3, lib.GetLastError());
		assertEquals(0, lib.SetTemplateFormat((short) 2));
		int[] size = new int[1], count = new int[1];
		assertEquals(0, lib.GetMaxTemplateSize(size));
		assertEquals(400, size[0]);
		byte[] t = new byte[size[0]];
		assertEquals(0, lib.CreateTemplate(null, finger, t));
		assertEquals(0, lib.GetTemplateSize(t, size));
		assertEquals(0, lib.GetNumOfMinutiae((short) 2, t, count));
		// A real finger must yield at least 8 minutiae, and a size larger than that count but
		// within the 400-byte maximum.
		assertTrue(count[0] >= 8 && size[0] > count[0] && size[0] <= 400);

		// A ridge-free image gives 2 even with a blank SGFingerInfo, while the finger crop above
		// succeeded even with null info.
		assertEquals(2, lib.CreateTemplate(new SGFingerInfo(), empty, new byte[400]));
		assertEquals(2, lib.GetLastError());
		// Flipping bits in the first byte makes both the size query and the minutiae query reject
		// the template with 3.
		t[0] ^= 0x55;
		assertEquals(3, lib.GetTemplateSize(t, size));
		assertEquals(3, lib.GetNumOfMinutiae((short) 2, t, count));
	}

	@Test
	public void matchesImpressionsOfOneFingerOnly() {
		byte[][] t = new byte[FINGERS.length][400];
		for (int i = 0; i < FINGERS.length; i++)
			assertEquals(0, lib.CreateTemplate(new SGFingerInfo(), Readers.crop(FINGERS[i], W, H), t[i]));
		boolean[] matched = new boolean[1];
		int[] score = new int[1];
		// Tracks the weakest same-finger score and the strongest different-finger score; every
		// same pair must score above every other pair.
		int lowestSame = 100, highestOther = 0;
		for (int i = 0; i < FINGERS.length; i++)
			for (int j = i + 1; j < FINGERS.length; j++) {
				boolean same = i / 2 == j / 2;
				assertEquals(0, lib.MatchTemplate(t[i], t[j], 5, matched));
				assertEquals(FINGERS[i] + " " + FINGERS[j], same, matched[0]);
				assertEquals(0, lib.GetMatchingScore(t[i], t[j], score));
				if (same) lowestSame = Math.min(lowestSame, score[0]);
				else highestOther = Math.max(highestOther, score[0]);
			}
		assertTrue(lowestSame + " > " + highestOther, lowestSame > highestOther);

		// Level 0 matches even different fingers (t[0] and t[2]); levels 10 and -1 are refused
		// with 3, while level 9 is accepted below.
		assertEquals(0, lib.MatchTemplate(t[0], t[2], 0, matched));
		assertTrue(matched[0]);
		assertEquals(3, lib.MatchTemplate(t[0], t[1], 10, matched));
		assertEquals(3, lib.MatchTemplate(t[0], t[1], -1, matched));
		assertEquals(3, lib.GetLastError());
		// Once byte 1 of t[1] is corrupted, that template fails with 3 in either argument
		// position; an intact template still matches itself at level 9.
		t[1][1] = 'X';
		assertEquals(3, lib.MatchTemplate(t[0], t[1], 5, matched));
		assertEquals(3, lib.GetMatchingScore(t[1], t[0], score));
		assertEquals(0, lib.MatchTemplate(t[0], t[0], 9, matched));
		assertTrue(matched[0]);
	}
}
