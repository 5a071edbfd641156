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

	@Test
	public void everyChangeRecomputesTheCachedLengthAndAFieldWriteDoesNot() {
		// Lengths in 10-bit fixed point: (3, 4) is 5.0 = 5120.
		Vec2 v = new Vec2(3072, 4096);
		assertEquals(5120, v.getLength());
		// A direct write leaves the cached length; negate, through rotate by 0, recompute it.
		v.y = 0;
		assertEquals(5120, v.getLength());
		v.negate();
		assertEquals(3072, v.getLength());
		v.x = 3072;
		v.y = 4096;
		v.rotate(0);
		assertEquals(5120, v.getLength());
		v.setXY(0, 2048);
		assertEquals(2048, v.getLength());
		v.add(new Vec2(3072, 2048));
		assertEquals(5120, v.getLength());
		v.scale(2048);
		assertEquals(10240, v.getLength());
		v.setFrom(new Vec2(0, 1024));
		assertEquals(1024, v.getLength());
	}
}
