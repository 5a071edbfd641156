import com.agitatio.global.AgBaseMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Static table of text rows; init() must run before load() because reset() writes into the scratch
 * buffer that init() creates.
 */
public final class TextTable {
	// Format version
	private static int formatVersion = -1;
	
	// Table length
	private static int recordCount;
	
	// Variation state
	private static int variantCount;
	private static int optionCount;
	
	// Number of texts in each set
	// Not the number of sets
	private static int variantTotal;
	private static boolean loaded;
	private static boolean started;
	
	// Random cycle
	private static int current;
	private static int lastIndex;
	
	// Column text buffers
	private static StringBuffer[] names;
	private static StringBuffer[][] primary;
	private static StringBuffer[][] secondary;
	private static StringBuffer scratch;
	
	private TextTable() {
	}

	/**
	 * Clear the internal state and reset the data.
	 * 
	 */
	private static void reset() {
		started = false;
		current = -1;
		formatVersion = -1;
		variantTotal = variantCount = optionCount = recordCount = 0;
		scratch.setLength(0);
		scratch.append('0');
		primary = secondary = (StringBuffer[][]) null;
	}

	/**
	 * Initialize the math.
	 * 
	 */
	public static final void init() {
		FixedMath.initRandom();
		scratch = new StringBuffer(10);
		loaded = true;
	}

	/**
	 * Return the index of the next set of texts on the current bible.
	 * 
	 * @return Returns the index of the set of texts to be returned. If there is no
	 *         data loaded, a valid index of 0 is returned.
	 */
	public static final int nextIndex() {
		// buffer was not loaded
		if ((recordCount == 0) || !loaded) {
			return 0;
		}
		// When started is false the new index must differ from the previous one; the first call
		// has current -1, so any row passes.
		if (started) {
			current = FixedMath.randomNonNegative(recordCount);
		} else {
			// A single row can only repeat.
			if (recordCount < 2) {
				current = -1;
			}
			int temp = current;
			while (current == temp) {
				current = FixedMath.randomNonNegative(recordCount);
			}
		}
		return current;
	}

	/**
	 * Return the specified row in the bible.
	 * 
	 * @return Returns the specified name.
	 */
	public static final StringBuffer getName(int index) {
		// buffer was not loaded
		if ((recordCount == 0) || !loaded || (index >= recordCount)) {
			// Missing data or an index past the end yields a fresh "0" buffer instead of a row.
			return new StringBuffer("0");
		}
		return names[index];
	}


	/**
	 * Get the number of rows loaded on the current bible.
	 * 
	 * @return Returns the number of rows on the current bible.
	 */
	public static final int getCount() {
		return recordCount;
	}

	/**
	 * Get the specified set of bible text based on the row's text index. This is
	 * the primary accessor used to return the data for the current bible.
	 * 
	 * @return Returns the specified set of texts for the row.
	 */
	public static final StringBuffer getEntry(int index, boolean main) {
		// buffer was not loaded
		if ((recordCount == 0) || !loaded || (index >= recordCount) || (!main && optionCount == 0)) {
			return new StringBuffer("0");
		}
		int i = 0;
		if (main) {
			i = FixedMath.randomNonNegative(variantCount);
			return primary[index][i];
		} else {
			// A single set can only repeat.
			if (optionCount < 2) {
				lastIndex = -1;
			}
			// Randomly select a set different from the last one
			i = lastIndex;
			while (i == lastIndex) {
				i = FixedMath.randomNonNegative(optionCount);
			}
			// Cache for next comparison
			lastIndex = i;
			return secondary[index][i];
		}
	}

	/**
	 * Loads a bible from the specified index of the game data.
	 * 
	 */
	public static final void load(String resName, int section) {
		reset();
		InputStream is = AgBaseMIDlet.loader.getClass().getResourceAsStream(resName);

		DataInputStream dis = new DataInputStream(is);
		int marker = 0;
		int index = 0;
		try {
			// Layout: one signed byte with the section count, then sections each ended by a -1
			// byte. Only the given section is parsed; the others are skipped byte by byte, so their
			// bodies must not contain a 0xFF byte.
			int len = dis.readByte();
			while (index != len) {
				if (index == section) {
					// Numbers are stored as UTF strings and parsed as decimal; format 0 holds a
					// name, one primary text and variantTotal - 1 secondary texts per row.
					formatVersion = Integer.parseInt(dis.readUTF().trim());
					switch (formatVersion) {
						case 0:
							recordCount = Integer.parseInt(dis.readUTF().trim());
							variantTotal = Integer.parseInt(dis.readUTF().trim());
							variantCount = 1;
							optionCount = variantTotal - variantCount;
							names = new StringBuffer[recordCount];
							primary = new StringBuffer[recordCount][variantCount];
							secondary = new StringBuffer[recordCount][optionCount];
							for (int m = 0; m < recordCount; m++) {
								names[m] = new StringBuffer(dis.readUTF().trim());
								primary[m][0] = new StringBuffer(dis.readUTF().trim());
								for (int n = 0; n < optionCount; n++) {
									secondary[m][n] = new StringBuffer(dis.readUTF().trim());
								}
							}
							break;
						default:
							break;
					}
				}
				// a -1 byte ends a section
				marker = dis.readByte();
				if (marker == -1) {
					index++;
				}
			}
			try {
				dis.close();
				if (is != null)
					is.close();
			} catch (Exception ex) {
				System.err.println("Error closing stream!" + ex.toString());
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
