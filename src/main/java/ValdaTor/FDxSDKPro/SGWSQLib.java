/*
 * Encodes 8-bit gray images to WSQ and decodes WSQ through JNBIS. encode normalizes the pixels and
 * splits them by TREE into subband rectangles kept in bands. It then picks a bin width per subband
 * from its variance and the bit rate, quantizes, and writes markers, tables and Huffman-coded
 * blocks into out. The size queries run a full encode or decode, so asking for the size and then
 * calling SGWSQEncode encodes twice. bands, out, node, acc, nbits, cnt, code and len are shared
 * scratch state, so one instance must not encode from two threads at once.
 */
package ValdaTor.FDxSDKPro;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * WSQ grayscale fingerprint image compression (the FBI/NIST specification): decoding through JNBIS, encoding here
 * (9/7 wavelet into 64 subbands, scalar quantization at the bit rate, Huffman coding, a NISTCOM comment).
 */
public class SGWSQLib {
	// Analysis filters, from the centre tap outwards.
	private static final float[] LO = { 0.85269867900889385f, 0.37740285561283066f, -0.11062440441843718f,
			-0.02384946501955685f, 0.03782845550726404f };
	private static final float[] HI = { 0.7884856164055829f, -0.41809227322161724f, -0.04068941760916406f,
			0.06453888262869706f };
	// The decomposition in preorder: n splits a region into four, l is a subband (the last one is not coded).
	private static final String TREE = "nnnnnlllllllnllllnllllnllllnnllllnllllnllllnllllnnllllnllllnllllnlllllnllllnlllll";
	private static final float[] A = { 1.32f, 1.08f, 1.42f, 1.08f, 1.32f, 1.42f, 1.08f, 1.08f };
	/**
	 * Captures the number on a "PPI " line inside a comment that starts with NIST_COM, the form
	 * encode writes.
	 */
	private static final Pattern PPI = Pattern.compile("^NIST_COM[\\s\\S]*\\nPPI (-?\\d+)");

	private final List<int[]> bands = new ArrayList<>();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * node walks TREE during split. acc and nbits hold the partly filled output byte. cnt is
	 * non-null only while symbols are being counted for a table.
	 */
	private int node, acc, nbits;
	private int[] cnt, code, len;

	public long SGWSQGetDecodedImageSize(int[] size, byte[] wsq, int wsqSize) {
		Bitmap b = decode(wsq, wsqSize);
		if (b == null || size == null)
			return 3;
		size[0] = b.getWidth() * b.getHeight();
		return 0;
	}

	public long SGWSQDecode(byte[] img, int[] width, int[] height, int[] depth, int[] ppi, int[] lossy, byte[] wsq,
			int wsqSize) {
		Bitmap b = decode(wsq, wsqSize);
		// img must hold at least the decoded pixel bytes, or nothing is copied and 3 is returned.
		if (b == null || img == null || img.length < b.getLength())
			return 3;
		System.arraycopy(b.getPixels(), 0, img, 0, b.getLength());
		width[0] = b.getWidth();
		height[0] = b.getHeight();
		depth[0] = 8;
		ppi[0] = b.getPpi();
		// Walks the marker segments from just after the two-byte start marker up to the frame
		// header (second byte 0xA2). Each segment's length counts its own length field: a 30-byte
		// segment at i=2 puts the next marker at 34. A NIST_COM comment's PPI overrides the ppi
		// JNBIS reports.
		for (int i = 2, n; (wsq[i + 1] & 0xFF) != 0xA2; i += 2 + n) {
			n = (wsq[i + 2] & 0xFF) << 8 | wsq[i + 3] & 0xFF;
			Matcher m = PPI.matcher(new String(wsq, i + 4, n - 2, StandardCharsets.ISO_8859_1));
			if ((wsq[i + 1] & 0xFF) == 0xA8 && m.find())
				ppi[0] = Integer.parseInt(m.group(1));
		}
		lossy[0] = 1;
		return 0;
	}

	public long SGWSQGetEncodedImageSize(int[] size, float bitRate, byte[] img, int width, int height, int depth,
			int ppi) {
		if (size == null || !encode(bitRate, img, width, height, depth, ppi))
			return 3;
		size[0] = out.size();
		return 0;
	}

	public long SGWSQEncode(byte[] wsq, float bitRate, byte[] img, int width, int height, int depth, int ppi) {
		// The full encode runs before the buffer size is checked; too small a wsq still returns 3.
		if (wsq == null || !encode(bitRate, img, width, height, depth, ppi) || wsq.length < out.size())
			return 3;
		System.arraycopy(out.toByteArray(), 0, wsq, 0, out.size());
		return 0;
	}

	private static Bitmap decode(byte[] wsq, int size) {
		try {
			// Only the first size bytes are decoded. A size beyond the array, or a JNBIS runtime
			// failure, yields null, which the callers turn into 3.
			return wsq == null || size > wsq.length ? null : Jnbis.wsq().decode(Arrays.copyOf(wsq, size)).asBitmap();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean encode(float rate, byte[] img, int w, int h, int depth, int ppi) {
		if (img == null || depth != 8 || w < 1 || h < 1 || img.length < w * h)
			return false;
		bands.clear();
		out.reset();
		node = 0;
		int n = w * h, lo = 255, hi = 0;
		long sum = 0;
		for (int i = 0; i < n; i++) {
			int v = img[i] & 255;
			sum += v;
			lo = Math.min(lo, v);
			hi = Math.max(hi, v);
		}
		// shift is the mean, and scale maps the largest deviation to 128. Pixels 10..250 with mean
		// 100 give scale 150/128, so f spans about -76.8..128.
		float shift = (float) sum / n, scale = Math.max(Math.max(shift - lo, hi - shift), 1) / 128;
		float[] f = new float[n];
		for (int i = 0; i < n; i++)
			f[i] = ((img[i] & 255) - shift) / scale;
		// Afterwards f holds the wavelet coefficients in place, and bands holds x, y, width and
		// height of each subband in tree order.
		split(f, w, 0, 0, w, h, false, false);

		// Subband variances (the centre of the larger subbands when the lowest ones vary much) and bin sizes.
		float[] q = new float[64];
		// Only the first 60 subbands get a bin width; q keeps 64 slots for the quantization table,
		// and slots 60-63 stay 0.
		double[] sd = new double[60];
		double vsum = 0, qq = 0;
		for (int k = 0; k < 60; k++) {
			int[] b = bands.get(k);
			// Once the first four variances sum to 20000 or more, later subbands are measured on a
			// central window. It starts at width/8 and covers 3/4 of the width, and starts at 9/32
			// of the height and covers 7/16 of it.
			boolean c = k >= 4 && vsum >= 20000;
			int x0 = b[0] + (c ? b[2] / 8 : 0), y0 = b[1] + (c ? 9 * b[3] / 32 : 0);
			int lx = c ? 3 * b[2] / 4 : b[2], ly = c ? 7 * b[3] / 16 : b[3];
			double s = 0, ss = 0;
			for (int y = y0; y < y0 + ly; y++)
				for (int x = x0; x < x0 + lx; x++) {
					s += f[y * w + x];
					ss += f[y * w + x] * f[y * w + x];
				}
			double var = (ss - s * s / (lx * ly)) / (lx * ly - 1.0);
			vsum += k < 4 ? var : 0;
			sd[k] = Math.sqrt(var);
			// Subbands with variance under 1.01 keep q at 0 and are not coded. The first four get
			// relative width 1; the others get 10 over weight times ln(variance), with weight 1
			// before subband 52 and from A after.
			if (var >= 1.01)
				q[k] = k < 4 ? 1 : (float) (10 / ((k < 52 ? 1 : A[k - 52]) * Math.log(var)));
		}
		// qq solves the bit-rate formula over the subbands still in use, weighted by their size
		// class. Any subband whose final width q/qq would reach 5 standard deviations is dropped
		// by negating q, and qq is computed again until none drops.
		for (boolean again = true; again;) {
			double s = 0, p = 1;
			for (int k = 0; k < 60; k++)
				if (q[k] > 0) {
					double m = k < 4 ? 1 / 1024.0 : k < 51 ? 1 / 256.0 : 1 / 16.0;
					s += m;
					p *= Math.pow(sd[k] / q[k], m);
				}
			qq = Math.pow(2, rate / s - 1) / 2.5 / Math.pow(p, 1 / s);
			again = false;
			for (int k = 0; k < 60; k++)
				if (q[k] > 0 && q[k] / qq >= 5 * sd[k]) {
					q[k] = -q[k];
					again = true;
				}
		}

		// Quantized coefficients, subband by subband, in three blocks: subbands 0-18, 19-51, 52-59.
		int[] qd = new int[n], ends = new int[4];
		for (int k = 0, c = 0; k < 60; k++) {
			int[] b = bands.get(k);
			// Turns relative widths into absolute bin widths; dropped and unused subbands become 0
			// and add no coefficients.
			q[k] = q[k] > 0 ? (float) (q[k] / qq) : 0;
			// z is half the zero bin. With q=2, z=1.2: 1.0 gives 0, 2.0 gives (int)(0.8/2+1)=1,
			// and -3.5 gives (int)(-2.3/2-1)=-2.
			float z = 0.6f * q[k];
			for (int y = b[1]; q[k] > 0 && y < b[1] + b[3]; y++)
				for (int x = b[0]; x < b[0] + b[2]; x++) {
					float v = f[y * w + x];
					qd[c++] = v > z ? (int) ((v - z) / q[k] + 1) : v < -z ? (int) ((v + z) / q[k] - 1) : 0;
				}
			// ends[1..3] record where the groups 0-18, 19-51 and 52-59 end in qd; ends[0] stays 0.
			ends[k < 19 ? 1 : k < 52 ? 2 : 3] = c;
		}

		short16(0xFFA0);
		// Locale.US keeps a dot in the bit rate, and the PPI line lets SGWSQDecode read the
		// resolution back.
		byte[] com = String.format(Locale.US, "NIST_COM 9\nPIX_WIDTH %d\nPIX_HEIGHT %d\nPIX_DEPTH 8\nPPI %d\nLOSSY 1\n"
				+ "COLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE %f", w, h, ppi, rate).getBytes(StandardCharsets.ISO_8859_1);
		short16(0xFFA8);
		short16(com.length + 2);
		out.write(com, 0, com.length);
		short16(0xFFA4);
		// 58 counts the length field, the two filter lengths and nine taps of six bytes each:
		// 2+2+54.
		short16(58);
		out.write(9);
		out.write(7);
		for (float v : LO)
			scaled(v, 4294967295L);
		for (float v : HI)
			scaled(v, 4294967295L);
		short16(0xFFA5);
		// 389 counts the length field, 3 bytes and 64 pairs of 3-byte values: 2+3+384. Each pair
		// is a subband's width q and its zero bin 1.2q, twice the z used when quantizing.
		short16(389);
		out.write(2);
		short16(44);
		for (int k = 0; k < 64; k++) {
			scaled(q[k], 65535);
			scaled(1.2f * q[k], 65535);
		}
		short16(0xFFA2);
		// 17 is the segment length including its own two bytes; height, width, shift and scale
		// follow.
		short16(17);
		out.write(0);
		out.write(255);
		short16(h);
		short16(w);
		scaled(shift, 65535);
		scaled(scale, 65535);
		out.write(2);
		short16(0);
		// Tables are built from counts just before blocks 0 and 1. Table 1 also counts block 2 (u
		// runs 1..2), so block 2 reuses it. cnt[256]=1 keeps the reserved symbol in every tree.
		for (int t = 0; t < 3; t++) {
			if (t < 2) {
				cnt = new int[257];
				cnt[256] = 1;
				for (int u = t; u <= 2 * t; u++)
					block(qd, ends[u], ends[u + 1]);
				table(t);
				cnt = null;
			}
			short16(0xFFA3);
			short16(3);
			out.write(t == 0 ? 0 : 1);
			block(qd, ends[t], ends[t + 1]);
			// Pads the last byte with 1 bits so each block ends on a byte boundary before the next
			// marker.
			while (nbits != 0)
				bits(1, 1);
		}
		short16(0xFFA1);
		return true;
	}

	/** Transforms a region as the tree says, then its four quarters, collecting the subbands. */
	private void split(float[] f, int w, int x, int y, int lx, int ly, boolean ix, boolean iy) {
		// Each 'n' transforms the region's rows, then its columns, and recurses into the four
		// quarters in order: top-left, top-right, bottom-left, bottom-right. ix and iy mark a
		// quarter taken from a high half, so an odd length splits the other way: lx 5 gives ax 3
		// normally and 2 when ix.
		if (TREE.charAt(node++) == 'l') {
			bands.add(new int[] { x, y, lx, ly });
			return;
		}
		float[] t = new float[Math.max(lx, ly)];
		for (int j = 0; j < ly; j++)
			lets(f, (y + j) * w + x, lx, 1, ix, t);
		for (int i = 0; i < lx; i++)
			lets(f, y * w + x + i, ly, w, iy, t);
		int ax = ix ? lx / 2 : (lx + 1) / 2, ay = iy ? ly / 2 : (ly + 1) / 2;
		split(f, w, x, y, ax, ay, false, false);
		split(f, w, x + ax, y, lx - ax, ay, true, false);
		split(f, w, x, y + ay, ax, ly - ay, false, true);
		split(f, w, x + ax, y + ay, lx - ax, ly - ay, true, true);
	}

	/** One line into its low half and high half (high half first when inverted), mirrored at the ends. */
	private static void lets(float[] f, int o, int n, int step, boolean inv, float[] t) {
		for (int i = 0; i < n; i++)
			t[i] = f[o + i * step];
		for (int i = 0; i < n; i++) {
			float[] g = i % 2 == 0 ? LO : HI;
			float s = g[0] * t[i];
			for (int j = 1; j < g.length; j++)
				s += g[j] * (t[mirror(i - j, n)] + t[mirror(i + j, n)]);
			// Even (low) outputs fill the first half and odd (high) ones the second, swapped when
			// inv. With n=5 and inv false, i=4 lands at 2 and i=3 at 1+3=4.
			f[o + (i / 2 + ((i % 2 == 0) == inv ? (inv ? n / 2 : (n + 1) / 2) : 0)) * step] = s;
		}
	}

	private static int mirror(int i, int n) {
		// Reflects without repeating the edge sample: with n=5, -2 becomes 2 and 6 becomes 2. An n
		// below 2 maps everything to 0.
		while (i < 0 || i >= n)
			i = n < 2 ? 0 : i < 0 ? -i : 2 * n - 2 - i;
		return i;
	}

	/** Counts (cnt set) or writes the Huffman symbols of coefficients a..b: zero runs, small values, escapes. */
	private void block(int[] q, int a, int b) {
		int run = 0;
		for (int i = a; i < b; i++) {
			int v = q[i], m = Math.abs(v);
			// A zero arriving when the run is at 0xFFFF flushes the run and starts a new one of 1.
			// Runs up to 100 are their own symbol; up to 255 they use 105 with 8 extra bits, and
			// longer ones use 106 with 16.
			if (v == 0 && run < 0xFFFF) {
				run++;
				continue;
			}
			if (run > 0)
				put(run <= 100 ? run : run <= 255 ? 105 : 106, run, run <= 100 ? 0 : run <= 255 ? 8 : 16);
			run = v == 0 ? 1 : 0;
			// Values -73..74 become symbols 107..254. Larger magnitudes use 101 or 102 (positive
			// or negative) with 8 bits, or 103 or 104 with 16 bits above 255.
			if (v != 0 && v >= -73 && v <= 74)
				put(v + 180, 0, 0);
			else if (v != 0)
				put((m > 255 ? 103 : 101) + (v < 0 ? 1 : 0), m, m > 255 ? 16 : 8);
		}
		if (run > 0)
			put(run <= 100 ? run : run <= 255 ? 105 : 106, run, run <= 100 ? 0 : run <= 255 ? 8 : 16);
	}

	private void put(int sym, int extra, int n) {
		// Counting pass before a table is built; writing pass once code and len hold it.
		if (cnt != null) {
			cnt[sym]++;
			return;
		}
		bits(code[sym], len[sym]);
		bits(extra, n);
	}

	private void bits(int v, int n) {
		while (n-- > 0) {
			// Bits go out most significant first; a 0xFF byte is followed by 0 so it is not read
			// as a marker.
			acc = acc << 1 | v >> n & 1;
			if (++nbits == 8) {
				out.write(acc);
				if (acc == 0xFF)
					out.write(0);
				acc = nbits = 0;
			}
		}
	}

	/** Huffman code lengths of at most 16 bits from the counts (symbol 256 keeps the all-ones code free), then the
	 * canonical codes, written as table t. */
	private void table(int t) {
		int[] f = cnt.clone();
		len = new int[257];
		// Merges the two lightest nodes until one root remains, and takes each code length as the
		// steps from leaf to root. If any length exceeds 16, the counts are halved rounding up, so
		// nonzero counts stay nonzero, and the tree is rebuilt.
		for (int max = 17; max > 16;) {
			long[] wt = new long[514];
			int[] up = new int[514];
			PriorityQueue<Integer> pq = new PriorityQueue<>((a, b) -> Long.compare(wt[a], wt[b]));
			for (int s = 0; s < 257; s++)
				if (f[s] > 0) {
					wt[s] = f[s];
					pq.add(s);
				}
			int m = 257;
			while (pq.size() > 1) {
				int a = pq.poll(), b = pq.poll();
				wt[m] = wt[a] + wt[b];
				up[a] = up[b] = m;
				pq.add(m++);
			}
			max = 0;
			for (int s = 0; s < 257; s++) {
				len[s] = 0;
				for (int j = s; f[s] > 0 && j != m - 1; j = up[j])
					len[s]++;
				max = Math.max(max, len[s]);
				f[s] = (f[s] + 1) / 2;
			}
		}
		code = new int[257];
		byte[] sizes = new byte[16];
		ByteArrayOutputStream vals = new ByteArrayOutputStream();
		// Canonical codes: symbols are taken by length, then by value, and the code shifts left at
		// each new length. 256 is left out of the assignment and of the written values.
		for (int l = 1, c = 0; l <= 16; l++, c <<= 1)
			for (int s = 0; s < 256; s++)
				if (len[s] == l) {
					code[s] = c++;
					sizes[l - 1]++;
					vals.write(s);
				}
		short16(0xFFA6);
		// The length is 2 for itself, 1 for the table number and 16 for the counts, plus one byte
		// per symbol.
		short16(19 + vals.size());
		out.write(t);
		out.write(sizes, 0, 16);
		out.write(vals.toByteArray(), 0, vals.size());
	}

	/** A sign byte for the filter taps, then a power of ten and the digits as a short or (for taps) an int. */
	private void scaled(double v, long max) {
		if (max > 65535)
			out.write(v < 0 ? 1 : 0);
		v = Math.abs(v);
		int e = 0;
		if (v != 0) {
			// Multiplies by ten until the value reaches max, then backs off one step. With max
			// 65535, 0.8527 ends at exponent 4 with digits 8527; zero is written as exponent 0 and
			// digits 0.
			for (; v < max; e++)
				v *= 10;
			v /= 10;
			e--;
		}
		out.write(e);
		long r = Math.round(v);
		if (max > 65535)
			short16((int) (r >>> 16));
		short16((int) r);
	}

	private void short16(int v) {
		// High byte first; ByteArrayOutputStream.write keeps only the low 8 bits of each value.
		out.write(v >> 8);
		out.write(v);
	}
}
