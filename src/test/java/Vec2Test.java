import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Vec2: plain fixed-point logic, no device needed. */
public class Vec2Test {

	@Test
	public void normalizeRefreshesTheCachedLength() {
		Vec2 v = new Vec2(3072, 4096);
		v.normalize();
		assertEquals(new Vec2(v.x, v.y).getLength(), v.getLength());
	}
}
