/*
 * Loads a device's calibration record and decodes it into typed fields. The record comes from a
 * cache file named after the device serial in app storage or, if that fails, from the device
 * through IFwDataReaderWriter. The raw bytes land in the shared buffer field, which
 * Read(FW_DATA_INTERNAL) parses in order into FW_DATA_INTERNAL, a form that mirrors the stored
 * layout with fixed-point cross points and a split blend curve. CopyFwDataInternalToFwData then
 * turns that into FW_DATA, with float points and 9-bit curve entries. Read(boolean[]) runs the
 * whole chain and, on success, moves the result into m_fwData, which GetFwData returns. After a
 * successful device read the raw bytes are written to the cache so later reads can skip the
 * device.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Fdu09aFwData {
	private static final int WBOX = 10; 
	private static final int HBOX = 10; 
	private static final int XBOX = 40; 
	private static final int YBOX = 50; 
	/**
	 * Cross points sit at box corners, so each axis has one more point than boxes, giving a 51-row
	 * by 41-column grid of 2091 points.
	 */
	private static final int XPOINT = XBOX + 1; 
	private static final int YPOINT = YBOX + 1; 
	private static final int BLC_NUM_OF_REGIONS = 16;
	private static final int BLC_MAX_EXPOSURE_TIME = 1250; 
	private static final int BLC_OFFSET_PRECISION = 100;
	public static final int BACKGROUND_IMAGE_WIDTH = 200;  
	public static final int BACKGROUND_IMAGE_HEIGHT = 125; 
	private static final int SGDEV_SN_LEN = 15;
	private static final int SIZE_OF_BLEND_CURVE = 256;
	private static final int FW_DATA_VERSION = 0; 
	private static final int FWDATA_DEAULT_GAIN_VALUE = 8;
	private static final int FWDATA_DEFAULT_SHARPNESS_LEVEL = 5;
	private static final int FWDATA_DEFAULT_SHARPNESS_MIN = 10;
	private static final int FWDATA_DEFAULT_SHARPNESS_MAX = 30;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_POS = 200;
	private static final int FWDATA_DEFAULT_LOWER_PART_ENHANCEMENT_LEVEL = 5;
	private static final short MAP_ADDR_SERIALNUMBER = 0x2500;
	private static final short MAP_ADDR_LED_DATA = 0x251E;
	private static final short MAP_ADDR_USER_SPACE = 0x252E;
	private IFwDataReaderWriter m_device;
	private FW_DATA m_fwData;
	byte[] m_deviceSN;
	/**
	 * Raw record bytes from the most recent Read(FW_DATA_INTERNAL). Each call replaces the array,
	 * and WriteFWFile both reads into it and writes from it.
	 */
	byte[] buffer;
	private Context mContext;
	
	private static class Point_ 
	{
		float x;
		float y;
		
		public static int length(){	return 2 * DataConversion.floatLength; }
	}

	private static class SHARPNESS { 
		byte level; 
		byte min, max; 
		public static int length(){ return 3 * DataConversion.byteLength; }
	}; 
	
	private static class LOWER_PART_ENHANCEMENT {
		short pos;
		byte level;
		public static int length(){ return DataConversion.byteLength + DataConversion.shortLength; }
	}; 
	
	public static class SENSOR_WINDOW {
		short x;
		short y;
		short width;
		short height;
		public static int length(){	return 4 * DataConversion.shortLength; }
	};
	
	/**
	 * Decoded record handed to callers. Its arrays and sub-objects are allocated at construction
	 * so the conversion step can fill them in place.
	 */
	public class FW_DATA  { 
		short version;
		int reserved;
		SENSOR_WINDOW window = new SENSOR_WINDOW(); 
		/**
		 * Indexed [row][column], that is [y][x], matching the parse loop and ConvertToPoint.
		 */
		Point_[][] cross_points = new Point_[YPOINT][XPOINT];
		byte[][] background_image;
		short exposure_time;
		short mean_value_blend;
		short[] blend_curve;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short gain_value;
		short min_gray_bkimage;
		short checksum;
		
		public FW_DATA() {
			for (int i=0; i<YPOINT; i++)
				for (int j=0; j<XPOINT; j++)
					cross_points[i][j] = new Point_();
			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve = new short[SIZE_OF_BLEND_CURVE];
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}
		
		public int length(){
			return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() +
					 Point_.length() * YPOINT * XPOINT + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
					 DataConversion.shortLength + DataConversion.shortLength + DataConversion.byteLength * SIZE_OF_BLEND_CURVE +
					 LOWER_PART_ENHANCEMENT.length() + DataConversion.shortLength + DataConversion.shortLength + DataConversion.shortLength;
		}
	}; 
	
	private static class DECIMAL_ {
		short integer; 
		byte fraction; 
		public static int length(){ return DataConversion.shortLength + DataConversion.byteLength; }
	}
	
	private static class DECIMAL_POINT {
		DECIMAL_ x = new DECIMAL_(), y = new DECIMAL_(); 
		public static int length(){ return 2 * DECIMAL_.length(); }
	}
	
	/**
	 * Has the same field order as the stored bytes. Read(FW_DATA_INTERNAL) fills these fields in
	 * declaration order while walking buffer.
	 */
	private class FW_DATA_INTERNAL { 
		short version;
		int reserved;
		SENSOR_WINDOW window = new SENSOR_WINDOW(); 
		/**
		 * Points stay in fixed point here: a short integer part plus a byte of hundredths per
		 * axis.
		 */
		DECIMAL_POINT[][] cross_points = new DECIMAL_POINT[YPOINT][XPOINT];
		byte[][] background_image;
		short exposure_time;
		short mean_value_blend;
		/**
		 * Each of the 256 curve entries has a 9th bit. These top bits are packed eight to a byte
		 * in 32 bytes, and the low 8 bits are kept one byte per entry in the next array.
		 */
		byte[] blend_curve_high_bits;
		byte[] blend_curve_low_bytes;
		LOWER_PART_ENHANCEMENT lower_part_enhancement;
		short gain_value;
		short min_gray_bkimage;
		short checksum;
		
		private FW_DATA_INTERNAL() {			
			for (int i=0; i<YPOINT; i++)
				for (int j=0; j<XPOINT; j++)
					cross_points[i][j] = new DECIMAL_POINT();
			background_image = new byte[BACKGROUND_IMAGE_WIDTH][BACKGROUND_IMAGE_HEIGHT];
			blend_curve_high_bits = new byte[SIZE_OF_BLEND_CURVE / 8];
			blend_curve_low_bytes = new byte[SIZE_OF_BLEND_CURVE];
			lower_part_enhancement = new LOWER_PART_ENHANCEMENT();
		}
		
		public int length(){
			return DataConversion.shortLength + DataConversion.intLength + SENSOR_WINDOW.length() +
					 DECIMAL_POINT.length() * YPOINT * XPOINT + DataConversion.byteLength * BACKGROUND_IMAGE_WIDTH * BACKGROUND_IMAGE_HEIGHT +
					 DataConversion.shortLength + DataConversion.shortLength + 
					 DataConversion.byteLength * SIZE_OF_BLEND_CURVE / 8 + 
					 DataConversion.byteLength * SIZE_OF_BLEND_CURVE + LOWER_PART_ENHANCEMENT.length() + 
					 DataConversion.shortLength + DataConversion.shortLength + DataConversion.shortLength;
		}
	}; 
	
	/**
	 * deviceSN must hold at least SGDEV_SN_LEN+1 = 16 bytes, or the copy throws. Its first
	 * SGDEV_SN_LEN bytes become the cache file name.
	 */
	public Fdu09aFwData(IFwDataReaderWriter device, byte[] deviceSN, Context context) {
		m_device = device;
		m_deviceSN = new byte[SGDEV_SN_LEN+1]; 
		for(int i = 0; i < (SGDEV_SN_LEN+1); i++){
			m_deviceSN[i] = deviceSN[i];
		}
		setM_fwData(new FW_DATA());
		mContext = context;
	}
	
	private void ConvertToPoint(DECIMAL_POINT[][] decimal_cross_points, Point_[][] crossPoints) {
		for (int y=0; y<YPOINT; y++)
			for (int x=0; x<XPOINT; x++) {
				// The fraction counts hundredths, so integer 12 with fraction 34 becomes 12.34f.
				crossPoints[y][x].x = decimal_cross_points[y][x].x.integer + decimal_cross_points[y][x].x.fraction / 100f; 
				crossPoints[y][x].y = decimal_cross_points[y][x].y.integer + decimal_cross_points[y][x].y.fraction / 100f; 
			}	
	}
	
	/**
	 * Decodes into a fresh FW_DATA so that m_fwData is left untouched when the read fails. On
	 * success, m_fwData's fields are pointed at the new object's arrays and sub-objects rather
	 * than copied element by element.
	 */
	public boolean Read(boolean[] pbChecksum) {
		FW_DATA fwData = new FW_DATA(); 
		boolean okRead = Read(fwData, pbChecksum);
		
		if (okRead) {
			getM_fwData().version = fwData.version;
			getM_fwData().reserved = fwData.reserved;
			getM_fwData().window = fwData.window;
			getM_fwData().cross_points = fwData.cross_points;
			getM_fwData().background_image = fwData.background_image;
			getM_fwData().exposure_time = fwData.exposure_time;
			getM_fwData().mean_value_blend = fwData.mean_value_blend;
			getM_fwData().blend_curve = fwData.blend_curve;
			getM_fwData().lower_part_enhancement = fwData.lower_part_enhancement; 
			getM_fwData().gain_value = fwData.gain_value;
			getM_fwData().min_gray_bkimage = fwData.min_gray_bkimage;
			getM_fwData().checksum = fwData.checksum; 
		}
		
		return okRead;
	} 
	
	public boolean ConvertToBlendCurve(FW_DATA_INTERNAL data, short[] blend_curve) {
		boolean bSuccess = true;
		int pos, pos_bit; 
		byte bit; 
        
		
        for (int i=0; i<SIZE_OF_BLEND_CURVE; i++)
        {
            // Bits are taken most significant first. For example, i = 10 gives pos = 1 and pos_bit
            // = 2, so the shift by 5 and the mask pick bit 5 of the second high-bits byte.
            pos = i / 8;
            pos_bit = i % 8;  
            
            bit = data.blend_curve_high_bits[pos];
            bit = (byte)(bit >> (7 - pos_bit)); 
            bit = (byte)(bit & 0x01);  
            
            // Each entry ranges from 0 to 511. A high bit of 1 with a low byte of 0x2C gives 256 +
            // 44 = 300. The & 0xFF stops the signed low byte from sign-extending.
            blend_curve[i] = (short)((bit<<8) | (data.blend_curve_low_bytes[i] & 0xFF));             
        }
		
		return bSuccess;
	}  
	
    public boolean Read(FW_DATA data, boolean[] pbChecksum) {
    	
		// Two stages: raw bytes are parsed into the internal layout, then converted. The
		// conversion runs only if parsing succeeded.
		FW_DATA_INTERNAL data_internal = new FW_DATA_INTERNAL(); 
		boolean bSuccess = false;
		 			
		bSuccess = Read(data_internal); 
		
		if (bSuccess)
		{
			bSuccess = CopyFwDataInternalToFwData(data, data_internal); 
		}
		
		return bSuccess; 
    }
    
    public boolean CopyFwDataInternalToFwData(FW_DATA data, FW_DATA_INTERNAL data_internal) {
    	// Null arguments are the only case that returns false.
    	if (data==null || data_internal==null) return false; 
    	
    	data.version = data_internal.version; 
    	data.reserved = data_internal.reserved;
    	data.window.x = data_internal.window.x;
    	data.window.y = data_internal.window.y;
    	data.window.width = data_internal.window.width;
    	data.window.height = data_internal.window.height; 
    	ConvertToPoint(data_internal.cross_points, data.cross_points); 
    	
		// Row arrays are assigned by reference, so data and data_internal share the same
		// background pixel rows afterwards.
		for (int i=0; i<data_internal.background_image.length; i++)
			data.background_image[i] = data_internal.background_image[i] ;
		data.exposure_time = data_internal.exposure_time;
		data.mean_value_blend = data_internal.mean_value_blend;
		// ConvertToBlendCurve always returns true, so its result is not checked.
		ConvertToBlendCurve(data_internal, data.blend_curve);
		data.checksum = data_internal.checksum; 
		data.lower_part_enhancement.pos = data_internal.lower_part_enhancement.pos;
		data.lower_part_enhancement.level = data_internal.lower_part_enhancement.level; 
		data.gain_value = data_internal.gain_value;
		data.min_gray_bkimage = data_internal.min_gray_bkimage; 
		
		return true;
    }
    
    boolean WriteFWFile(byte[] fwData, int length, boolean isWrite) {
	    boolean bResult = false;
	    // The name comes from the serial's characters, so each device gets its own cache.
	    File fwFile = new File(mContext.getFilesDir(), new String(m_deviceSN, 0, SGDEV_SN_LEN) + ".cfg");
	    if(!isWrite)
	    {
	    	if(fwFile.exists())
	    	{	    	 	
	    	 	FileInputStream fwIN = null;
	    	 	BufferedInputStream fwINBuf = null; 
	    	 	try {
					fwIN = new FileInputStream(fwFile);
					fwINBuf = new BufferedInputStream(fwIN); 
	    			// A cache file shorter than the record leaves bResult false, and Read then
	    			// falls back to the device.
	    			if( fwFile.length() >= length ) {
	    				fwINBuf.read(buffer, 0, length);
	    				bResult = true;
	    			}
	    			fwINBuf.close();
	    			fwIN.close(); 
	    	 	 } catch (Exception e) {
	    			  e.printStackTrace();
	    	 	 }		    	
	   	 	}
	    	else { 
	    		Log.d("Fdu08FwData", "config file not exist!");
	    	}
	    }
	    else {
	    	FileOutputStream fwOUT = null;
    		BufferedOutputStream fwOUTBuf = null; 
	    	try {
                fwOUT = new FileOutputStream(fwFile);
                fwOUTBuf = new BufferedOutputStream(fwOUT); 
                // Writes the whole buffer field, which Read sized to exactly one record.
                fwOUTBuf.write(buffer);
                fwOUTBuf.close();
                fwOUT.close();
                bResult = true; 
	    	} catch (Exception e) {
	           e.printStackTrace();
	        }
	    }
	    
	    return bResult;
	  }
	
    boolean Read(FW_DATA_INTERNAL data) {
		long err = 0; 
		boolean bSuccess = false;
		// Only used to get the record length; the parsed values go into the data argument.
		FW_DATA_INTERNAL fwData = new FW_DATA_INTERNAL(); 
		int length = fwData.length(); 
		int offset = 0;  
		
		// The buffer must exist before the cache lookup, because WriteFWFile reads into this field
		// rather than into its fwData argument.
		buffer = new byte[length];
		
		// Prefer the cached config file; otherwise read from the device and cache the result
		boolean IsReadFile = WriteFWFile(buffer, length, false); 
		if( IsReadFile ) {
			err = 0;
		} else {
			// Called with the false flag, the device is expected to fill buffer. A nonzero return
			// counts as failure and skips parsing, so data is left unchanged and false is
			// returned.
			err = m_device.WriteFWData(0, buffer, length, false);
		}		
		if( err == 0 )
		{
			// Each multi-byte field is passed to DataConversion with its bytes in the reverse of
			// their order in buffer.
			data.version = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
			data.reserved = DataConversion.toInt(new byte[] {buffer[offset+3], buffer[offset+2], buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.intLength;
			
			// The four window shorts are read from offsets 0 to 7 before offset moves past the
			// whole window.
			data.window.x = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			data.window.y = DataConversion.toShort(new byte[] {buffer[offset+3], buffer[offset+2]});
			data.window.width = DataConversion.toShort(new byte[] {buffer[offset+5], buffer[offset+4]});
			data.window.height = DataConversion.toShort(new byte[] {buffer[offset+7], buffer[offset+6]});
			offset += SENSOR_WINDOW.length();
			
			for (int i=0; i<YPOINT; i++)
				for (int j=0; j<XPOINT; j++) 
				{
					// Each point takes 6 bytes: a 2-byte x integer, a 1-byte x fraction, a 2-byte
					// y integer and a 1-byte y fraction.
					data.cross_points[i][j].x.integer = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
					data.cross_points[i][j].x.fraction = buffer[offset+2];
					data.cross_points[i][j].y.integer = DataConversion.toShort(new byte[] {buffer[offset+4], buffer[offset+3]});
					data.cross_points[i][j].y.fraction = buffer[offset+5];
					offset += 6;  
				}
			
			// Consumes 200 × 125 = 25000 bytes, with the first index outermost.
			for (int i=0; i<BACKGROUND_IMAGE_WIDTH; i++)
				for (int j=0; j<BACKGROUND_IMAGE_HEIGHT; j++) {
					data.background_image[i][j] = buffer[offset]; 
					offset++;
				}
			
			data.exposure_time = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
			data.mean_value_blend = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
			// The 32 packed high-bit bytes come first, followed by the 256 low bytes.
			for (int i=0; i<SIZE_OF_BLEND_CURVE / 8; i++) {
				data.blend_curve_high_bits[i] = buffer[offset];
				offset++;
			}
			for (int i=0; i<SIZE_OF_BLEND_CURVE; i++) {
				data.blend_curve_low_bytes[i] = buffer[offset];
				offset++;
			}
			
			// The position short is followed by a single level byte at offset+2, 3 bytes in all.
			data.lower_part_enhancement.pos = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			data.lower_part_enhancement.level = buffer[offset+2];
			offset += LOWER_PART_ENHANCEMENT.length();
			
			data.gain_value = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
			data.min_gray_bkimage = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
			data.checksum = DataConversion.toShort(new byte[] {buffer[offset+1], buffer[offset+0]});
			offset += DataConversion.shortLength;
	 
			bSuccess = true;
			
			// The cache is written only after device data parsed. A failed write does not change
			// the result.
			if(!IsReadFile) {
				IsReadFile = WriteFWFile(buffer, length, true);
			}  
		}  
		
		return bSuccess;
	}

	public FW_DATA GetFwData() {
		return getM_fwData();
	}
	
	/**
	 * Returns the raw bytes of the last Read, or null if none has run. The array is replaced on
	 * the next read.
	 */
	public byte[] GetFwDataInternalBuffer() {		
        return buffer; 
	}
 
	public FW_DATA getM_fwData() {
		return m_fwData;
	}

	public void setM_fwData(FW_DATA m_fwData) {
		this.m_fwData = m_fwData;
	} 
	
	
}
