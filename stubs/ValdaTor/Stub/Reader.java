package ValdaTor.Stub;

import android.hardware.usb.UsbDevice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for an attached reader, which can't be plugged in here: its product id, serial number,
 * EEPROM, sensor registers, LED state and the presented finger (the binary PGM named by the system
 * property valdator.finger, gzipped when it ends in .gz; unset: no finger). It answers the drivers'
 * USB requests through ShadowReaderConnection and serves the camera SDK stand-in. A frame shows the
 * finger's centre, cropped or padded with light background to the reader's image size; the Alcor
 * readers' calibration record maps the image grid onto a window of the CMOS by plain scaling, and
 * the window is drawn so that each driver's flips, rotation and warp give the finger back upright.
 * The U30A's frames show the finger only while its LED is lit.
 */
public class Reader {
	private static final Map<String, Reader> READERS = new HashMap<>();
	private static final int BACKGROUND = 200;
	private static final int CMOS_WIDTH = 1600, CMOS_HEIGHT = 1200;
	private static final int SDK_FRAME_WIDTH = 1400, SDK_FRAME_HEIGHT = 1000;
	private static final int EXPOSURE_TIME = 800, GAIN = 64, FIRMWARE_VERSION = 0x3001;
	private static String s_path;
	private static int[] s_pgm;

	private final int m_pid;
	private int m_width = 300, m_height = 400, m_serialAddr = 0x2100;
	private int m_winX, m_winY, m_winW, m_winH, m_gridW, m_gridH;
	private final byte[] m_eeprom = new byte[0x10000];
	private final int[] m_registers = new int[0x400];
	private int m_page;
	private final Map<Integer, byte[]> m_vendor = new HashMap<>();
	private byte[] m_frame;
	private int m_framePos;
	private boolean m_led, m_irLed;

	public static void attach(UsbDevice device, String serialNumber) {
		READERS.put(device.getDeviceName(), new Reader(device.getProductId(), serialNumber));
	}

	public static Reader of(UsbDevice device) {
		return READERS.get(device.getDeviceName());
	}

	private Reader(int pid, String serialNumber) {
		m_pid = pid;
		int ledAddr = 0x1C00;
		switch (pid) {
		case 0x2360:
			m_serialAddr = 32414;
			ledAddr = 32444;
			calibrate(0x2500, 300, 100, 600, 800, 10, 150 * 100);
			break;
		case 0x2410:
			m_width = 400;
			m_height = 500;
			calibrate(0x212E, 400, 100, 800, 1000, 10, 200 * 125);
			break;
		case 0x2500:
			m_width = 500;
			m_height = 700;
			m_serialAddr = 0x2500;
			calibrate(0x251E, 175, 125, 1050, 750, 20, 175 * 125);
			break;
		case 0x1000: case 0x2201: case 0x2301:
			m_width = 260;
			m_height = 300;
			break;
		case 0x2000:
			m_width = 258;
			m_height = 336;
			break;
		case 0x2203:
			m_width = 252;
			m_height = 330;
			break;
		}
		Arrays.fill(m_eeprom, ledAddr, ledAddr + 4, (byte) 0x40);
		for (int i = 0; i < serialNumber.length() && i < 15; i++)
			m_eeprom[m_serialAddr + 2 * i] = (byte) serialNumber.charAt(i);
		m_vendor.put(0x31, new byte[] { 1 });
	}

	/**
	 * Writes the calibration record at addr in the FwData layout (little-endian): version, reserved,
	 * window, cross points (integer and hundredths), background, exposure_time, mean_value_blend,
	 * blend curve, lower part enhancement, gain_value, min_gray_bkimage, checksum. The grid is the
	 * image, or for 0x2500 the image turned a quarter (the native warp's output).
	 */
	private void calibrate(int p, int x, int y, int w, int h, int box, int background) {
		m_winX = x;
		m_winY = y;
		m_winW = w;
		m_winH = h;
		m_gridW = m_pid == 0x2500 ? m_height : m_width;
		m_gridH = m_pid == 0x2500 ? m_width : m_height;
		p = put16(put16(put16(put16(p + 6, x), y), w), h);
		for (int i = 0; i <= m_gridH / box; i++)
			for (int j = 0; j <= m_gridW / box; j++)
				p = decimal(decimal(p, j * box * (double) w / m_gridW), i * box * (double) h / m_gridH);
		Arrays.fill(m_eeprom, p, p + background, (byte) BACKGROUND);
		p = put16(p + background, EXPOSURE_TIME);
		put16(p + 2 + 288 + 3, GAIN);
	}

	private int put16(int p, int v) {
		m_eeprom[p] = (byte) v;
		m_eeprom[p + 1] = (byte) (v >> 8);
		return p + 2;
	}

	private int decimal(int p, double v) {
		int hundredths = (int) Math.round(v * 100);
		p = put16(p, hundredths / 100);
		m_eeprom[p] = (byte) (hundredths % 100);
		return p + 1;
	}

	public boolean finger() {
		String path = System.getProperty("valdator.finger");
		return path != null && !path.isEmpty();
	}

	/** The presented finger at the reader's image size, or null for none. */
	private int[] presented() {
		if (!finger())
			return null;
		String path = System.getProperty("valdator.finger");
		if (!path.equals(s_path)) {
			s_pgm = load(path);
			s_path = path;
		}
		int fw = s_pgm[0], fh = s_pgm[1], ox = (fw - m_width) / 2, oy = (fh - m_height) / 2;
		int[] img = new int[m_width * m_height];
		for (int y = 0; y < m_height; y++)
			for (int x = 0; x < m_width; x++) {
				int sx = x + ox, sy = y + oy;
				img[y * m_width + x] = sx >= 0 && sx < fw && sy >= 0 && sy < fh ? s_pgm[2 + sy * fw + sx] : BACKGROUND;
			}
		return img;
	}

	/** Width, height, then the pixels of a binary PGM. */
	private static int[] load(String path) {
		try (InputStream file = new BufferedInputStream(new FileInputStream(path))) {
			byte[] data = (path.endsWith(".gz") ? new GZIPInputStream(file) : file).readAllBytes();
			int[] header = new int[3];
			int p = 2;
			for (int i = 0; i < 3; i++) {
				while (data[p] == '#' || Character.isWhitespace(data[p]))
					if (data[p++] == '#')
						while (data[p] != '\n')
							p++;
				while (Character.isDigit(data[p]))
					header[i] = header[i] * 10 + data[p++] - '0';
			}
			p++;
			int[] pgm = new int[2 + header[0] * header[1]];
			pgm[0] = header[0];
			pgm[1] = header[1];
			for (int i = 2; i < pgm.length; i++)
				pgm[i] = data[p++] & 0xFF;
			return pgm;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private int sample(int[] img, double x, double y) {
		if (img == null)
			return BACKGROUND;
		x = Math.max(0, Math.min(m_width - 1, x));
		y = Math.max(0, Math.min(m_height - 1, y));
		int x0 = Math.min((int) x, m_width - 2), y0 = Math.min((int) y, m_height - 2), p = y0 * m_width + x0;
		double fx = x - x0, fy = y - y0;
		return (int) Math.round((img[p] * (1 - fx) + img[p + 1] * fx) * (1 - fy)
				+ (img[p + m_width] * (1 - fx) + img[p + m_width + 1] * fx) * fy);
	}

	/**
	 * Draws the CMOS region at (x0, y0) into frame, every Bayer site with the gray level. Window
	 * pixel (c, r) holds the image pixel the driver's pipeline brings it to: 0x2360 flips the frame
	 * upside down; 0x2410 also turns the image by 180 degrees; 0x2500 mirrors the frame, and its
	 * warp output is turned left by 90 degrees.
	 */
	private void cmos(int[] img, byte[] frame, int x0, int y0, int width, int height) {
		for (int r = 0; r < height; r++)
			for (int c = 0; c < width; c++) {
				int wc = c + x0 - m_winX, wr = r + y0 - m_winY, v = BACKGROUND;
				if (wc >= 0 && wc < m_winW && wr >= 0 && wr < m_winH) {
					if (m_pid == 0x2360)
						v = sample(img, wc * m_width / (double) m_winW, (m_winH - 1 - wr) * m_height / (double) m_winH);
					else if (m_pid == 0x2410)
						v = sample(img, m_width - 1 - wc * m_width / (double) m_winW,
								m_height - 1 - (m_winH - 1 - wr) * m_height / (double) m_winH);
					else
						v = sample(img, wr * m_width / (double) m_winH, m_height - 1 - (m_winW - 1 - wc) * m_height / (double) m_winW);
				}
				frame[r * width + c] = (byte) v;
			}
	}

	/** A frame of the camera SDK: 1400x1000 from the window start the registers 0x09..0x0c set. */
	public void readFrame(byte[] frame) {
		cmos(presented(), frame, m_registers[0x0b] << 8 | m_registers[0x0c], m_registers[0x09] << 8 | m_registers[0x0a],
				SDK_FRAME_WIDTH, SDK_FRAME_HEIGHT);
	}

	public void reset() {
		Arrays.fill(m_registers, 0);
		m_page = 0;
	}

	/** Register 0xfe selects the page the next writes go to. */
	public void register(int addr, int value) {
		if (addr == 0xfe)
			m_page = value & 3;
		else
			m_registers[m_page << 8 | addr] = value;
	}

	/** The value last written to a register of a page. */
	public int registerValue(int page, int addr) {
		return m_registers[page << 8 | addr];
	}

	public boolean transfer(int addr, byte[] data, int length, boolean write) {
		if (addr + length > m_eeprom.length)
			return false;
		if (write)
			System.arraycopy(data, 0, m_eeprom, addr, length);
		else
			System.arraycopy(m_eeprom, addr, data, 0, length);
		return true;
	}

	public void led(boolean on) {
		m_led = on;
	}

	/**
	 * A control transfer; returns the length, as a real connection does. Vendor requests it does
	 * not know keep what they write and give it back to a read of the same request.
	 */
	public int control(int type, int request, int value, int index, byte[] buffer, int length) {
		boolean in = (type & 0x80) != 0;
		if (type == 0x80 && request == 6) {
			byte[] descriptor = { 18, 1, 0, 2, (byte) 0xFF, 0, 0, 64, 0x62, 0x11, (byte) m_pid, (byte) (m_pid >> 8),
					(byte) FIRMWARE_VERSION, (byte) (FIRMWARE_VERSION >> 8), 1, 2, 3, 1 };
			length = Math.min(length, descriptor.length);
			System.arraycopy(descriptor, 0, buffer, 0, length);
			return length;
		}
		switch (request) {
		case 0x01: case 0x03:
			int[] img = presented();
			if (m_pid == 0x2410) {
				m_frame = new byte[CMOS_WIDTH * CMOS_HEIGHT];
				cmos(m_led ? img : null, m_frame, 0, 0, CMOS_WIDTH, CMOS_HEIGHT);
			} else {
				m_frame = new byte[m_width * m_height];
				for (int i = 0; i < m_frame.length; i++)
					m_frame[i] = (byte) (img == null ? BACKGROUND : img[i]);
			}
			m_framePos = 0;
			break;
		case 0x02:
			m_frame = null;
			break;
		case 0x11:
			m_led = value != 0;
			break;
		case 0x12:
			m_irLed = value != 0;
			break;
		case 0x16:
			buffer[0] = (byte) (finger() ? 0 : 1);
			break;
		case 0x25:
			transfer(m_serialAddr, buffer, length, !in);
			break;
		case 0x08: case 0x09:
			transfer(index, buffer, length, !in);
			break;
		default:
			byte[] kept = m_vendor.get(request);
			if (in && kept != null)
				System.arraycopy(kept, 0, buffer, 0, Math.min(length, kept.length));
			else if (!in && length > 0)
				m_vendor.put(request, Arrays.copyOf(buffer, length));
		}
		return length;
	}

	/** A bulk IN read: the next bytes of the frame started by request 0x01 or 0x03. */
	public int bulkRead(byte[] buffer, int length) {
		if (m_frame == null || m_framePos >= m_frame.length)
			return -1;
		int n = Math.min(Math.min(length, buffer.length), m_frame.length - m_framePos);
		System.arraycopy(m_frame, m_framePos, buffer, 0, n);
		m_framePos += n;
		return n;
	}
}
