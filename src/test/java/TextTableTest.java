/*
 * Checks TextTable on the three-section resource. The class hook starts the host and initialises
 * TextTable once, and each test starts with section 1 freshly loaded. The tests cover names,
 * entries, out-of-range rows, and random picks that never repeat twice running yet reach every
 * choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextTable on tt-sections: 3 sections in format 0. Section 1 has 3 rows of 4 texts, "A" "a0" "a1"
 * "a2" "a3", then B and C alike; section 0 holds one row "N" of 2 texts and section 2 one row "Z"
 * of 1 text.
 */
public class TextTableTest {

	@BeforeClass
	public static void init() {
		Phone.startHost();
		TextTable.init();
	}

	@Before
	public void load() {
		// Reloading before each test undoes the section switch made in the last test, so test
		// order does not matter.
		TextTable.load("/tt-sections", 1);
	}

	@Test
	public void loadReadsOnlyTheChosenSection() {
		assertEquals(3, TextTable.getCount());
		assertEquals("C", TextTable.getName(2).toString());
		assertEquals("b0", TextTable.getEntry(1, true).toString());
	}

	@Test
	public void secondaryEntriesNeverRepeatTwiceRunning() {
		Set<String> seen = new HashSet<String>();
		String last = null;
		for (int i = 0; i < 300; i++) {
			String entry = TextTable.getEntry(2, false).toString();
			// Secondary picks come from the texts after the first, c1 to c3.
			assertTrue(entry, entry.matches("c[123]"));
			assertNotEquals(last, entry);
			seen.add(last = entry);
		}
		assertEquals(3, seen.size());
	}

	@Test
	public void nextIndexNeverRepeats() {
		Set<Integer> seen = new HashSet<Integer>();
		int last = -1;
		for (int i = 0; i < 300; i++) {
			int index = TextTable.nextIndex();
			assertTrue(index >= 0 && index < 3);
			assertNotEquals(last, index);
			seen.add(last = index);
		}
		assertEquals(3, seen.size());
	}

	@Test
	public void anIndexPastTheEndGivesZero() {
		// Row 3 is past the last of the three rows.
		assertEquals("0", TextTable.getEntry(3, true).toString());
		assertEquals("0", TextTable.getName(3).toString());
	}

	/**
	 * The timeout fails the test if picking from a single choice never returns.
	 */
	@Test(timeout = 10000)
	public void aSingleRowAndASingleSecondaryTextRepeatAndNoSecondaryTextGivesZero() {
		TextTable.load("/tt-sections", 0);
		assertEquals(0, TextTable.nextIndex());
		assertEquals(0, TextTable.nextIndex());
		assertEquals("n1", TextTable.getEntry(0, false).toString());
		assertEquals("n1", TextTable.getEntry(0, false).toString());
		TextTable.load("/tt-sections", 2);
		assertEquals("z0", TextTable.getEntry(0, true).toString());
		// Section 2's only row has the primary text alone, so a secondary lookup gets "0".
		assertEquals("0", TextTable.getEntry(0, false).toString());
	}
}
