/*
 * Builds ANSI (1), ISO (3) and ISO compact (4) templates from 300 x 400 crops, using a library
 * that Readers.initEx opens for each test. The private helpers send each operation to the method
 * for that format. Creating a template switches the current format, so size queries set it again
 * before reading a record. The first test merges two views of one finger and checks the merged
 * size, the info for each view, matching by view index and the errors. The second matches across
 * formats with MatchTemplateEx, then covers headerless compact templates and the Minex version.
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

/** ANSI, ISO and ISO compact templates, merged and matched; matching across formats; Minex. */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
	/**
	 * The format numbers passed to SetTemplateFormat; 2 is used directly for SG400 templates.
	 */
	private static final int W = 300, H = 400, ANSI = 1, ISO = 3, COMPACT = 4;
	private JSGFPLib lib;

	@Before
	public void open() {
		lib = Readers.initEx(W, H);
	}

	@After
	public void close() {
		Readers.close();
	}

	/**
	 * Sets the format first, because GetMaxTemplateSize and CreateTemplate use the library's
	 * current format; every template is tagged finger 2, quality 80 and the given view number.
	 */
	private byte[] template(int format, String name, int view) {
		assertEquals(0, lib.SetTemplateFormat((short) format));
		int[] size = new int[1];
		lib.GetMaxTemplateSize(size);
		byte[] t = new byte[size[0]];
		SGFingerInfo info = new SGFingerInfo();
		info.FingerNumber = 2;
		info.ViewNumber = view;
		info.ImageQuality = 80;
		assertEquals(0, lib.CreateTemplate(info, Readers.crop(name, W, H), t));
		return t;
	}

	/**
	 * The format is set again because t may have been made under a different format from the one
	 * set last.
	 */
	private int size(int format, byte[] t) {
		int[] size = new int[1];
		lib.SetTemplateFormat((short) format);
		assertEquals(0, lib.GetTemplateSize(t, size));
		return size[0];
	}

	/**
	 * Picks the merge-size call by format; any f other than ANSI or ISO goes to the compact call.
	 */
	private long sizeAfterMerge(int f, byte[] a, byte[] b, int[] size) {
		return f == ANSI ? lib.GetTemplateSizeAfterMerge(a, b, size)
				: f == ISO ? lib.GetIsoTemplateSizeAfterMerge(a, b, size) : lib.GetIsoCompactTemplateSizeAfterMerge(a, b, size);
	}

	private long merge(int f, byte[] a, byte[] b, byte[] out) {
		return f == ANSI ? lib.MergeAnsiTemplate(a, b, out) : f == ISO ? lib.MergeIsoTemplate(a, b, out) : lib.MergeIsoCompactTemplate(a, b, out);
	}

	/** Views of a record: total, then each view's finger and view number */
	private int[] info(int f, byte[] t) {
		SGFingerInfo[] samples;
		int total;
		if (f == ANSI) {
			SGANSITemplateInfo info = new SGANSITemplateInfo();
			assertEquals(0, lib.GetAnsiTemplateInfo(t, info));
			total = info.TotalSamples;
			samples = info.SampleInfo;
		} else {
			SGISOTemplateInfo info = new SGISOTemplateInfo();
			assertEquals(0, f == ISO ? lib.GetIsoTemplateInfo(t, info) : lib.GetIsoCompactTemplateInfo(t, info));
			total = info.TotalSamples;
			samples = info.SampleInfo;
		}
		// Only the first two samples are read, so the record must hold at least two views; for the
		// merged record the expected result is [2, 2, 0, 2, 1, 80].
		return new int[] { total, samples[0].FingerNumber, samples[0].ViewNumber, samples[1].FingerNumber,
				samples[1].ViewNumber, samples[1].ImageQuality };
	}

	/** Match at level 5: 1 matched, 0 not, or the error code + 10 */
	private long match(int f, byte[] a, long p1, byte[] b, long p2) {
		boolean[] matched = new boolean[1];
		long err = f == ANSI ? lib.MatchAnsiTemplate(a, p1, b, p2, 5, matched)
				: f == ISO ? lib.MatchIsoTemplate(a, p1, b, p2, 5, matched) : lib.MatchIsoCompactTemplate(a, p1, b, p2, 5, matched);
		// Adding 10 keeps errors apart from the 0 or 1 outcome: error 3 comes back as 13.
		return err != 0 ? err + 10 : matched[0] ? 1 : 0;
	}

	/**
	 * p1 and p2 pick the view inside each record, as in match.
	 */
	private long score(int f, byte[] a, long p1, byte[] b, long p2, int[] score) {
		return f == ANSI ? lib.GetAnsiMatchingScore(a, p1, b, p2, score)
				: f == ISO ? lib.GetIsoMatchingScore(a, p1, b, p2, score) : lib.GetIsoCompactMatchingScore(a, p1, b, p2, score);
	}

	@Test
	public void mergesAndMatchesViewsOfEachFormat() {
		for (int f : new int[] { ANSI, ISO, COMPACT }) {
			String msg = "format " + f;
			byte[] t1 = template(f, "finger1_1", 0), t2 = template(f, "finger1_2", 1), other = template(f, "finger2_1", 0);
			int[] merged = new int[1];
			assertEquals(0, sizeAfterMerge(f, t1, t2, merged));
			// The merged size is the two sizes minus 26 bytes for ANSI and minus 24 for the other
			// two formats; e.g. ANSI sizes 300 and 280 would give 554.
			assertEquals(msg, size(f, t1) + size(f, t2) - (f == ANSI ? 26 : 24), merged[0]);
			byte[] m = new byte[merged[0]];
			assertEquals(0, merge(f, t1, t2, m));
			assertEquals(merged[0], size(f, m));
			// GetLastError reads 0 after the successful GetTemplateSize in size.
			assertEquals(0, lib.GetLastError());
			int[] info = info(f, m);
			assertEquals(msg, "[2, 2, 0, 2, 1, 80]", Arrays.toString(info));

			// View 0 of the merged record is finger1_1 and view 1 is finger1_2, so each view
			// matches the other impression; view 1 does not match finger2_1.
			assertEquals(msg, 1, match(f, m, 0, t2, 0));
			assertEquals(msg, 1, match(f, t1, 0, m, 1));
			assertEquals(msg, 0, match(f, m, 1, other, 0));
			int[] same = new int[1], diff = new int[1];
			assertEquals(0, score(f, m, 1, t1, 0, same));
			assertEquals(0, score(f, m, 0, other, 0, diff));
			assertTrue(msg + ": " + same[0] + " > " + diff[0], same[0] > diff[0]);

			// A two-view record has no view 2, and view -1 is refused; both give error 3 (13
			// here). Asking for view 1 of the single-view t1 fails the same way in score.
			assertEquals(msg, 13, match(f, m, 2, t1, 0));
			assertEquals(3, lib.GetLastError());
			assertEquals(msg, 13, match(f, t1, 0, m, -1));
			assertEquals(3, score(f, t1, 1, t2, 0, same));
			// After the first byte is corrupted, the merge refuses with 3 even though the output
			// buffer has 2000 bytes.
			m[0] = 'X';
			assertEquals(3, merge(f, m, t1, new byte[2000]));
		}
	}

	@Test
	public void matchesAcrossFormatsAndCompactWithoutHeader() {
		// The three templates use different formats; template sets the format again for each one.
		byte[] ansi = template(ANSI, "finger1_1", 0), iso = template(ISO, "finger1_2", 0), sg400 = template(2, "finger2_2", 0);
		boolean[] matched = new boolean[1];
		// MatchTemplateEx takes each template with its own format and view, so the ANSI and ISO
		// impressions of finger1 match, while ISO finger1 and SG400 finger2 do not.
		assertEquals(0, lib.MatchTemplateEx(ansi, (short) ANSI, 0, iso, (short) ISO, 0, 5, matched));
		assertTrue(matched[0]);
		assertEquals(0, lib.MatchTemplateEx(iso, (short) ISO, 0, sg400, (short) 2, 0, 5, matched));
		assertFalse(matched[0]);
		int[] score = new int[1];
		assertEquals(0, lib.GetMatchingScoreEx(ansi, (short) ANSI, 0, iso, (short) ISO, 0, score));
		assertTrue(score[0] > 0);
		// Each of these gives 3: view 1 of a one-view record, an ANSI record passed as ISO, and
		// level 10.
		assertEquals(3, lib.MatchTemplateEx(ansi, (short) ANSI, 1, iso, (short) ISO, 0, 5, matched));
		assertEquals(3, lib.MatchTemplateEx(ansi, (short) ISO, 0, iso, (short) ISO, 0, 5, matched));
		assertEquals(3, lib.MatchTemplateEx(ansi, (short) ANSI, 0, iso, (short) ISO, 0, 10, matched));

		// Width, height and DPI for the headerless template come from this SGFPImageInfo.
		SGFPImageInfo imageInfo = new SGFPImageInfo();
		imageInfo.ImageWidth = W;
		imageInfo.ImageHeight = H;
		imageInfo.ImageDPI = 500;
		byte[][] t = new byte[3][400];
		String[] names = { "finger1_1", "finger1_2", "finger3_1" };
		int[] size = new int[1];
		for (int i = 0; i < 3; i++) {
			assertEquals(0, lib.CreateIsoCompactTemplateNoHeader(imageInfo, Readers.crop(names[i], W, H), t[i], 1, size));
			// The size of every headerless record must be a multiple of 3.
			assertEquals(0, size[0] % 3);
		}
		assertEquals(0, lib.MatchIsoCompactTemplateNoHeader(t[0], t[1], 5, matched));
		assertTrue(matched[0]);
		assertEquals(0, lib.MatchIsoCompactTemplateNoHeader(t[0], t[2], 5, matched));
		assertFalse(matched[0]);
		int[] diff = new int[1];
		assertEquals(0, lib.GetIsoCompactNoHeaderMatchingScore(t[1], t[0], score));
		assertEquals(0, lib.GetIsoCompactNoHeaderMatchingScore(t[1], t[2], diff));
		assertTrue(score[0] > diff[0]);
		// An all-zero image gives 2, just as CreateTemplate does for a ridge-free image.
		assertEquals(2, lib.CreateIsoCompactTemplateNoHeader(imageInfo, new byte[W * H], t[0], 1, size));

		long[] major = new long[1], minor = new long[1];
		assertEquals(0, lib.GetMinexVersion(major, minor));
		assertTrue(major[0] > 0);
	}
}
