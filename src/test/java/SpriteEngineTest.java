import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
