import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** FixedMath: 10 fraction bits (1.0 = 1024), a circle of 1024 phase steps. */
public class FixedMathTest {

	@Test
	public void sinAndCosFollowTheCircleInEveryQuadrantAndBackwards() {
		assertEquals(1024, FixedMath.sin(256));
		assertEquals(-1024, FixedMath.sin(768));
		assertEquals(-1024, FixedMath.sin(-256));
		assertEquals(1024, FixedMath.cos(0));
		assertEquals(-1024, FixedMath.cos(-512));
		// Two turns each way, so every quadrant, whole turns and negative phases are crossed.
		for (int p = -2048; p <= 2048; p++) {
			double angle = 2 * Math.PI * p / 1024;
			assertEquals("sin " + p, 1024 * Math.sin(angle), FixedMath.sin(p), 1.0);
			assertEquals("cos " + p, 1024 * Math.cos(angle), FixedMath.cos(p), 1.0);
			assertEquals("odd " + p, -FixedMath.sin(p), FixedMath.sin(-p));
		}
	}

	@Test
	public void sqrtIsTheFloorOfTheFixedRoot() {
		assertEquals(2048, FixedMath.sqrt(4096));
		assertEquals(512, FixedMath.sqrt(256));
		// The largest input, 2^30 - 1, uses the top pair of bits: floor(sqrt(2^40 - 1024)).
		assertEquals((1 << 20) - 1, FixedMath.sqrt((1 << 30) - 1));
		for (long n = 0; n < 1 << 30; n = n * 5 / 4 + 1) {
			long r = FixedMath.sqrt((int) n);
			assertTrue("sqrt " + n, r * r <= n << 10 && (r + 1) * (r + 1) > n << 10);
		}
	}

	@Test
	public void fixedMulAndDivKeepTenFractionBitsBeyondIntProducts() {
		assertEquals(3072, FixedMath.fixedMul(1536, 2048));
		assertEquals(-3072, FixedMath.fixedMul(-1536, 2048));
		// 1000.0 * 1000.0: the raw product 2^20 * 10^6 does not fit an int.
		assertEquals(1000000 << 10, FixedMath.fixedMul(1000 << 10, 1000 << 10));
		assertEquals(1536, FixedMath.fixedDiv(3072, 2048));
		// 3000.0 / 1000.0: the shifted dividend does not fit an int.
		assertEquals(3072, FixedMath.fixedDiv(3000 << 10, 1000 << 10));
		// -1/3 truncates toward zero: -341.33 gives -341.
		assertEquals(-341, FixedMath.fixedDiv(-1024, 3072));
		try {
			FixedMath.fixedDiv(1024, 0);
			fail("a zero divisor must throw");
		} catch (ArithmeticException expected) {
		}
	}
}
