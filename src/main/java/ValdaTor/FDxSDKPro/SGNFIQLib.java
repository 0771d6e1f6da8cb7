package ValdaTor.FDxSDKPro;

/**
 * Stand-in for NFIQ (no served package computes it): rates an image 1 (best) to 5 (worst) by the share of its
 * blocks that hold clear ridges, that is the finger's share of the image times the share of the finger's blocks
 * whose ridges show contrast and one orientation (coherence of the gray-level gradients).
 */
public class SGNFIQLib {
	private static final int BLOCK = 16; // block side at 500 ppi
	private static final double CONTRAST = 12; // least standard deviation of gray levels in a finger block
	private static final double COHERENCE = 0.7; // least orientation coherence of a clear block
	private static final double[] CLASS = { 0.5, 0.35, 0.2, 0.1 }; // least share of clear blocks for classes 1..4

	public long SGComputeNFIQ(byte[] img, long width, long height) {
		return SGComputeNFIQEx(img, width, height, 500);
	}

	public long SGComputeNFIQEx(byte[] img, long width, long height, long ppi) {
		// The block side scales with ppi and is never below 4: 500 ppi gives 16, 1000 gives 32,
		// 100 gives 4.
		int w = (int) width, h = (int) height, b = (int) Math.max(4, BLOCK * ppi / 500), blocks = 0, clear = 0;
		// Partial blocks at the right and bottom edges are not counted.
		for (int y = 0; y + b <= h; y += b)
			for (int x = 0; x + b <= w; x += b, blocks++) {
				double s = 0, ss = 0, gxx = 0, gyy = 0, gxy = 0, n = b * b;
				for (int j = y; j < y + b; j++)
					for (int i = x; i < x + b; i++) {
						int v = img[j * w + i] & 255;
						s += v;
						ss += v * v;
						if (i + 1 < w && j + 1 < h) {
							int dx = (img[j * w + i + 1] & 255) - v, dy = (img[(j + 1) * w + i] & 255) - v;
							gxx += dx * dx;
							gyy += dy * dy;
							gxy += dx * dy;
						}
					}
				// Variance at least 144 (deviation 12), and coherence hypot(gxx - gyy, 2gxy) /
				// (gxx + gyy) at least 0.7.
				if (ss / n - s * s / n / n >= CONTRAST * CONTRAST
						&& Math.hypot(gxx - gyy, 2 * gxy) >= COHERENCE * (gxx + gyy))
					clear++;
			}
		int nfiq = 1;
		// With 40 clear blocks of 100, 40 is below 50, so class 2; it is not below 35, so the
		// class stays 2.
		while (nfiq < 5 && clear < CLASS[nfiq - 1] * blocks)
			nfiq++;
		// An image smaller than one block rates 5.
		return blocks == 0 ? 5 : nfiq;
	}
}
