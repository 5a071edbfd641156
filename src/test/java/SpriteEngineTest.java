import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteEngine, in the emulator's device so that images can be made. */
public class SpriteEngineTest {

	@BeforeClass
	public static void startHost() {
		Phone.startHost();
	}

	/** A fresh engine at time 0 with the 240x320 screen as its clip area and no tile map. */
	@Before
	public void init() {
		SpriteEngine.clearTileMap();
		SpriteEngine.init(8, 4, 1, 1, 0, 0, 0, 240, 320);
	}

	/** One frame as the game runs it: the sprites advance to the time, then are painted. */
	private static void frame(int time) {
		SpriteEngine.update(time);
		SpriteEngine.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void moveByIsAVelocityInPixelsPerSecondUntilTheNextMoveBy() {
		SpriteEngine.loadImage(0, Image.createImage(8, 8));
		int id = SpriteEngine.createMovingSprite(0, 1, 1, 100, 50, 0);
		SpriteEngine.moveBy(id, 160, -40);
		frame(125);
		assertEquals(120, SpriteEngine.getSpriteX(id));
		assertEquals(45, SpriteEngine.getSpriteY(id));
		frame(250);
		assertEquals(140, SpriteEngine.getSpriteX(id));
		assertEquals(40, SpriteEngine.getSpriteY(id));
		SpriteEngine.moveBy(id, 0, 0);
		frame(500);
		assertEquals(140, SpriteEngine.getSpriteX(id));
		assertEquals(40, SpriteEngine.getSpriteY(id));
	}

	@Test
	public void theNewestSpriteOfALayerPaintsLast() {
		int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
		for (int i = 0; i < colours.length; i++) {
			Image image = Image.createImage(8, 8);
			Graphics graphics = image.getGraphics();
			graphics.setColor(colours[i]);
			graphics.fillRect(0, 0, 8, 8);
			SpriteEngine.loadImage(i, image);
			SpriteEngine.createStaticSprite(i, 1, 5, 0, 0, 0);
		}
		Image screen = Image.createImage(8, 8);
		SpriteEngine.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void minusOneTheIdOfAFailedCreateNamesNoSprite() {
		SpriteEngine.loadImage(0, Image.createImage(8, 8));
		int id = SpriteEngine.createStaticSprite(0, 1, 1, 0, 0, 0);
		assertFalse(SpriteEngine.exists(-1));
		SpriteEngine.remove(-1);
		assertTrue(SpriteEngine.exists(id));
	}

	@Test
	public void aSpriteAttachedToTheSpriteInSlotZeroFlagsNoTiles() {
		// Four 16 px tiles in a row, of which only the first is in view.
		SpriteEngine.loadImage(0, Image.createImage(16, 16));
		SpriteEngine.setTileMap(0, 1, 4, 1, new byte[4], 0, 0);
		SpriteEngine.setTileView(0, 0, 1, 1);
		int parent = SpriteEngine.createStaticSprite(0, 1, 1, 0, 0, 0);
		int child = SpriteEngine.createStaticSprite(0, 1, 1, 48, 0, 0);
		Image screen = Image.createImage(64, 16);
		SpriteEngine.paint(screen.getGraphics());
		SpriteEngine.attach(child, parent);
		SpriteEngine.paint(screen.getGraphics());
		assertFalse(SpriteEngine.isAnyDirty());
	}
	/** An image of one colour. */
	private static Image block(int width, int height, int rgb) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, width, height);
		return image;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void anAnimationLoopsItsCountThenRestsOnItsLastFrameOrIsRemoved() {
		// Frames 2, 0, 1 at 100 ms each, on sprites made at time 0.
		SpriteEngine.loadImage(0, Image.createImage(8, 24));
		SpriteEngine.setAnimation(0, new short[] { 100, 2, 0, 1 });
		int twice = SpriteEngine.createStaticSprite(0, 3, 1, 0, 0, 0);
		int forever = SpriteEngine.createStaticSprite(0, 3, 1, 0, 0, 0);
		int once = SpriteEngine.createStaticSprite(0, 3, 1, 0, 0, 0);
		SpriteEngine.playAnimation(twice, 0, 2, false);
		SpriteEngine.playAnimation(forever, 0, 0, false);
		SpriteEngine.playAnimation(once, 0, 1, true);
		int[] times = { 50, 150, 250, 350, 450, 650, 1050 };
		int[] twiceFrames = { 2, 0, 1, 2, 0, 1, 1 };
		int[] foreverFrames = { 2, 0, 1, 2, 0, 2, 0 };
		for (int i = 0; i < times.length; i++) {
			frame(times[i]);
			assertEquals(twiceFrames[i], SpriteEngine.getSpriteFrame(twice));
			assertEquals(foreverFrames[i], SpriteEngine.getSpriteFrame(forever));
			assertEquals(times[i] < 300, SpriteEngine.exists(once));
		}
	}

	@Test
	public void aSpriteLivesForItsTimeToLiveCountedOnlyOverUpdates() {
		SpriteEngine.loadImage(0, Image.createImage(8, 8));
		int mortal = SpriteEngine.createStaticSprite(0, 1, 1, 0, 0, 0);
		int other = SpriteEngine.createStaticSprite(0, 1, 1, 0, 0, 0);
		SpriteEngine.setTimeToLive(mortal, 300);
		frame(100);
		// setTime skips 900 ms that the sprites never live through.
		SpriteEngine.setTime(1000);
		frame(1199);
		assertTrue(SpriteEngine.exists(mortal));
		frame(1200);
		assertFalse(SpriteEngine.exists(mortal));
		assertTrue(SpriteEngine.exists(other));
	}

	@Test
	public void bodiesMoveByTheirVelocityAndAccelerateBeforeMoving() {
		// Velocities in pixels per 1024 ms, accelerations in pixels per 1024 ms per 1024 ms.
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		int coasting = SpriteEngine.createBody(0, 1, 1, 1, 20, 100, 0);
		int pushed = SpriteEngine.createBody(0, 1, 1, 1, 20, 200, 0);
		SpriteEngine.setVelocity(coasting, 100, -50);
		SpriteEngine.setAcceleration(pushed, 64, -32);
		// Each half second the push adds (32, -16) to the velocity, which then moves the body.
		frame(512);
		assertEquals(20 + 16, SpriteEngine.getSpriteX(pushed));
		assertEquals(200 - 8, SpriteEngine.getSpriteY(pushed));
		frame(1024);
		assertEquals(120, SpriteEngine.getSpriteX(coasting));
		assertEquals(50, SpriteEngine.getSpriteY(coasting));
		assertEquals(64, SpriteEngine.getVelocityX(pushed));
		assertEquals(-32, SpriteEngine.getVelocityY(pushed));
		assertEquals(20 + 16 + 32, SpriteEngine.getSpriteX(pushed));
		assertEquals(200 - 8 - 16, SpriteEngine.getSpriteY(pushed));
	}

	@Test
	public void pastTheSpeedLimitTheSpeedNearestItWinsAndThePushEnds() {
		// Limit 10 for all; each is pushed for one 1024 ms step.
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		int half = SpriteEngine.createBody(0, 1, 1, 1, 20, 20, 0);
		int full = SpriteEngine.createBody(0, 1, 1, 1, 20, 40, 0);
		int old = SpriteEngine.createBody(0, 1, 1, 1, 20, 60, 0);
		int[] ids = { half, full, old };
		int[] pushes = { 24, 11, 4 };
		for (int i = 0; i < ids.length; i++) {
			SpriteEngine.setSpriteMaxSpeed(ids[i], 10);
			SpriteEngine.setAcceleration(ids[i], pushes[i], 0);
		}
		SpriteEngine.setVelocity(old, 9, 0);
		frame(1024);
		// 0 + 24: old 0, half 12, new 24; 0 + 11: old 0, half 5, new 11; 9 + 4: old 9 and half
		// 11 are equally near, so the old speed stays.
		assertEquals(12, SpriteEngine.getVelocityX(half));
		assertEquals(11, SpriteEngine.getVelocityX(full));
		assertEquals(9, SpriteEngine.getVelocityX(old));
		// With the limit lifted, the ended push adds nothing.
		SpriteEngine.setSpriteMaxSpeed(half, 1023);
		frame(2048);
		assertEquals(12, SpriteEngine.getVelocityX(half));
	}

	@Test
	public void boxesTouchAtTheirEdgesAndCirclesOnlyWithinTheirRadii() {
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		// Boxes from (x, y) to (x + 10, y + 10), edges included.
		int box = SpriteEngine.createStaticBox(0, 1, 1, 0, 0, 0);
		int other = SpriteEngine.createStaticBox(0, 1, 1, 10, 0, 0);
		assertTrue(SpriteEngine.collides(box, other));
		SpriteEngine.setPosition(other, 11, 0);
		assertFalse(SpriteEngine.collides(box, other));
		SpriteEngine.setPosition(other, 0, 11);
		assertFalse(SpriteEngine.collides(box, other));
		assertFalse(SpriteEngine.collides(box, box));
		assertFalse(SpriteEngine.collides(box, SpriteEngine.createStaticSprite(0, 1, 1, 0, 0, 0)));
		// Radii 5 and 3 about (x + 5, y + 5): apart when the centres are 8 apart, even diagonally
		// inside each other's square (6, 6); together at 7 and at (5, 6).
		int circle = SpriteEngine.createMovingCircle(0, 1, 1, 0, 0, 0);
		int small = SpriteEngine.createMovingCircle(0, 1, 1, 8, 0, 0);
		SpriteEngine.setCollisionCircle(small, 5, 5, 3);
		int[][] offsets = { { 8, 0 }, { 7, 0 }, { 6, 6 }, { 5, 6 } };
		boolean[] touching = { false, true, false, true };
		for (int i = 0; i < offsets.length; i++) {
			SpriteEngine.setPosition(small, offsets[i][0], offsets[i][1]);
			assertEquals(touching[i], SpriteEngine.collides(circle, small));
		}
	}

	@Test
	public void aCircleTouchesABoxCornerWithinItsRadiusAndNamesTheCorner() {
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		int box = SpriteEngine.createStaticBox(0, 1, 1, 20, 20, 0);
		int circle = SpriteEngine.createMovingCircle(0, 1, 1, 0, 0, 0);
		// Circle centres of radius 5 round the box from (20, 20) to (30, 30).
		int[][] centres = { { 16, 16 }, { 17, 16 }, { 33, 17 }, { 34, 33 }, { 17, 33 }, { 25, 16 } };
		boolean[] touching = { false, true, true, true, true, true };
		int[] sides = { 5, 5, 6, 8, 7, 0 };
		for (int i = 0; i < centres.length; i++) {
			SpriteEngine.setPosition(circle, centres[i][0] - 5, centres[i][1] - 5);
			boolean circleFirst = i % 2 == 0;
			assertEquals(touching[i], circleFirst ? SpriteEngine.collides(circle, box) : SpriteEngine.collides(box, circle));
			assertEquals(sides[i], SpriteEngine.getSpriteContactSide(box));
		}
	}

	@Test
	public void bodiesOfEqualMassSwapSpeedsAndAStruckBodyTakesTheMassRatio() {
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		// Head on along x: 4 against -8 with masses 1 and 1.
		int left = SpriteEngine.createBodyCircle(0, 1, 1, 1, 0, 50, 0);
		int right = SpriteEngine.createBodyCircle(0, 1, 1, 1, 8, 50, 0);
		SpriteEngine.setVelocity(left, 4, 0);
		SpriteEngine.setVelocity(right, -8, 0);
		SpriteEngine.handleCollision(left, right);
		assertEquals(-8, SpriteEngine.getVelocityX(left));
		assertEquals(4, SpriteEngine.getVelocityX(right));
		// Mass 2 at -4 strikes mass 1 at rest: the struck body leaves at -8 and the striker stops.
		int resting = SpriteEngine.createBodyCircle(0, 1, 1, 1, 0, 100, 0);
		int striker = SpriteEngine.createBodyCircle(0, 1, 2, 1, 8, 100, 0);
		SpriteEngine.setVelocity(striker, -4, 0);
		SpriteEngine.handleCollision(resting, striker);
		assertEquals(-8, SpriteEngine.getVelocityX(resting));
		assertEquals(0, SpriteEngine.getVelocityX(striker));
		assertEquals(0, SpriteEngine.getVelocityY(resting));
	}

	@Test
	public void separatePushesTheMoverBackAndAFixedBodyTurnsItsVelocity() {
		SpriteEngine.loadImage(0, Image.createImage(10, 10));
		// A static box from (50, 0) to (60, 10), overlapped by a body box at (42, 8) moving at
		// (64, 32): each step back is 1 px in x and 0.5 px in y, until x 39 leaves the box.
		int wall = SpriteEngine.createStaticBox(0, 1, 1, 50, 0, 0);
		int mover = SpriteEngine.createBody(0, 1, 1, 1, 42, 8, 0);
		SpriteEngine.setVelocity(mover, 64, 32);
		SpriteEngine.separate(wall, mover);
		assertEquals(39, SpriteEngine.getSpriteX(mover));
		assertEquals(6, SpriteEngine.getSpriteY(mover));
		// Left of the wall: x turns, y stays.
		SpriteEngine.handleCollision(mover, wall);
		assertEquals(3, SpriteEngine.getSpriteContactSide(wall));
		assertEquals(-64, SpriteEngine.getVelocityX(mover));
		assertEquals(32, SpriteEngine.getVelocityY(mover));
		// A massless body is fixed: one falling onto it from above turns in y, and it keeps its
		// own velocity. separate with the resting one second swaps the roles.
		int fixed = SpriteEngine.createBody(0, 1, 0, 1, 100, 50, 0);
		int faller = SpriteEngine.createBody(0, 1, 3, 1, 100, 45, 0);
		SpriteEngine.setVelocity(faller, 0, 20);
		SpriteEngine.separate(faller, fixed);
		assertEquals(50 - 11, SpriteEngine.getSpriteY(faller));
		SpriteEngine.setVelocity(fixed, 5, 0);
		SpriteEngine.handleCollision(fixed, faller);
		assertEquals(2, SpriteEngine.getSpriteContactSide(fixed));
		assertEquals(-20, SpriteEngine.getVelocityY(faller));
		assertEquals(5, SpriteEngine.getVelocityX(fixed));
		// Two massless bodies both stop.
		int still = SpriteEngine.createBody(0, 1, 0, 1, 150, 50, 0);
		SpriteEngine.setVelocity(still, 3, 0);
		SpriteEngine.handleCollision(fixed, still);
		assertEquals(0, SpriteEngine.getVelocityX(fixed));
		assertEquals(0, SpriteEngine.getVelocityX(still));
	}

	@Test
	public void lowerLayersPaintOverHigherOnesWhateverTheOrderOfCreation() {
		// 8 px squares at x 0, 4 and 8 on layers 9, 5 and 1, made in the order 1, 9, 5.
		int[] colours = { 0xFF0000, 0x00FF00, 0x0000FF };
		int[] layers = { 9, 5, 1 };
		int[] order = { 2, 0, 1 };
		for (int i : order) {
			SpriteEngine.loadImage(i, block(8, 8, colours[i]));
			SpriteEngine.createStaticSprite(i, 1, layers[i], 4 * i, 0, 0);
		}
		Image screen = Image.createImage(16, 8);
		SpriteEngine.paint(screen.getGraphics());
		assertEquals(0x00FF00, pixel(screen, 6, 0));
		assertEquals(0x0000FF, pixel(screen, 10, 0));
	}

	@Test
	public void paintLayersDrawsOnlyTheLayersInItsRangeBoundsIncluded() {
		int[] layers = { 2, 5, 9 };
		for (int i = 0; i < layers.length; i++) {
			SpriteEngine.loadImage(i, block(8, 8, 0xFF0000));
			SpriteEngine.createStaticSprite(i, 1, layers[i], 10 * i, 0, 0);
		}
		Image screen = Image.createImage(32, 8);
		SpriteEngine.paintLayers(screen.getGraphics(), 5, 5);
		assertEquals(0xFFFFFF, pixel(screen, 2, 0));
		assertEquals(0xFF0000, pixel(screen, 12, 0));
		assertEquals(0xFFFFFF, pixel(screen, 22, 0));
	}

	@Test
	public void aMovedSpriteHasTheTilesUnderItsOldPlaceRepaintedInViewOrWhenAlwaysRedrawn() {
		// Four by two green 16 px tiles; a red 4 px sprite over tiles (0, 0) and (1, 0).
		SpriteEngine.loadImage(0, block(16, 16, 0x00FF00));
		SpriteEngine.loadImage(1, block(4, 4, 0xFF0000));
		SpriteEngine.setTileMap(0, 1, 4, 2, new byte[8], 0, 0);
		int sprite = SpriteEngine.createStaticSprite(1, 1, 1, 14, 4, 0);
		SpriteEngine.paint(Image.createImage(64, 32).getGraphics());
		SpriteEngine.setPosition(sprite, 40, 20);
		Image screen = Image.createImage(64, 32);
		SpriteEngine.paint(screen.getGraphics());
		assertEquals(0x00FF00, pixel(screen, 2, 12));
		assertEquals(0x00FF00, pixel(screen, 30, 12));
		assertEquals(0xFFFFFF, pixel(screen, 40, 12));
		assertEquals(0xFFFFFF, pixel(screen, 2, 28));
		assertEquals(0xFF0000, pixel(screen, 41, 21));
		// With the view on columns 0 and 1, leaving tile (2, 1) flags it only for a sprite that
		// is always redrawn; tile (3, 0) is flagged when it is.
		SpriteEngine.setTileView(0, 0, 2, 2);
		SpriteEngine.setSpriteAlwaysRedraw(sprite, false);
		SpriteEngine.setPosition(sprite, 50, 4);
		screen = Image.createImage(64, 32);
		SpriteEngine.paint(screen.getGraphics());
		assertEquals(0xFFFFFF, pixel(screen, 34, 30));
		assertFalse(SpriteEngine.isAnyDirty());
		SpriteEngine.setSpriteAlwaysRedraw(sprite, true);
		SpriteEngine.setPosition(sprite, 20, 20);
		screen = Image.createImage(64, 32);
		SpriteEngine.paint(screen.getGraphics());
		assertEquals(0x00FF00, pixel(screen, 62, 14));
		assertTrue(SpriteEngine.isAnyDirty());
	}
}
