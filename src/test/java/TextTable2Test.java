import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextTable2 on tiny banks: tt2-lines holds the UTF text "x\n\ny\n" and tt2-empty "". The packed
 * tt2-pack holds a stray 0 byte, then 0xff "two" 0 (a name without its second marker), then
 * 0xff "one" 0xff "1\n2" and 0xff "two" 0xff "3".
 */
public class TextTable2Test {

	@BeforeClass
	public static void startHost() {
		Phone.startHost();
	}

	static void assertLines(int bank, String... lines) {
		TextTable2.setCurrentBank(bank);
		for (int i = 0; i < lines.length; i++) {
			assertEquals(lines[i], TextTable2.getLine(i).toString());
		}
		assertNull(TextTable2.getLine(lines.length));
	}

	@Test
	public void aBankIsSplitAtEveryNewline() {
		TextTable2.resetBanks(2);
		assertTrue(TextTable2.loadBank(0, "/tt2-lines"));
		assertTrue(TextTable2.loadBank(1, "/tt2-empty"));
		assertLines(0, "x", "", "y", "");
		assertLines(1, "");
	}

	@Test
	public void aPackedCollectionGivesTheNamedBankOnly() {
		TextTable2.resetBanks(2);
		TextTable2.setResourcePath("/tt2-pack");
		assertTrue(TextTable2.loadBank(0, "two"));
		assertTrue(TextTable2.loadBank(1, "one"));
		assertFalse(TextTable2.loadBank(1, "three"));
		assertLines(0, "3");
		assertLines(1, "1", "2");
	}
}
