/*
 * Keeps the state of up to a fixed number of sprites packed into sixteen ints per slot of one
 * shared array, advances it over time, tests and resolves collisions, and paints sprites and an
 * optional tile map with MIDP Graphics. init must run first, since it sizes every array and sets
 * the clip area and start time. Each create method fills the lowest free slot and returns an id,
 * and every later public call turns that id back into a slot through lookup. The caller drives
 * each frame by calling update(time), testing pairs with collides then handleCollision or
 * separate, and finally calling paint. paint redraws only the dirty map cells, then draws the
 * active sprites in descending layer order. All state is static, and the vecA, vecB and vecC
 * scratch vectors are shared by the collision code.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and is never instantiated, so a program has exactly one sprite world,
 * set up by init.
 */
public final class SpriteEngine {
  /**
   * Slot n starts at index n << 4. Word 0 holds the id in bits 0-27 and the kind in bits 28-30,
   * and a zero word 0 is what isFree reads as an empty slot.
   */
  private static int[] packedData;
  /**
   * Slot numbers sorted by descending layer. Only the first drawCount entries are meaningful, and
   * createSimple sprites are never listed.
   */
  private static int[] drawOrder;
  /**
   * Both this and maxSprites are set to the init count. Some loops bound themselves with one and
   * some with the other.
   */
  private static int capacity;
  private static int maxSprites;
  /**
   * Starts at 1 and only ever grows; reset leaves it alone. Ids are therefore not reused, and an
   * id from before a reset simply fails lookup.
   */
  private static int nextId;
  /**
   * Two ids with their slots, remembered by lookup. An entry of -1 never matches because lookup
   * rejects ids of zero or below first.
   */
  private static int cachedIdA;
  private static int cachedIdB;
  private static int cachedSlotA;
  private static int cachedSlotB;
  /**
   * Chooses which cache entry the next scan hit overwrites. It flips after each hit, so the two
   * entries are replaced in turn.
   */
  private static boolean cacheToggle;
  /**
   * Lowest free slot. The create methods write into it and only then call updateFreeSlot, so it
   * still names the new sprite during their setup.
   */
  private static int freeSlot;
  /**
   * Counts every live slot, including createSimple ones. drawCount counts only the entries in
   * drawOrder.
   */
  private static int spriteCount;
  private static int drawCount;
  /**
   * Time passed to the last update or setTime. frameDelta is the gap from it, and lifetimes,
   * animation wraps, path timers and motion all consume that gap.
   */
  private static int lastTime;
  private static int frameDelta;
  /**
   * Screen clip rectangle. Right and bottom are left + width and top + height. Drawing is clipped
   * to it, and updateSprite treats a sprite fully outside it as off screen.
   */
  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int clipBottom;
  /**
   * Scratch vectors reused by resolveCollision, rotateAround and handleCollision. Their values
   * last only for one call.
   */
  private static Vec2 vecA;
  private static Vec2 vecB;
  private static Vec2 vecC;
  /**
   * Index into images of the tile strip. Its tiles are stacked vertically, tileBands of them, each
   * tileHeight tall.
   */
  private static int mapImage;
  private static int mapRows;
  private static int mapCols;
  /**
   * Inclusive cell bounds of the view. markDirty limits itself to these cells unless a sprite has
   * always-redraw set, and drawDirtyTiles notes dirty cells outside them in anyDirty.
   */
  private static int viewLeft;
  private static int viewTop;
  private static int viewRight;
  private static int viewBottom;
  private static int tileBands;
  private static int tileWidth;
  private static int tileHeight;
  /**
   * About 32767 divided by the tile size. Multiplying a pixel distance by it and shifting right by
   * 15 approximates a division by the tile size without a divide.
   */
  private static int scaleX;
  private static int scaleY;
  private static int originX;
  private static int originY;
  /**
   * Background band rectangle and layout, filled in by setBarColors. barLast is the height of the
   * final band, which takes the leftover pixels.
   */
  private static int barLeft;
  private static int barTop;
  private static int barRight;
  private static int barBottom;
  private static int barCount;
  private static int barStep;
  private static int barLast;
  private static int barWidth;
  /**
   * Sixteen rows, one per value of the 4-bit group field. Each row holds groupSize slot numbers,
   * with -1 marking an empty entry.
   */
  private static short[][] groupSlots;
  private static Image[] images;
  /**
   * Shared table of animations and paths. Element 0 is the step time; the remaining entries are
   * frame numbers for an animation or pixel offsets for a path.
   */
  private static short[][] frames;
  /**
   * For each table entry, 32767 divided by its element 0. Multiplying an elapsed time by it and
   * shifting right by 15 gives roughly elapsed / step time.
   */
  private static short[] frameScale;
  /**
   * Tile numbers stored row-major, with cell = row * mapCols + col. Values below 0 or at or above
   * tileBands are not drawn.
   */
  private static byte[] tileData;
  /**
   * For each cell, the slot that drawing re-activates when that cell is redrawn, or -1 for none.
   */
  private static short[] tileOwners;
  private static boolean[] dirtyCells;
  private static boolean mapReady;
  /**
   * Set when drawDirtyTiles finds a dirty cell outside the view, or by invalidateAll and
   * invalidateOutsideView.
   */
  private static boolean anyDirty;
  private static boolean barReady;
  private static int[] barColors;

  private SpriteEngine() {
  }

  // Each sprite slot occupies 16 ints in packedData; fields are bit ranges within those ints.
  private static void setBits(int value, int index, int shift, int mask) {
    // Clearing the whole field first stops old bits from mixing with the new value.
    packedData[index] &= ~mask;
    // Bits of value wider than the field are dropped by the mask. For example, setWidth(1100)
    // keeps 1100 & 1023 = 76.
    packedData[index] |= value << shift & mask;
  }

  // Stores a magnitude in the masked bits and marks negative values with a separate sign bit.
  private static void setSignedBits(int value, int index, int shift, int mask, int signBit) {
    // The mask includes the sign bit, so this also clears any earlier negative sign.
    packedData[index] &= ~mask;
    // The value is stored as sign and magnitude, not two's complement. A position of -5000 keeps
    // 5000 in bits 0-23 and sets bit 24.
    if (value < 0) {
      packedData[index] |= signBit;
      value = -value;
    }

    // Because of the separate sign bit, each field's range is symmetric; the X acceleration field,
    // for example, holds -127 to 127.
    packedData[index] |= value << shift & mask;
  }

  private static int getBits(int index, int shift, int mask) {
    // Every mask except -1 leaves bit 31 clear. With mask -1 and shift 0, the word comes back
    // unchanged, so full-word fields such as start time and user data keep negative values.
    return (packedData[index] & mask) >>> shift;
  }

  private static int getSignedBits(int index, int shift, int mask, int signBit) {
    // When the sign bit is set, it is masked out before the shift and the magnitude is negated,
    // which undoes setSignedBits.
    return (packedData[index] & signBit) == signBit ? -((packedData[index] & ~signBit & mask) >>> shift) : (packedData[index] & mask) >>> shift;
  }

  private static void setId(int value, int slot) {
    setBits(value, slot << 4, 0, 268435455);
  }

  private static void setKind(int value, int slot) {
    // Bits 28-30 of word 0. The create methods use 0 for massive bodies, 1 for sprites moved by
    // moveBy, 2 for static sprites and 3 for createSimple boxes.
    setBits(value, slot << 4, 28, 1879048192);
  }

  private static void setImage(int value, int slot) {
    setBits(value, (slot << 4) + 1, 0, 255);
    // A new image activates the sprite, so the next paint redraws it and flags the tiles it
    // covered.
    setActive(true, slot);
  }

  private static void setWidth(int value, int slot) {
    // Bits 8-17 of word 1, so widths from 0 to 1023.
    setBits(value, (slot << 4) + 1, 8, 261888);
  }

  private static void setHeight(int value, int slot) {
    setBits(value, (slot << 4) + 1, 18, 268173312);
  }

  private static void setActive(boolean active, int slot) {
    // Only a change from inactive to active flags tiles, so many setters between two draws cost
    // one markDirty. The flagged tiles lie under the position stored at that moment.
    if (active && !isActive(slot)) {
      markDirty(slot);
    }

    setBits(active ? 1 : 0, (slot << 4) + 1, 28, 268435456);
  }

  /**
   * Sets the active bit without calling markDirty. activateTileOwners uses it so that
   * re-activating an owner does not flag more tiles during paint.
   */
  private static void markActive(int slot) {
    setBits(1, (slot << 4) + 1, 28, 268435456);
  }

  private static void setProcessed(boolean flag, int slot) {
    // Set by updateSprite and cleared by drawSprite or clearSlot. This limits each sprite to one
    // advance between draws.
    setBits(flag ? 1 : 0, (slot << 4) + 1, 30, 1073741824);
  }

  private static void setVisible(boolean flag, int slot) {
    // Showing a sprite activates it, but hiding one leaves the active bit alone; drawSprite skips
    // invisible sprites anyway.
    setBits(flag ? 1 : 0, (slot << 4) + 1, 29, 536870912);
    if (flag) {
      setActive(true, slot);
    }

  }

  private static void setMinFrame(int value, int slot) {
    setBits(value, (slot << 4) + 2, 0, 255);
    // Changing a frame bound clears the active bit. allocSprite calls setFrame afterwards, which
    // sets it again.
    setActive(false, slot);
  }

  private static void setMaxFrame(int value, int slot) {
    setBits(value, (slot << 4) + 2, 8, 65280);
    setActive(false, slot);
  }

  private static void setFrame(int value, int slot) {
    // Bits 16-23 of word 2. Every frame change activates the sprite so it is redrawn.
    setBits(value, (slot << 4) + 2, 16, 16711680);
    setActive(true, slot);
  }

  private static void setUserValue(int value, int slot) {
    // Seven bits, 24-30, so user values from 0 to 127.
    setBits(value, (slot << 4) + 2, 24, 2130706432);
  }

  // Stores the layer and re-inserts the slot into drawOrder, which is kept sorted by descending layer.
  private static void addToDrawOrder(int layer, int slot) {
    setBits(layer, (slot << 4) + 3, 0, 255);

    // Removing any existing entry first lets the same method re-layer a slot that is already
    // listed.
    for(int index = 0; index < drawCount; ++index) {
      if (drawOrder[index] == slot) {
        for(int shift = index; shift < drawCount - 1; ++shift) {
          drawOrder[shift] = drawOrder[shift + 1];
        }

        --drawCount;
        break;
      }
    }

    // The binary search keeps low on an entry whose layer is at least the new one and high on an
    // entry with a smaller layer. Equal layers therefore land after existing ones: with layers
    // 9,5,5,2 and a new 5, it ends with low 2 and high 3, and insertAt is 3.
    int insertAt = 0;
    if (drawCount > 1) {
      int low = 0;
      int high = drawCount - 1;

      while (low + 1 < high) {
        int mid = low + high >> 1;
        if (layer > getLayer(drawOrder[mid])) {
          high = mid;
        } else {
          low = mid;
        }
      }

      // Three cases place the slot after high, at low, or just after low, depending on where the
      // new layer falls relative to those two entries.
      if (layer <= getLayer(drawOrder[high])) {
        insertAt = high + 1;
      } else if (layer > getLayer(drawOrder[low])) {
        insertAt = low;
      } else {
        insertAt = low + 1;
      }

      // Moves every entry from insertAt onward one place right to open the gap. drawOrder has one
      // entry per slot, so drawCount + 1 fits while slots remain.
      for(int shift = drawCount - 1; shift > insertAt - 1; --shift) {
        drawOrder[shift + 1] = drawOrder[shift];
      }
    } else if (drawCount == 1) {
      // With one entry, a larger layer goes in front of it; otherwise the new slot goes second.
      if (layer > getLayer(drawOrder[0])) {
        drawOrder[1] = drawOrder[0];
      } else {
        insertAt = 1;
      }
    }

    drawOrder[insertAt] = slot;
    ++drawCount;
  }

  private static void setLifetime(int value, int slot) {
    // Bits 8-22 of word 3, so lifetimes from 0 to 32767.
    setBits(value, (slot << 4) + 3, 8, 8388352);
  }

  private static void setMass(int value, int slot) {
    // Five bits, so masses from 0 to 31. Mass 0 makes a body bounce without pushing anything in
    // handleCollision.
    setBits(value, (slot << 4) + 3, 23, 260046848);
  }

  private static void setShape(int value, int slot) {
    // 0 is a circle, 1 a box, and 2 no shape; overlaps returns false for shape 2.
    setBits(value, (slot << 4) + 3, 28, 805306368);
  }

  private static void setExpiring(boolean flag, int slot) {
    setBits(flag ? 1 : 0, (slot << 4) + 3, 30, 1073741824);
  }

  private static void setStartTime(int value, int slot) {
    setBits(value, (slot << 4) + 4, 0, -1);
  }

  private static void setPosX(int value, int slot) {
    // Comparing only the toInt values means sub-pixel motion neither activates the sprite nor
    // flags tiles. The check runs before the store, so markDirty sees the old position.
    if (FixedMath.toInt(value) != FixedMath.toInt(getPosX(slot))) {
      setActive(true, slot);
    }

    // The magnitude uses bits 0-23 and the sign bit 24 of word 5. Bits 25-29 of the same word hold
    // the contact type and the path X flag.
    setSignedBits(value, (slot << 4) + 5, 0, 33554431, 16777216);
  }

  private static void setPosY(int value, int slot) {
    if (FixedMath.toInt(value) != FixedMath.toInt(getPosY(slot))) {
      setActive(true, slot);
    }

    setSignedBits(value, (slot << 4) + 6, 0, 33554431, 16777216);
  }

  private static void setAccelX(int value, int slot) {
    // Raw acceleration, -127 to 127, in bits 0-7 of word 7. updateSprite converts it with
    // FixedMath.toFixed on every update.
    setSignedBits(value, (slot << 4) + 7, 0, 255, 128);
  }

  private static void setAccelY(int value, int slot) {
    setSignedBits(value, (slot << 4) + 7, 8, 65280, 32768);
  }

  private static void setVelX(int value, int slot) {
    // A 19-bit magnitude with its sign in bit 19 of word 8.
    setSignedBits(value, (slot << 4) + 8, 0, 1048575, 524288);
  }

  private static void setMaxSpeed(int value, int slot) {
    // Ten bits, so the limit runs from 0 to 1023. updateSprite compares it with the toInt of the
    // velocity length.
    setBits(value, (slot << 4) + 8, 20, 1072693248);
  }

  private static void setVelY(int value, int slot) {
    setSignedBits(value, (slot << 4) + 9, 0, 1048575, 524288);
  }

  private static void setOffsetX(int value, int slot) {
    setSignedBits(value, (slot << 4) + 7, 0, 1023, 512);
  }

  private static void setOffsetY(int value, int slot) {
    setSignedBits(value, (slot << 4) + 7, 10, 1047552, 524288);
  }

  private static void setPathXActive(boolean flag, int slot) {
    setBits(flag ? 1 : 0, (slot << 4) + 5, 29, 536870912);
  }

  private static void setPathXTimer(int value, int slot) {
    // Countdown to the next path X step, 11 bits wide, so 0 to 2047.
    setBits(value, (slot << 4) + 7, 20, 2146435072);
  }

  private static void setPathXStep(int value, int slot) {
    // Current segment of the X path, 0 to 1023.
    setBits(value, (slot << 4) + 9, 0, 1023);
  }

  private static void setPathXLoops(int value, int slot) {
    // Remaining X path loops, 6 bits. Zero means the path repeats without end.
    setBits(value, (slot << 4) + 8, 8, 16128);
  }

  private static void setPathYTimer(int value, int slot) {
    setBits(value, (slot << 4) + 12, 19, 1073217536);
  }

  private static void setPathYStep(int value, int slot) {
    setBits(value, (slot << 4) + 9, 10, 1047552);
  }

  private static void setPathYLoops(int value, int slot) {
    setBits(value, (slot << 4) + 8, 23, 528482304);
  }

  private static void setPathYActive(boolean flag, int slot) {
    setBits(flag ? 1 : 0, (slot << 4) + 8, 30, 1073741824);
  }

  private static void setBoxBottom(int value, int slot) {
    setBits(value, (slot << 4) + 9, 20, 1072693248);
  }

  private static void setParent(int value, int slot) {
    // Stores the parent slot, not its id, plus one. A cleared word then reads back through
    // getParent as -1, meaning no parent.
    setBits(value + 1, (slot << 4) + 10, 0, 268435455);
    setActive(true, slot);
  }

  private static void setShapeX(int value, int slot) {
    // For a box this is the left edge and for a circle the centre X, in pixels relative to the
    // sprite position.
    setBits(value, (slot << 4) + 11, 0, 1023);
  }

  private static void setShapeY(int value, int slot) {
    setBits(value, (slot << 4) + 11, 10, 1047552);
  }

  private static void setBoxRight(int value, int slot) {
    // The box right edge and the circle radius share bits 20-29 of word 11, and the shape field
    // decides which meaning applies.
    setBits(value, (slot << 4) + 11, 20, 1072693248);
  }

  private static void setRadius(int value, int slot) {
    setBits(value, (slot << 4) + 11, 20, 1072693248);
  }

  private static void setAnimPlaying(boolean flag, int slot) {
    setBits(flag ? 1 : 0, (slot << 4) + 11, 30, 1073741824);
  }

  private static void setGroup(int value, int slot) {
    // Four bits, 0 to 15, which matches the 16 rows of groupSlots.
    setBits(value, (slot << 4) + 12, 0, 15);
  }

  private static void setContactType(int value, int slot) {
    // Bits 25-28 of word 5 hold the contact value written by checkCollision and resolveCollision
    // and cleared at each update.
    setBits(value, (slot << 4) + 5, 25, 503316480);
  }

  private static void setAnimIndex(int value, int slot) {
    // Eight bits select the frames entry; the next field, 6 bits, holds the loops left.
    setBits(value, (slot << 4) + 12, 4, 4080);
  }

  private static void setAnimLoops(int value, int slot) {
    setBits(value, (slot << 4) + 12, 12, 258048);
  }

  private static void setRemoveAfterAnim(boolean flag, int slot) {
    setBits(flag ? 1 : 0, (slot << 4) + 12, 18, 262144);
  }

  private static void setUserData(int value, int slot) {
    setBits(value, (slot << 4) + 13, 0, -1);
  }

  private static void setBaseX(int value, int slot) {
    // Starting pixel position, -16383 to 16383. Path offsets are added to it; only creation sets
    // it.
    setSignedBits(value, (slot << 4) + 14, 0, 32767, 16384);
  }

  private static void setBaseY(int value, int slot) {
    // Bits 15-29 of word 14, with the sign in bit 29.
    setSignedBits(value, (slot << 4) + 14, 15, 1073709056, 536870912);
  }

  private static void setAlwaysRedraw(boolean flag, int slot) {
    // Reactivated at every update, and markDirty flags its cells even outside the view.
    setBits(flag ? 1 : 0, (slot << 4) + 14, 30, 1073741824);
  }

  private static int getId(int slot) {
    return getBits(slot << 4, 0, 268435455);
  }

  private static int getKind(int slot) {
    return getBits(slot << 4, 28, 1879048192);
  }

  private static int getImage(int slot) {
    return getBits((slot << 4) + 1, 0, 255);
  }

  private static int getWidth(int slot) {
    return getBits((slot << 4) + 1, 8, 261888);
  }

  private static int getHeight(int slot) {
    return getBits((slot << 4) + 1, 18, 268173312);
  }

  private static boolean isActive(int slot) {
    return getBits((slot << 4) + 1, 28, 268435456) == 1;
  }

  private static boolean isProcessed(int slot) {
    return getBits((slot << 4) + 1, 30, 1073741824) == 1;
  }

  private static boolean isVisible(int slot) {
    return getBits((slot << 4) + 1, 29, 536870912) == 1;
  }

  private static int getMinFrame(int slot) {
    return getBits((slot << 4) + 2, 0, 255);
  }

  private static int getMaxFrame(int slot) {
    return getBits((slot << 4) + 2, 8, 65280);
  }

  private static int getFrame(int slot) {
    return getBits((slot << 4) + 2, 16, 16711680);
  }

  private static int getUserValue(int slot) {
    return getBits((slot << 4) + 2, 24, 2130706432);
  }

  private static int getLayer(int slot) {
    return getBits((slot << 4) + 3, 0, 255);
  }

  private static int getLifetime(int slot) {
    return getBits((slot << 4) + 3, 8, 8388352);
  }

  private static int getMass(int slot) {
    return getBits((slot << 4) + 3, 23, 260046848);
  }

  private static int getShape(int slot) {
    return getBits((slot << 4) + 3, 28, 805306368);
  }

  private static boolean isExpiring(int slot) {
    return getBits((slot << 4) + 3, 30, 1073741824) == 1;
  }

  private static int getStartTime(int slot) {
    return getBits((slot << 4) + 4, 0, -1);
  }

  private static int getPosX(int slot) {
    return getSignedBits((slot << 4) + 5, 0, 33554431, 16777216);
  }

  private static int getPosY(int slot) {
    return getSignedBits((slot << 4) + 6, 0, 33554431, 16777216);
  }

  private static int getAccelX(int slot) {
    return getSignedBits((slot << 4) + 7, 0, 255, 128);
  }

  private static int getAccelY(int slot) {
    return getSignedBits((slot << 4) + 7, 8, 65280, 32768);
  }

  private static int getVelX(int slot) {
    return getSignedBits((slot << 4) + 8, 0, 1048575, 524288);
  }

  private static int getVelY(int slot) {
    return getSignedBits((slot << 4) + 9, 0, 1048575, 524288);
  }

  private static int getMaxSpeed(int slot) {
    return getBits((slot << 4) + 8, 20, 1072693248);
  }

  private static int getOffsetX(int slot) {
    return getSignedBits((slot << 4) + 7, 0, 1023, 512);
  }

  private static int getOffsetY(int slot) {
    return getSignedBits((slot << 4) + 7, 10, 1047552, 524288);
  }

  private static boolean isPathXActive(int slot) {
    return getBits((slot << 4) + 5, 29, 536870912) == 1;
  }

  private static int getPathXIndex(int slot) {
    return getBits((slot << 4) + 8, 0, 255);
  }

  private static int getPathXLoops(int slot) {
    return getBits((slot << 4) + 8, 8, 16128);
  }

  private static int getPathXTimer(int slot) {
    return getBits((slot << 4) + 7, 20, 2146435072);
  }

  private static int getPathXStep(int slot) {
    return getBits((slot << 4) + 9, 0, 1023);
  }

  private static boolean isRemoveAfterPathX(int slot) {
    return getBits((slot << 4) + 8, 14, 16384) == 1;
  }

  private static int getPathYIndex(int slot) {
    return getBits((slot << 4) + 8, 15, 8355840);
  }

  private static int getPathYLoops(int slot) {
    return getBits((slot << 4) + 8, 23, 528482304);
  }

  private static int getPathYTimer(int slot) {
    return getBits((slot << 4) + 12, 19, 1073217536);
  }

  private static int getPathYStep(int slot) {
    return getBits((slot << 4) + 9, 10, 1047552);
  }

  private static boolean isRemoveAfterPathY(int slot) {
    return getBits((slot << 4) + 8, 29, 536870912) == 1;
  }

  private static boolean isPathYActive(int slot) {
    return getBits((slot << 4) + 8, 30, 1073741824) == 1;
  }

  private static int getParent(int slot) {
    // Subtracting one turns an empty field into -1, meaning no parent.
    return getBits((slot << 4) + 10, 0, 268435455) - 1;
  }

  private static int getShapeX(int slot) {
    return getBits((slot << 4) + 11, 0, 1023);
  }

  private static int getShapeY(int slot) {
    return getBits((slot << 4) + 11, 10, 1047552);
  }

  private static int getBoxRight(int slot) {
    return getBits((slot << 4) + 11, 20, 1072693248);
  }

  private static int getBoxBottom(int slot) {
    return getBits((slot << 4) + 9, 20, 1072693248);
  }

  private static boolean isRemoveOffscreen(int slot) {
    return getBits((slot << 4) + 9, 30, 1073741824) == 1;
  }

  private static int getRadius(int slot) {
    return getBits((slot << 4) + 11, 20, 1072693248);
  }

  private static boolean isAnimPlaying(int slot) {
    return getBits((slot << 4) + 11, 30, 1073741824) == 1;
  }

  private static int getGroup(int slot) {
    return getBits((slot << 4) + 12, 0, 15);
  }

  private static int getContactType(int slot) {
    return getBits((slot << 4) + 5, 25, 503316480);
  }

  private static int getAnimIndex(int slot) {
    return getBits((slot << 4) + 12, 4, 4080);
  }

  private static int getAnimLoops(int slot) {
    return getBits((slot << 4) + 12, 12, 258048);
  }

  private static boolean isRemoveAfterAnim(int slot) {
    return getBits((slot << 4) + 12, 18, 262144) == 1;
  }

  private static int getUserData(int slot) {
    return getBits((slot << 4) + 13, 0, -1);
  }

  private static int getBaseX(int slot) {
    return getSignedBits((slot << 4) + 14, 0, 32767, 16384);
  }

  private static int getBaseY(int slot) {
    return getSignedBits((slot << 4) + 14, 15, 1073709056, 536870912);
  }

  private static boolean isAlwaysRedraw(int slot) {
    return getBits((slot << 4) + 14, 30, 1073741824) == 1;
  }

  // Maps a sprite id to its slot; the two most recent lookups are cached alternately.
  private static int lookup(int id) {
    // Id 0 never names a sprite: ids start at 1, and a cleared slot holds 0. A miss scans every
    // slot and leaves the cache unchanged. A hit found by scanning replaces the A and B entries in
    // turn. A cache entry must be dropped whenever its slot is cleared. Nor does a negative id name
    // one: -1 is what a failed create returns and what marks a dropped cache entry.
    if (id <= 0) {
      return -1;
    } else if (id == cachedIdA) {
      return cachedSlotA;
    } else if (id == cachedIdB) {
      return cachedSlotB;
    } else {
      int found = -1;

      // Ids grow with each create and are never reissued, so the first match is the only one.
      for(int slot = 0; slot < maxSprites; ++slot) {
        if (getId(slot) == id) {
          found = slot;
          if (cacheToggle) {
            cachedIdA = id;
            cachedSlotA = found;
          } else {
            cachedIdB = id;
            cachedSlotB = found;
          }

          cacheToggle = !cacheToggle;
          break;
        }
      }

      return found;
    }
  }

  private static boolean isFree(int slot) {
    // A live sprite always has an id of at least 1, so a zero word 0 means the slot holds nothing.
    return packedData[slot << 4] == 0;
  }

  private static void clearSlot(int slot) {
    // Zeroes all 16 words, including id, parent and flags, so the slot reads as free and carries
    // nothing over to its next occupant.
    for(int index = 0; index < 16; ++index) {
      packedData[(slot << 4) + index] = 0;
    }

  }

  /**
   * Picks the lowest free slot. When none is free, freeSlot keeps its old value, which is harmless
   * because the create methods refuse once spriteCount reaches maxSprites.
   */
  private static void updateFreeSlot() {
    for(int slot = 0; slot < maxSprites; ++slot) {
      if (isFree(slot)) {
        freeSlot = slot;
        return;
      }
    }

  }

  /**
   * Fills freeSlot with the defaults shared by image-based sprites and returns the new id, or -1
   * when every slot is in use. freeSlot keeps pointing at the new slot so the calling create
   * method can set its shape before calling updateFreeSlot.
   */
  private static int allocSprite(int kind, int image, int frameCount, int layer, int x, int y, int time) {
    if (spriteCount == maxSprites) {
      return -1;
    } else {
      // The id must be written first, because setSpriteImage below finds the slot through
      // lookup(nextId).
      setId(nextId, freeSlot);
      ++spriteCount;
      setKind(kind, freeSlot);
      setVisible(true, freeSlot);
      setActive(true, freeSlot);
      setAlwaysRedraw(true, freeSlot);
      // If the image is not loaded or frameCount is not positive, setSpriteImage changes nothing.
      // The sprite is still created, with zero width and height.
      setSpriteImage(nextId, image, frameCount);
      // Needed after setSpriteImage, whose frame-bound setters clear the active bit. This sets
      // frame 0 and activates the sprite again.
      setFrame(0, freeSlot);
      addToDrawOrder(layer, freeSlot);
      setStartTime(time, freeSlot);
      // Converts the magnitude and then restores the sign, so FixedMath.toFixed only ever sees
      // non-negative input. For x = -7 the stored position is -toFixed(7).
      int signX = x < 0 ? -1 : 1;
      int signY = y < 0 ? -1 : 1;
      setPosX(signX * FixedMath.toFixed(signX * x), freeSlot);
      setPosY(signY * FixedMath.toFixed(signY * y), freeSlot);
      // Keeps the creation pixel position, which path offsets are measured from.
      setBaseX(x, freeSlot);
      setBaseY(y, freeSlot);
      ++nextId;
      return nextId - 1;
    }
  }

  /**
   * Centres the circle in the frame and uses the smaller half extent as radius. A 30x20 sprite
   * gets centre (15,10) and radius 10.
   */
  private static void setInscribedCircle(int slot) {
    int halfWidth = getWidth(slot) >> 1;
    int halfHeight = getHeight(slot) >> 1;
    setShapeX(halfWidth, slot);
    setShapeY(halfHeight, slot);
    setRadius(halfWidth < halfHeight ? halfWidth : halfHeight, slot);
    setShape(0, slot);
  }

  /**
   * Positions are converted to pixels with toInt, and shape offsets are added to them. Any pair
   * involving shape 2, or a slot compared with itself, is reported as not overlapping.
   */
  private static boolean overlaps(int slotA, int slotB) {
    int shapeA = getShape(slotA);
    int shapeB = getShape(slotB);
    if (shapeA != 2 && shapeB != 2 && slotA != slotB) {
      int ax = FixedMath.toInt(getPosX(slotA));
      int ay = FixedMath.toInt(getPosY(slotA));
      int bx = FixedMath.toInt(getPosX(slotB));
      int by = FixedMath.toInt(getPosY(slotB));
      if (shapeA == 1) {
        int leftA = getShapeX(slotA) + ax;
        int topA = getShapeY(slotA) + ay;
        int rightA = getBoxRight(slotA) + ax;
        int bottomA = getBoxBottom(slotA) + ay;
        if (shapeB == 1) {
          int leftB = getShapeX(slotB) + bx;
          int topB = getShapeY(slotB) + by;
          int rightB = getBoxRight(slotB) + bx;
          int bottomB = getBoxBottom(slotB) + by;
          // The comparisons are inclusive, so boxes that share an edge count as overlapping.
          return leftA <= rightB && topA <= bottomB && rightA >= leftB && bottomA >= topB;
        }

        // Mixed pairs are passed with the box first, so checkCollision writes the contact corner
        // onto the box.
        return checkCollision(slotA, slotB, ax, ay, bx, by);
      }

      if (shapeB == 1) {
        return checkCollision(slotB, slotA, bx, by, ax, ay);
      }

      int centerXA = getShapeX(slotA) + ax;
      int centerYA = getShapeY(slotA) + ay;
      int radiusA = getRadius(slotA);
      int centerXB = getShapeX(slotB) + bx;
      int centerYB = getShapeY(slotB) + by;
      int radiusB = getRadius(slotB);
      // The test is strict, so circles that only touch do not overlap. Radii 5 and 5 with centres
      // 10 apart give 100 < 100, which is false.
      return FixedMath.distanceSquared(centerXA, centerYA, centerXB, centerYB) < (radiusA + radiusB) * (radiusA + radiusB);
    } else {
      return false;
    }
  }

  // Box-versus-circle test; records which corner (or none) of the box was touched.
  private static boolean checkCollision(int rectSlot, int circleSlot, int rectX, int rectY, int circleX, int circleY) {
    int left = getShapeX(rectSlot) + rectX;
    int top = getShapeY(rectSlot) + rectY;
    int right = getBoxRight(rectSlot) + rectX;
    int bottom = getBoxBottom(rectSlot) + rectY;
    int centerX = getShapeX(circleSlot) + circleX;
    int centerY = getShapeY(circleSlot) + circleY;
    int radius = getRadius(circleSlot);
    // First a test against the circle's bounding square. Only centres in a corner region then need
    // the exact distance check against radius squared.
    if (centerX - radius <= right && centerX + radius >= left && centerY + radius >= top && centerY - radius <= bottom) {
      // Contact values on the box are 5 for top-left, 6 for top-right, 8 for bottom-right and 7
      // for bottom-left. They are written even when the distance test then fails.
      if (centerX < left && centerY < top) {
        setContactType(5, rectSlot);
        return FixedMath.distanceSquared(centerX, centerY, left, top) <= radius * radius;
      } else if (centerX > right && centerY < top) {
        setContactType(6, rectSlot);
        return FixedMath.distanceSquared(centerX, centerY, right, top) <= radius * radius;
      } else if (centerX > right && centerY > bottom) {
        setContactType(8, rectSlot);
        return FixedMath.distanceSquared(centerX, centerY, right, bottom) <= radius * radius;
      } else if (centerX < left && centerY > bottom) {
        setContactType(7, rectSlot);
        return FixedMath.distanceSquared(centerX, centerY, left, bottom) <= radius * radius;
      } else {
        // The centre lies within the box's horizontal or vertical band, so the bounds test alone
        // proves the overlap, and contact 0 means an edge hit.
        setContactType(0, rectSlot);
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Clears the processed flag, then draws one active, visible sprite that is not kind 3, clipped
   * to both its frame cell and the clip area.
   */
  private static void drawSprite(Graphics graphics, int slot) {
    setProcessed(false, slot);
    if (getKind(slot) != 3 && isVisible(slot) && isActive(slot)) {
      int x = FixedMath.toInt(getPosX(slot));
      int y = FixedMath.toInt(getPosY(slot));
      int width = getWidth(slot);
      int height = getHeight(slot);
      int frame = getFrame(slot);
      // After drawing, the sprite is not drawn again until a setter or activateAttached activates it.
      setActive(false, slot);
      // A frame outside the min and max bounds is not drawn, but the sprite is still made
      // inactive.
      if (frame >= getMinFrame(slot) && frame <= getMaxFrame(slot)) {
        int clipWidth = width;
        int clipHeight = height;
        int clipX = x;
        int clipY = y;
        // Intersects the frame rectangle with the clip area. With clipRight 100, x 90 and width
        // 20, the clip width becomes 100 - 90 + 1 = 11.
        if (x < clipLeft) {
          clipWidth -= clipLeft - x;
          clipX = clipLeft;
        }

        if (y < clipTop) {
          clipHeight -= clipTop - y;
          clipY = clipTop;
        }

        if (clipX + clipWidth > clipRight) {
          clipWidth = clipRight - clipX + 1;
        }

        if (clipY + clipHeight > clipBottom) {
          clipHeight = clipBottom - clipY + 1;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Frames are stacked vertically in the image. With a frame height of 16, frame 2 is drawn
        // 32 pixels higher, so it falls inside the clip.
        graphics.drawImage(images[getImage(slot)], x, y - height * frame, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // Advances lifetime, frame animation, position paths and motion of one sprite (parents first).
  private static void updateSprite(int time, int slot) {
    // The guard stops a second advance in the same pass, which can happen when a child has already
    // updated its parent. It also ends recursion if parents form a loop.
    if (isProcessed(slot)) {
      return;
    }

    setProcessed(true, slot);
    // Contact values therefore last only from the collision test until the sprite's next update.
    setContactType(0, slot);
    if (isAlwaysRedraw(slot)) {
      setActive(true, slot);
    }

    int parent;
    // The parent is advanced first, and its processed flag keeps the main loop from advancing it
    // again.
    if ((parent = getParent(slot)) >= 0) {
      updateSprite(time, parent);
    }

    int kind = getKind(slot);
    // Time since the sprite's start time. Animations and paths run only once it is positive.
    int elapsed = time - getStartTime(slot);
    int frame = getFrame(slot);
    int x = getPosX(slot);
    int y = getPosY(slot);
    if (isExpiring(slot)) {
      // With lifetime 100 and frameDelta 40, the stored value goes 60, then 20; on the third
      // update it reaches -20 and the sprite is removed.
      int remaining = getLifetime(slot) - frameDelta;
      if (remaining <= 0) {
        remove(getId(slot));
        return;
      }

      setLifetime(remaining, slot);
    }

    if (isAnimPlaying(slot) && isVisible(slot) && elapsed > 0 && kind != 3) {
      int anim = getAnimIndex(slot);
      // Element 0 is the step time, so the frame count is the array length minus one.
      int length = frames[anim].length - 1;
      // Divides elapsed time by the step time through frameScale. With step time 100, frameScale
      // is 327, and elapsed 250 gives 250 * 327 >> 15 = 2.
      int step = elapsed * frameScale[anim] >> 15;
      boolean finished = false;

      // Each wrap moves the start time forward by one full cycle so that elapsed restarts. A loop
      // count of 0 repeats without end; otherwise the count drops by one per wrap.
      while (step >= length) {
        int loops = getAnimLoops(slot);
        step -= length;
        setStartTime(getStartTime(slot) + length * frames[anim][0], slot);
        if (loops > 0) {
          if (--loops == 0) {
            if (isRemoveAfterAnim(slot)) {
              remove(getId(slot));
              return;
            }

            // The last loop has finished, so the sprite stays on the final listed frame and
            // animation stops.
            setFrame(frames[anim][frames[anim].length - 1], slot);
            setAnimPlaying(false, slot);
            finished = true;
            continue;
          }

          setAnimLoops(loops, slot);
        }
      }

      if (!finished) {
        // Entries after element 0 are the frames. The frame is set only when it differs, so an
        // unchanged frame does not reactivate the sprite.
        short next = frames[anim][step + 1];
        if (frame != next) {
          setFrame(next, slot);
        }
      }
    }

    if (isPathXActive(slot) && isVisible(slot) && elapsed > 0 && kind != 3) {
      int path = getPathXIndex(slot);
      // Element 0 is the step time and the rest are keyframe offsets, so length is the number of
      // segments between keyframes.
      int length = frames[path].length - 2;
      int step = getPathXStep(slot);
      // The timer counts down by frameDelta. Each time it reaches 0 or below, one step time is
      // added back and the step advances, so a long frame can pass several segments.
      int timer = getPathXTimer(slot) - frameDelta;
      boolean finished = false;

      while (timer <= 0) {
        timer += frames[path][0];
        if (++step >= length) {
          int loops = getPathXLoops(slot);
          step -= length;
          if (loops > 0) {
            if (--loops == 0) {
              if (isRemoveAfterPathX(slot)) {
                remove(getId(slot));
                return;
              }

              // After the final loop, the sprite rests at its base plus the last keyframe offset.
              x = FixedMath.toFixed(getBaseX(slot) + frames[path][frames[path].length - 1]);
              setPathXActive(false, slot);
              finished = true;
              continue;
            }

            setPathXLoops(loops, slot);
          }
        }
      }

      setPathXTimer(timer, slot);
      setPathXStep(step, slot);
      if (!finished) {
        short from = frames[path][step + 1];
        // Linear interpolation inside the segment. With step time 200 (frameScale 163), keyframes
        // 0 to 40 and timer 50: 40 * 150 * 163 >> 15 = 29.
        int offset = from + ((frames[path][step + 2] - from) * (frames[path][0] - timer) * frameScale[path] >> 15);
        // Path positions are base position plus offset, so a sprite moved with setPosition jumps
        // back to its path.
        x = FixedMath.toFixed(getBaseX(slot) + offset);
      }
    }

    if (isPathYActive(slot) && isVisible(slot) && elapsed > 0 && kind != 3) {
      int path = getPathYIndex(slot);
      int length = frames[path].length - 2;
      int step = getPathYStep(slot);
      // Mirrors the X path, using the Y timer, step, loops and base fields.
      int timer = getPathYTimer(slot) - frameDelta;
      boolean finished = false;

      while (timer <= 0) {
        timer += frames[path][0];
        if (++step >= length) {
          int loops = getPathYLoops(slot);
          step -= length;
          if (loops > 0) {
            if (--loops == 0) {
              if (isRemoveAfterPathY(slot)) {
                remove(getId(slot));
                return;
              }

              y = FixedMath.toFixed(getBaseY(slot) + frames[path][frames[path].length - 1]);
              setPathYActive(false, slot);
              finished = true;
              continue;
            }

            setPathYLoops(loops, slot);
          }
        }
      }

      setPathYTimer(timer, slot);
      setPathYStep(step, slot);
      if (!finished) {
        short from = frames[path][step + 1];
        int offset = from + ((frames[path][step + 2] - from) * (frames[path][0] - timer) * frameScale[path] >> 15);
        y = FixedMath.toFixed(getBaseY(slot) + offset);
      }
    }

    // Only kind 0 bodies use acceleration, speed limit and velocity.
    if (kind == 0) {
      int accelX = getAccelX(slot);
      int accelY = getAccelY(slot);
      int velX = getVelX(slot);
      int velY = getVelY(slot);
      if (accelX != 0 || accelY != 0) {
        int signX = accelX < 0 ? -1 : 1;
        int signY = accelY < 0 ? -1 : 1;
        // The sign is handled as in allocSprite so toFixed sees only a magnitude. The result is
        // scaled by frameDelta >> 10.
        int deltaX = signX * FixedMath.toFixed(signX * accelX) * frameDelta >> 10;
        int deltaY = signY * FixedMath.toFixed(signY * accelY) * frameDelta >> 10;
        vecA.setXY(velX + deltaX, velY + deltaY);
        int maxSpeed = getMaxSpeed(slot);
        int newSpeed = FixedMath.toInt(vecA.getLength());
        if (maxSpeed < newSpeed) {
          // Over the limit: keep whichever of old, half-step or full-step speed is closest to it.
          vecA.setXY(velX, velY);
          int oldSpeed = FixedMath.toInt(vecA.getLength());
          int halfSpeed = newSpeed + oldSpeed >> 1;
          int oldDiff = Math.abs(oldSpeed - maxSpeed);
          int newDiff = Math.abs(newSpeed - maxSpeed);
          int halfDiff = Math.abs(halfSpeed - maxSpeed);
          // Ties keep the old velocity. With limit 10, old speed 9, new 13 and half 11, the gaps
          // are 1, 3 and 1, so neither test passes and velocity stays unchanged.
          if (newDiff < oldDiff && newDiff < halfDiff) {
            velX += deltaX;
            velY += deltaY;
          } else if (halfDiff < oldDiff && halfDiff < newDiff) {
            velX += deltaX >> 1;
            velY += deltaY >> 1;
          }

          // Acceleration is cleared once the limit is crossed, so the body coasts until
          // setAcceleration is called again.
          setAccelX(0, slot);
          setAccelY(0, slot);
        } else {
          velX += deltaX;
          velY += deltaY;
        }

        setVelX(velX, slot);
        setVelY(velY, slot);
      }

      if (velX != 0 || velY != 0) {
        // Moves by velocity times frameDelta, shifted right by 10.
        x += velX * frameDelta >> 10;
        y += velY * frameDelta >> 10;
      }
    } else if (kind == 1) {
      // Moving sprites move by the offsets stored by moveBy, in pixels per second, until the next
      // moveBy. These are 10-bit sign-magnitude values, so each lies within -511 to 511.
      int stepX = getOffsetX(slot);
      int stepY = getOffsetY(slot);
      if (stepX != 0 || stepY != 0) {
        x += FixedMath.toFixed(stepX) * frameDelta / 1000;
        y += FixedMath.toFixed(stepY) * frameDelta / 1000;
      }
    }

    // Stored even when nothing moved; setPosX activates only when the pixel position changes.
    setPosX(x, slot);
    setPosY(y, slot);
    int left = FixedMath.toInt(x);
    int top = FixedMath.toInt(y);
    int right = left + getWidth(slot);
    int bottom = top + getHeight(slot);
    // Fully outside the clip area on any side; a sprite whose edge lies exactly on a clip edge
    // counts as outside.
    if (top >= clipBottom || left >= clipRight || bottom <= clipTop || right <= clipLeft) {
      if (isRemoveOffscreen(slot)) {
        remove(getId(slot));
        return;
      }

      // Made inactive so drawSprite skips it until something activates it again.
      setActive(false, slot);
    }
  }

  // Bounces a moving body off another sprite by reversing or reflecting its velocity.
  private static void resolveCollision(int slot, int other) {
    int x = FixedMath.toInt(getPosX(slot));
    int y = FixedMath.toInt(getPosY(slot));
    int otherX = FixedMath.toInt(getPosX(other));
    int otherY = FixedMath.toInt(getPosY(other));
    int velX = getVelX(slot);
    int velY = getVelY(slot);
    int shape = getShape(slot);
    int otherShape = getShape(other);
    vecA.setXY(velX, velY);
    // Against a box, a corner hit is recognised only from the contact value that checkCollision
    // left on the box, so collides must run before this call for corners to be seen.
    if (otherShape == 1) {
      int halfWidth = FixedMath.toFixed(getBoxRight(other) - getShapeX(other)) >> 1;
      int halfHeight = FixedMath.toFixed(getBoxBottom(other) - getShapeY(other)) >> 1;
      int side;
      // For edge contacts, the edge comparisons pick a side. Contact on the other sprite becomes 3
      // when this sprite is wholly left of it, 4 right, 2 above and 1 below, and the matching
      // velocity component is reversed.
      if ((side = getContactType(other)) != 7 && side != 8 && side != 5 && side != 6) {
        int otherRight = otherX + getBoxRight(other);
        int otherBottom = otherY + getBoxBottom(other);
        int otherLeft = otherX + getShapeX(other);
        int otherTop = otherY + getShapeY(other);
        int left;
        int right;
        int top;
        int bottom;
        if (shape == 1) {
          left = x + getShapeX(slot);
          right = x + getBoxRight(slot);
          top = y + getShapeY(slot);
          bottom = y + getBoxBottom(slot);
        } else {
          // A circle is treated as its bounding square for the side test.
          int radius = getRadius(slot);
          left = x + getShapeX(slot) - radius;
          right = left + 2 * radius;
          top = y + getShapeY(slot) - radius;
          bottom = top + 2 * radius;
        }

        if (right <= otherLeft) {
          setContactType(3, other);
          setVelX(-velX, slot);
        } else if (left >= otherRight) {
          setContactType(4, other);
          setVelX(-velX, slot);
        } else if (bottom <= otherTop) {
          setContactType(2, other);
          setVelY(-velY, slot);
        } else {
          // When no side separates them, contact 0 is stored and the velocity is left unchanged.
          if (top < otherBottom) {
            setContactType(0, other);
            return;
          }

          setContactType(1, other);
          setVelY(-velY, slot);
        }
      } else {
        // The normal points from the box middle toward the touched corner, built from half extents
        // in toFixed units. For example, 7 (bottom-left) gives (-halfWidth, halfHeight).
        if (side == 7) {
          vecB.setXY(-halfWidth, halfHeight);
        } else if (side == 8) {
          vecB.setXY(halfWidth, halfHeight);
        } else if (side == 5) {
          vecB.setXY(-halfWidth, -halfHeight);
        } else {
          vecB.setXY(halfWidth, -halfHeight);
        }

        rotateAround(vecA, vecB);
        setVelX(vecA.x, slot);
        setVelY(vecA.y, slot);
      }
    } else {
      if (shape == 0) {
        // Against a circle, the normal runs from the other sprite's position to this sprite's
        // position, or to this sprite's box middle when this sprite is a box.
        vecB.setXY(getPosX(slot) - getPosX(other), getPosY(slot) - getPosY(other));
      } else {
        int halfWidth = FixedMath.toFixed(getBoxRight(slot) - getShapeX(slot)) >> 1;
        int halfHeight = FixedMath.toFixed(getBoxBottom(slot) - getShapeY(slot)) >> 1;
        vecB.setXY(getPosX(slot) + halfWidth - getPosX(other), getPosY(slot) + halfHeight - getPosY(other));
      }

      rotateAround(vecA, vecB);
      setVelX(vecA.x, slot);
      setVelY(vecA.y, slot);
    }

  }

  // Turns the velocity towards the given normal while keeping its length.
  private static void rotateAround(Vec2 velocity, Vec2 normal) {
    // Both arguments are changed in place. Callers reset vecB and vecC before reusing them.
    int length = velocity.getLength();
    // Both vectors are normalized and the normal is scaled by 2048 before the sum. The direction
    // of the sum becomes the new heading, and scale(length) restores the original speed.
    velocity.normalize();
    normal.normalize();
    normal.scale(2048);
    velocity.add(normal);
    velocity.normalize();
    velocity.scale(length);
  }

  /**
   * Each owner of a dirty cell is activated without calling markDirty. paint calls this before
   * drawDirtyTiles clears the flags, so owners are drawn over their redrawn tiles.
   */
  private static void activateTileOwners() {
    for(int cell = 0; cell < tileOwners.length; ++cell) {
      if (dirtyCells[cell] && tileOwners[cell] >= 0) {
        markActive(tileOwners[cell]);
      }
    }

  }

  /**
   * An attached sprite is active whenever it or its parent is. One pass in slot order handles
   * this, since markDirty skips attached sprites.
   */
  private static void activateAttached() {
    for(int slot = 0; slot < maxSprites; ++slot) {
      int parent;
      if (!isFree(slot) && (parent = getParent(slot)) >= 0) {
        setActive(isActive(slot) || isActive(parent), slot);
      }
    }

  }

  /**
   * Draws every dirty cell, including ones outside the view. anyDirty is rebuilt to say whether
   * any dirty cell lay outside the view.
   */
  private static void drawDirtyTiles(Graphics graphics) {
    if (mapReady) {
      anyDirty = false;

      for(int row = 0; row < mapRows; ++row) {
        for(int col = 0; col < mapCols; ++col) {
          int cell = row * mapCols + col;
          if (dirtyCells[cell]) {
            if (row < viewTop || row > viewBottom || col < viewLeft || col > viewRight) {
              anyDirty = true;
            }

            int top = row * tileHeight + originY;
            int left = col * tileWidth + originX;
            byte tile = tileData[cell];
            int width = tileWidth;
            int height = tileHeight;
            // A tile number outside 0 to tileBands - 1 is not drawn and its cell stays dirty.
            if (tile >= 0 && tile < tileBands) {
              int clipX = left;
              int clipY = top;
              if (left < clipLeft) {
                width -= clipLeft - left;
                clipX = clipLeft;
              }

              if (top < clipTop) {
                height -= clipTop - top;
                clipY = clipTop;
              }

              if (clipX + width > clipRight) {
                width = clipRight - clipX + 1;
              }

              if (clipY + height > clipBottom) {
                height = clipBottom - clipY + 1;
              }

              graphics.setClip(clipX, clipY, width, height);
              // Tiles are stacked in the strip, so tile 3 with a tile height of 16 is drawn 48
              // pixels higher, which brings it inside the clip.
              graphics.drawImage(images[mapImage], left, top - tileHeight * tile, Graphics.TOP | Graphics.LEFT);
              dirtyCells[cell] = false;
            }
          }
        }
      }

    }
  }

  // Flags the map tiles under the sprite's bounds for redrawing.
  private static void markDirty(int slot) {
    if (!mapReady) {
      return;
    }

    // Attached sprites flag no tiles; activateAttached redraws them together with their parent
    // instead.
    if (getParent(slot) >= 0) {
      return;
    }

    int left = FixedMath.toInt(getPosX(slot));
    int top = FixedMath.toInt(getPosY(slot));
    int right = left + getWidth(slot);
    int bottom = top + getHeight(slot);
    // Converts pixels to cells. With tile width 16, scaleX is 2047, and left 40 at origin 0 gives
    // 40 * 2047 >> 15 = 2.
    int firstCol = (left - originX) * scaleX >> 15;
    int firstRow = (top - originY) * scaleY >> 15;
    int lastCol = (right - originX) * scaleX >> 15;
    int lastRow = (bottom - originY) * scaleY >> 15;
    // Nothing is flagged when the bounds lie wholly off the map. Otherwise the cell range is
    // clamped to the map edges.
    if (firstCol < mapCols && lastCol >= 0 && firstRow < mapRows && lastRow >= 0) {
      if (firstCol < 0) {
        firstCol = 0;
      }

      if (lastCol >= mapCols) {
        lastCol = mapCols - 1;
      }

      if (firstRow < 0) {
        firstRow = 0;
      }

      if (lastRow >= mapRows) {
        lastRow = mapRows - 1;
      }

      // Always-redraw sprites flag cells anywhere on the map; other sprites flag only cells inside
      // the view.
      boolean ignoreView = isAlwaysRedraw(slot);

      for(int col = firstCol; col <= lastCol; ++col) {
        if (ignoreView || col >= viewLeft && col <= viewRight) {
          for(int row = firstRow; row <= lastRow; ++row) {
            if (ignoreView || row >= viewTop && row <= viewBottom) {
              int cell = row * mapCols + col;
              dirtyCells[cell] = true;
            }
          }
        }
      }
    }
  }

  /**
   * Must run before any other call. It sizes the arrays for count slots, imageCount images and
   * animationCount table entries, and resets ids, caches and groups.
   */
  public static void init(int count, int imageCount, int animationCount, int groupSize, int time, int left, int top, int width, int height) {
    packedData = new int[count << 4];
    capacity = count;
    maxSprites = capacity;
    drawOrder = new int[count];
    images = new Image[imageCount];
    frames = new short[animationCount][];
    frameScale = new short[animationCount];
    vecA = new Vec2(0, 0);
    vecB = new Vec2(0, 0);
    vecC = new Vec2(0, 0);
    cachedIdA = -1;
    cachedIdB = -1;
    // With the toggle true, the first id found by scanning goes into cache entry A.
    cacheToggle = true;
    nextId = 1;
    freeSlot = 0;
    spriteCount = 0;
    drawCount = 0;
    // Groups are indexed by the 4-bit group field, hence 16 rows; groupSize sets how many sprites
    // each row can list.
    groupSlots = new short[16][groupSize];

    for(int group = 0; group < groupSlots.length; ++group) {
      for(int index = 0; index < groupSize; ++index) {
        groupSlots[group][index] = -1;
      }
    }

    setClipArea(left, top, width, height);
    lastTime = time;
  }

  private static void setClipArea(int left, int top, int width, int height) {
    clipLeft = left;
    clipTop = top;
    clipRight = left + width;
    clipBottom = top + height;
  }

  /**
   * A kind 0 body with a box covering the whole frame. maxSpeed 1023 is the largest value its
   * field holds, and mass uses 0 to 31.
   */
  public static int createBody(int image, int frameCount, int mass, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(0, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    // freeSlot still names the new sprite here, so these setters reach it. updateFreeSlot must
    // come last.
    setMaxSpeed(1023, freeSlot);
    setShape(1, freeSlot);
    setBoxRight(getWidth(freeSlot), freeSlot);
    setBoxBottom(getHeight(freeSlot), freeSlot);
    setMass(mass, freeSlot);
    updateFreeSlot();
    return id;
  }

  /**
   * A kind 1 sprite, moved by moveBy, with the circle inscribed in its frame.
   */
  public static int createMovingCircle(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(1, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setInscribedCircle(freeSlot);
    updateFreeSlot();
    return id;
  }

  /**
   * A kind 1 sprite with shape 2, which overlaps treats as never colliding.
   */
  public static int createMovingSprite(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(1, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setShape(2, freeSlot);
    updateFreeSlot();
    return id;
  }

  /**
   * A kind 2 sprite that neither moves by itself nor bounces, with a full-frame box.
   */
  public static int createStaticBox(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(2, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setShape(1, freeSlot);
    setBoxRight(getWidth(freeSlot), freeSlot);
    setBoxBottom(getHeight(freeSlot), freeSlot);
    updateFreeSlot();
    return id;
  }

  public static int createBodyCircle(int image, int frameCount, int mass, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(0, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setMaxSpeed(1023, freeSlot);
    setInscribedCircle(freeSlot);
    setMass(mass, freeSlot);
    updateFreeSlot();
    return id;
  }

  public static int createBodySprite(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(0, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setMaxSpeed(1023, freeSlot);
    setShape(2, freeSlot);
    updateFreeSlot();
    return id;
  }

  public static int createStaticSprite(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(2, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setShape(2, freeSlot);
    updateFreeSlot();
    return id;
  }

  public static int createMovingBox(int image, int frameCount, int layer, int x, int y, int time) {
    int id;
    if ((id = allocSprite(1, image, frameCount, layer, x, y, time)) < 0) {
      return -1;
    }

    setShape(1, freeSlot);
    setBoxRight(getWidth(freeSlot), freeSlot);
    setBoxBottom(getHeight(freeSlot), freeSlot);
    updateFreeSlot();
    return id;
  }

  /**
   * A kind 3 collision box without an image. It is not put in drawOrder and is not visible, so
   * paint never draws it; width and height only set the box.
   */
  public static int createSimple(int x, int y, int width, int height, int time) {
    if (spriteCount == maxSprites) {
      return -1;
    }

    setId(nextId, freeSlot);
    ++spriteCount;
    setKind(3, freeSlot);
    setStartTime(time, freeSlot);
    int signX = x < 0 ? -1 : 1;
    int signY = y < 0 ? -1 : 1;
    setPosX(signX * FixedMath.toFixed(signX * x), freeSlot);
    setPosY(signY * FixedMath.toFixed(signY * y), freeSlot);
    setBaseX(x, freeSlot);
    setBaseY(y, freeSlot);
    setShape(1, freeSlot);
    setBoxRight(width, freeSlot);
    setBoxBottom(height, freeSlot);
    updateFreeSlot();
    ++nextId;
    return nextId - 1;
  }

  /**
   * colors must hold at least one entry, because height / barCount throws ArithmeticException when
   * barCount is 0.
   */
  public static void setBarColors(int[] colors, int left, int top, int right, int bottom) {
    barReady = true;
    barColors = colors;
    barLeft = left;
    barTop = top;
    barRight = right;
    barBottom = bottom;
    barWidth = barRight - barLeft;
    barCount = colors.length;
    int height = bottom - top;
    // Height 100 over 7 colours gives six bands of 14 and a last band of 100 - 84 = 16.
    barStep = height / barCount;
    barLast = height - barStep * (barCount - 1);

    while(barLast - barStep > barCount) {
      ++barStep;
      barLast -= barCount - 1;
    }

  }

  /**
   * The strip image must already be loaded with loadImage. tiles must hold cols * rows entries in
   * row-major order. The view resets to the whole map, every cell is marked dirty and no cell has
   * an owner.
   */
  public static void setTileMap(int image, int bands, int cols, int rows, byte[] tiles, int left, int top) {
    mapImage = image;
    tileData = tiles;
    mapRows = rows;
    mapCols = cols;
    tileBands = bands;
    viewLeft = 0;
    viewTop = 0;
    viewRight = mapCols - 1;
    viewBottom = mapRows - 1;
    originX = left;
    originY = top;
    // A strip 64 pixels tall with 4 bands gives a tile height of 16, and scaleY becomes 32767 / 16
    // = 2047.
    tileHeight = images[mapImage].getHeight() / bands;
    tileWidth = images[mapImage].getWidth();
    scaleY = 32767 / tileHeight;
    scaleX = 32767 / tileWidth;
    mapReady = true;
    dirtyCells = new boolean[tileData.length];
    tileOwners = new short[tileData.length];

    for(int cell = 0; cell < dirtyCells.length; ++cell) {
      dirtyCells[cell] = true;
      tileOwners[cell] = -1;
    }

  }

  public static boolean isAnyDirty() {
    return anyDirty;
  }

  /**
   * cols and rows are counts, so left 2 and cols 5 give an inclusive viewRight of 6.
   */
  public static void setTileView(int left, int top, int cols, int rows) {
    viewLeft = left;
    viewTop = top;
    viewRight = left + cols - 1;
    viewBottom = top + rows - 1;
  }

  /**
   * Assigns the cells in the given rectangle to the sprite's slot. Always-redraw is turned off, so
   * paint redraws the sprite through activateTileOwners when its cells are dirty, rather than at
   * every update.
   */
  public static void setTileOwner(int id, int col, int row, int cols, int rows) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    setAlwaysRedraw(false, slot);

    for(int c = col; c < col + cols; ++c) {
      for(int r = row; r < row + rows; ++r) {
        tileOwners[r * mapCols + c] = (short) slot;
      }
    }

  }

  /**
   * Drops the map arrays and sets mapReady false; markDirty, paint and the invalidate methods all
   * check that flag before touching the map.
   */
  public static final void clearTileMap() {
    if (!mapReady) {
      return;
    }

    tileData = null;
    dirtyCells = null;
    tileOwners = null;
    mapRows = 0;
    mapCols = 0;
    tileBands = 0;
    originX = 0;
    originY = 0;
    tileHeight = 0;
    tileWidth = 0;
    scaleY = 0;
    scaleX = 0;
    viewLeft = 0;
    viewTop = 0;
    viewRight = 0;
    viewBottom = 0;
    mapReady = false;
  }

  /**
   * Refuses to replace an entry that a live sprite is playing as an animation or following as a
   * path. animation[0] is the step time and must not be 0; with 100, frameScale is 32767 / 100 =
   * 327.
   */
  public static boolean setAnimation(int index, short[] animation) {
    if (frames[index] != null) {
      boolean inUse = false;

      for(int slot = 0; slot < capacity; ++slot) {
        if (!isFree(slot)) {
          if (isAnimPlaying(slot) && getAnimIndex(slot) == index) {
            inUse = true;
            break;
          }

          if (isPathXActive(slot) && getPathXIndex(slot) == index) {
            inUse = true;
            break;
          }

          if (isPathYActive(slot) && getPathYIndex(slot) == index) {
            inUse = true;
            break;
          }
        }
      }

      if (inUse) {
        return false;
      }
    }

    frames[index] = animation;
    frameScale[index] = (short) (32767 / animation[0]);
    return true;
  }

  public static void clearAnimations() {
    for(int index = 0; index < frames.length; ++index) {
      frames[index] = null;
    }

  }

  /**
   * Refuses to replace an image that a live sprite uses, but fills an empty index freely.
   */
  public static boolean loadImage(int index, Image image) {
    if (images[index] != null) {
      boolean inUse = false;

      for(int slot = 0; slot < capacity; ++slot) {
        if (!isFree(slot) && getImage(slot) == index) {
          inUse = true;
          break;
        }
      }

      if (inUse) {
        return false;
      }
    }

    images[index] = image;
    return true;
  }

  public static void unloadImage(int index) {
    images[index] = null;
  }

  /**
   * Empties every slot and the draw list. nextId keeps counting, so ids issued before the reset no
   * longer resolve.
   */
  public static void reset() {
    for(int slot = 0; slot < capacity; ++slot) {
      clearSlot(slot);
    }

    spriteCount = 0;
    drawCount = 0;
    freeSlot = 0;
    cachedIdA = -1;
    cachedIdB = -1;
  }

  /**
   * The steps run in a fixed order. The draw list and group entry are removed first, then
   * markDirty flags the tiles under the old bounds; it must precede clearSlot, which wipes the
   * position and size it reads.
   */
  public static void remove(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    // The cache entry has to be dropped, or a later sprite placed in this slot could be reached
    // through the old id.
    if (id == cachedIdA) {
      cachedIdA = -1;
    } else if (id == cachedIdB) {
      cachedIdB = -1;
    }

    // Kind 3 sprites are never added to drawOrder, so there is nothing to remove for them.
    if (getKind(slot) != 3) {
      for(int index = 0; index < drawCount; ++index) {
        if (drawOrder[index] == slot) {
          for(int shift = index; shift < drawCount - 1; ++shift) {
            drawOrder[shift] = drawOrder[shift + 1];
          }

          --drawCount;
          break;
        }
      }
    }

    int group = getGroup(slot);

    for(int index = 0; index < groupSlots[group].length; ++index) {
      if (groupSlots[group][index] == slot) {
        groupSlots[group][index] = -1;
        break;
      }
    }

    markDirty(slot);
    clearSlot(slot);
    --spriteCount;
    updateFreeSlot();
  }

  /**
   * Starts a countdown that updateSprite reduces by frameDelta on each update. The field holds up
   * to 32767.
   */
  public static void setTimeToLive(int id, int time) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    setLifetime(time, slot);
    setExpiring(true, slot);
  }

  /**
   * Frames are stacked vertically, so a 64-pixel-tall image with 4 frames gives a height of 16 and
   * frames 0 to 3.
   */
  public static boolean setSpriteImage(int id, int image, int frameCount) {
    int slot;
    if ((slot = lookup(id)) >= 0 && images[image] != null && frameCount > 0) {
      setImage(image, slot);
      setWidth(images[image].getWidth(), slot);
      setHeight(images[image].getHeight() / frameCount, slot);
      setMinFrame(0, slot);
      setMaxFrame(frameCount - 1, slot);
      return true;
    }

    return false;
  }

  public static int getSpriteWidth(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return -1;
    }

    return getWidth(slot);
  }

  public static int getImageWidth(int index) {
    return images[index].getWidth();
  }

  public static int getSpriteHeight(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return -1;
    }

    return getHeight(slot);
  }

  /**
   * Layers 0 to 254 are accepted. A higher layer is drawn earlier, so it ends up underneath lower
   * layers.
   */
  public static boolean setSpriteLayer(int id, int layer) {
    int slot;
    if ((slot = lookup(id)) >= 0 && layer >= 0 && layer <= 254) {
      addToDrawOrder(layer, slot);
      return true;
    }

    return false;
  }

  /**
   * Unlike the create methods, the whole value goes to FixedMath.toFixed without sign handling.
   */
  public static boolean setPosition(int id, int x, int y) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setPosX(FixedMath.toFixed(x), slot);
    setPosY(FixedMath.toFixed(y), slot);
    return true;
  }

  /**
   * Only kind 1 sprites accept offsets, which updateSprite applies on each update until the next
   * moveBy.
   */
  public static boolean moveBy(int id, int dx, int dy) {
    int slot;
    if ((slot = lookup(id)) >= 0 && getKind(slot) == 1) {
      setOffsetX(dx, slot);
      setOffsetY(dy, slot);
      return true;
    }

    return false;
  }

  /**
   * An unknown id returns 0, the same as a sprite at x 0, so call exists first when the difference
   * matters.
   */
  public static int getSpriteX(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return 0;
    }

    return FixedMath.toInt(getPosX(slot));
  }

  public static int getSpriteY(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return 0;
    }

    return FixedMath.toInt(getPosY(slot));
  }

  public static boolean setSpriteFrame(int id, int frame) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setFrame(frame, slot);
    return true;
  }

  public static int getSpriteFrame(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return -1;
    }

    return getFrame(slot);
  }

  /**
   * loops 0 repeats without end, and the field holds up to 63. The start time is not reset, so
   * frames count from the sprite's start time unless setSpriteTime is called.
   */
  public static boolean playAnimation(int id, int animation, int loops, boolean removeWhenDone) {
    int slot;
    if ((slot = lookup(id)) >= 0 && frames[animation] != null && loops >= 0) {
      setAnimPlaying(true, slot);
      setAnimIndex(animation, slot);
      setAnimLoops(loops, slot);
      setRemoveAfterAnim(removeWhenDone, slot);
      return true;
    }

    return false;
  }

  public static void stopAnimation(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    setAnimPlaying(false, slot);
  }

  public static void setSpriteTime(int id, int time) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    setStartTime(time, slot);
  }

  /**
   * Returns the step time stored in element 0 of the playing animation, or -1 when none is
   * playing.
   */
  public static int getAnimationFrameTime(int id) {
    int slot;
    if ((slot = lookup(id)) >= 0 && isAnimPlaying(slot) && frames[getAnimIndex(slot)] != null) {
      return frames[getAnimIndex(slot)][0];
    }

    return -1;
  }

  public static short[] getAnimation(int index) {
    return frames[index];
  }

  /**
   * Only kind 0 bodies take a velocity. The sign is handled as in allocSprite.
   */
  public static boolean setVelocity(int id, int velX, int velY) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    if (getKind(slot) == 0) {
      int signX = velX < 0 ? -1 : 1;
      int signY = velY < 0 ? -1 : 1;
      setVelX(signX * FixedMath.toFixed(signX * velX), slot);
      setVelY(signY * FixedMath.toFixed(signY * velY), slot);
      return true;
    }

    return false;
  }

  public static int getVelocityX(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return 0;
    }

    if (getKind(slot) == 0) {
      return FixedMath.toInt(getVelX(lookup(id)));
    }

    return 0;
  }

  public static int getVelocityY(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return 0;
    }

    if (getKind(slot) == 0) {
      return FixedMath.toInt(getVelY(lookup(id)));
    }

    return 0;
  }

  /**
   * Raw values from -127 to 127 are stored as given and converted with toFixed on each update.
   */
  public static boolean setAcceleration(int id, int accelX, int accelY) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    if (getKind(slot) == 0) {
      setAccelX(accelX, slot);
      setAccelY(accelY, slot);
      return true;
    }

    return false;
  }

  public static boolean setSpriteMaxSpeed(int id, int speed) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    if (getKind(slot) == 0) {
      setMaxSpeed(speed, slot);
      return true;
    }

    return false;
  }

  /**
   * The slot leaves its old group row and takes the first empty entry of the new one. If that row
   * is full, the group field still changes but no entry lists the slot.
   */
  public static void setSpriteGroup(int id, int group) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    int oldGroup = getGroup(slot);

    for(int index = 0; index < groupSlots[oldGroup].length; ++index) {
      if (groupSlots[oldGroup][index] == slot) {
        groupSlots[oldGroup][index] = -1;
        break;
      }
    }

    setGroup(group, slot);

    for(int index = 0; index < groupSlots[group].length; ++index) {
      if (groupSlots[group][index] < 0) {
        groupSlots[group][index] = (short) slot;
        return;
      }
    }

  }

  /**
   * The right and bottom edges are stored as left + width and top + height, so left 2 with width
   * 10 gives right 12; the box test includes both edges.
   */
  public static boolean setCollisionBox(int id, int left, int top, int width, int height) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setShapeX(left, slot);
    setShapeY(top, slot);
    setBoxRight(left + width, slot);
    setBoxBottom(top + height, slot);
    setShape(1, slot);
    return true;
  }

  public static boolean setCollisionCircle(int id, int centerX, int centerY, int radius) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setShapeX(centerX, slot);
    setShapeY(centerY, slot);
    setRadius(radius, slot);
    setShape(0, slot);
    return true;
  }

  /**
   * Besides answering, a box-and-circle test leaves the touched corner on the box, which
   * handleCollision reads afterwards.
   */
  public static boolean collides(int id1, int id2) {
    int slot1 = lookup(id1);
    int slot2 = lookup(id2);
    if (slot1 >= 0 && slot2 >= 0) {
      return overlaps(slot1, slot2);
    }

    return false;
  }

  // Applies the collision response between two sprites; two massive bodies exchange momentum.
  public static void handleCollision(int id1, int id2) {
    int slot1 = lookup(id1);
    int slot2 = lookup(id2);
    if (slot1 >= 0 && slot2 >= 0) {
      int kind1 = getKind(slot1);
      int kind2 = getKind(slot2);
      // Only kind 0 bodies react, so a pair where neither is a body is ignored.
      if (kind1 != 0 && kind2 != 0) {
        return;
      }

      if (kind1 == 0) {
        if (kind2 != 0) {
          resolveCollision(slot1, slot2);
          return;
        }

        int mass1 = getMass(slot1);
        int mass2 = getMass(slot2);
        // Two massless bodies both stop. When exactly one body has mass, the massless one bounces
        // off it and the massive one keeps its velocity.
        if (mass1 == 0) {
          if (mass2 == 0) {
            setVelX(0, slot1);
            setVelY(0, slot1);
            setVelX(0, slot2);
            setVelY(0, slot2);
          } else {
            resolveCollision(slot2, slot1);
          }
        } else {
          if (mass2 != 0) {
            int shape1 = getShape(slot1);
            int shape2 = getShape(slot2);
            int velX1 = getVelX(slot1);
            int velY1 = getVelY(slot1);
            int velX2 = getVelX(slot2);
            int velY2 = getVelY(slot2);
            vecA.setXY(velX1, velY1);
            vecB.setXY(velX2, velY2);
            int speed1 = vecA.getLength();
            int speed2 = vecB.getLength();
            if (shape1 == 0) {
              if (shape2 == 0) {
                // When one body is at rest, the moving body's velocity is turned about the line
                // between them and negated. It is scaled by mass ratio and handed to the resting
                // body, and the moving body stops.
                if (speed1 == 0) {
                  vecC.setXY(getPosX(slot2) - getPosX(slot1), getPosY(slot2) - getPosY(slot1));
                  rotateAround(vecB, vecC);
                  vecB.negate();
                  int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass2), FixedMath.toFixed(mass1));
                  vecB.scale(ratio);
                  vecA.setFrom(vecB);
                  vecB.setXY(0, 0);
                } else if (speed2 == 0) {
                  vecC.setXY(getPosX(slot1) - getPosX(slot2), getPosY(slot1) - getPosY(slot2));
                  rotateAround(vecA, vecC);
                  vecA.negate();
                  int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass1), FixedMath.toFixed(mass2));
                  vecA.scale(ratio);
                  vecB.setFrom(vecA);
                  vecA.setXY(0, 0);
                } else {
                  vecC.setXY(getPosX(slot1) - getPosX(slot2), getPosY(slot1) - getPosY(slot2));
                  rotateAround(vecA, vecC);
                  vecC.setXY(getPosX(slot2) - getPosX(slot1), getPosY(slot2) - getPosY(slot1));
                  rotateAround(vecB, vecC);
                  // One-dimensional elastic result divided by the current speed. With equal
                  // masses, factor1 reduces to speed2 / speed1, so the speeds swap. Both speeds
                  // are non-zero in this branch.
                  int factor1 = FixedMath.fixedDiv(speed1 * (mass1 - mass2) + 2 * mass2 * speed2, (mass1 + mass2) * speed1);
                  int factor2 = FixedMath.fixedDiv(speed2 * (mass2 - mass1) + 2 * mass1 * speed1, (mass1 + mass2) * speed2);
                  vecA.scale(factor1);
                  vecB.scale(factor2);
                }
              } else {
                // A box's middle is taken as its position plus half of its shape extent, in
                // toFixed units.
                int halfWidth2 = FixedMath.toFixed(getBoxRight(slot2) - getShapeX(slot2)) >> 1;
                int halfHeight2 = FixedMath.toFixed(getBoxBottom(slot2) - getShapeY(slot2)) >> 1;
                if (speed1 == 0) {
                  vecC.setXY(getPosX(slot2) + halfWidth2 - getPosX(slot1), getPosY(slot2) + halfHeight2 - getPosY(slot1));
                  rotateAround(vecB, vecC);
                  vecB.negate();
                  int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass2), FixedMath.toFixed(mass1));
                  vecB.scale(ratio);
                  vecA.setFrom(vecB);
                  vecB.setXY(0, 0);
                } else if (speed2 == 0) {
                  vecC.setXY(-getPosX(slot2) - halfWidth2 + getPosX(slot1), -getPosY(slot2) - halfHeight2 + getPosY(slot1));
                  rotateAround(vecA, vecC);
                  vecA.negate();
                  int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass1), FixedMath.toFixed(mass2));
                  vecA.scale(ratio);
                  vecB.setFrom(vecA);
                  vecA.setXY(0, 0);
                } else {
                  vecC.setXY(-getPosX(slot2) - halfWidth2 + getPosX(slot1), -getPosY(slot2) - halfHeight2 + getPosY(slot1));
                  rotateAround(vecA, vecC);
                  vecC.setXY(getPosX(slot2) + halfWidth2 - getPosX(slot1), getPosY(slot2) + halfHeight2 - getPosY(slot1));
                  rotateAround(vecB, vecC);
                  int factor1 = FixedMath.fixedDiv(speed1 * (mass1 - mass2) + 2 * mass2 * speed2, (mass1 + mass2) * speed1);
                  int factor2 = FixedMath.fixedDiv(speed2 * (mass2 - mass1) + 2 * mass1 * speed1, (mass1 + mass2) * speed2);
                  vecA.scale(factor1);
                  vecB.scale(factor2);
                }
              }
            } else if (shape2 == 0) {
              int halfWidth1 = FixedMath.toFixed(getBoxRight(slot1) - getShapeX(slot1)) >> 1;
              int halfHeight1 = FixedMath.toFixed(getBoxBottom(slot1) - getShapeY(slot1)) >> 1;
              if (speed1 == 0) {
                vecC.setXY(getPosX(slot2) - halfWidth1 - getPosX(slot1), getPosY(slot2) - halfHeight1 - getPosY(slot1));
                rotateAround(vecB, vecC);
                vecB.negate();
                int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass2), FixedMath.toFixed(mass1));
                vecB.scale(ratio);
                vecA.setFrom(vecB);
                vecB.setXY(0, 0);
              } else if (speed2 == 0) {
                vecC.setXY(getPosX(slot1) + halfWidth1 - getPosX(slot2), getPosY(slot1) + halfHeight1 - getPosY(slot2));
                rotateAround(vecA, vecC);
                vecA.negate();
                int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass1), FixedMath.toFixed(mass2));
                vecA.scale(ratio);
                vecB.setFrom(vecA);
                vecA.setXY(0, 0);
              } else {
                vecC.setXY(getPosX(slot1) + halfWidth1 - getPosX(slot2), getPosY(slot1) + halfHeight1 - getPosY(slot2));
                rotateAround(vecA, vecC);
                vecC.setXY(getPosX(slot2) - halfWidth1 - getPosX(slot1), getPosY(slot2) - halfHeight1 - getPosY(slot1));
                rotateAround(vecB, vecC);
                int factor1 = FixedMath.fixedDiv(speed1 * (mass1 - mass2) + 2 * mass2 * speed2, (mass1 + mass2) * speed1);
                int factor2 = FixedMath.fixedDiv(speed2 * (mass2 - mass1) + 2 * mass1 * speed1, (mass1 + mass2) * speed2);
                vecA.scale(factor1);
                vecB.scale(factor2);
              }
            } else {
              int halfWidth1 = FixedMath.toFixed(getBoxRight(slot1) - getShapeX(slot1)) >> 1;
              int halfHeight1 = FixedMath.toFixed(getBoxBottom(slot1) - getShapeY(slot1)) >> 1;
              int halfWidth2 = FixedMath.toFixed(getBoxRight(slot2) - getShapeX(slot2)) >> 1;
              int halfHeight2 = FixedMath.toFixed(getBoxBottom(slot2) - getShapeY(slot2)) >> 1;
              if (speed1 == 0) {
                vecC.setXY(getPosX(slot2) + halfWidth2 - halfWidth1 - getPosX(slot1), getPosY(slot2) + halfHeight2 - halfHeight1 - getPosY(slot1));
                rotateAround(vecB, vecC);
                vecB.negate();
                int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass2), FixedMath.toFixed(mass1));
                vecB.scale(ratio);
                vecA.setFrom(vecB);
                vecB.setXY(0, 0);
              } else if (speed2 == 0) {
                vecC.setXY(getPosX(slot1) + halfWidth1 - getPosX(slot2) - halfWidth2, getPosY(slot1) + halfHeight1 - halfHeight2 - getPosY(slot2));
                rotateAround(vecA, vecC);
                vecA.negate();
                int ratio = FixedMath.fixedDiv(FixedMath.toFixed(mass1), FixedMath.toFixed(mass2));
                vecA.scale(ratio);
                vecB.setFrom(vecA);
                vecA.setXY(0, 0);
              } else {
                vecC.setXY(getPosX(slot1) + halfWidth1 - getPosX(slot2) - halfWidth2, getPosY(slot1) + halfHeight1 - halfHeight2 - getPosY(slot2));
                rotateAround(vecA, vecC);
                vecC.setXY(getPosX(slot2) + halfWidth2 - halfWidth1 - getPosX(slot1), getPosY(slot2) + halfHeight2 - halfHeight1 - getPosY(slot1));
                rotateAround(vecB, vecC);
                int factor1 = FixedMath.fixedDiv(speed1 * (mass1 - mass2) + 2 * mass2 * speed2, (mass1 + mass2) * speed1);
                int factor2 = FixedMath.fixedDiv(speed2 * (mass2 - mass1) + 2 * mass1 * speed1, (mass1 + mass2) * speed2);
                vecA.scale(factor1);
                vecB.scale(factor2);
              }
            }

            // Both results are written only after both are computed, because each formula reads
            // both original speeds.
            setVelX(vecA.x, slot1);
            setVelY(vecA.y, slot1);
            setVelX(vecB.x, slot2);
            setVelY(vecB.y, slot2);
            return;
          }

          // A massive body hitting a massless one only bounces itself.
          resolveCollision(slot1, slot2);
        }
      } else {
        resolveCollision(slot2, slot1);
      }
    }
  }

  // Pushes the second sprite back against its velocity until the two no longer overlap.
  public static void separate(int id1, int id2) {
    int slot1 = lookup(id1);
    int slot2 = lookup(id2);
    // Only a kind 0 second sprite is moved, and its velocity sets the direction of the push.
    if (slot1 >= 0 && slot2 >= 0 && getKind(slot2) == 0) {
      int velX = getVelX(slot2);
      int velY = getVelY(slot2);
      // If the second sprite is at rest but the first is moving, the roles are swapped. If neither
      // moves, nothing happens.
      if (velX == 0 && velY == 0) {
        if (getVelX(slot1) != 0 || getVelY(slot1) != 0) {
          separate(id2, id1);
        }

        return;
      }

      int absX = Math.abs(velX);
      int absY = Math.abs(velY);
      int stepY;
      int stepX;
      // The dominant axis steps by 1024 and the other by a proportional fraction. With velX -3000
      // and velY 1000, stepX is +1024 and stepY is -fixedDiv(1000, 3000).
      if (absX > absY) {
        stepY = -FixedMath.fixedDiv(velY, absX);
        stepX = velX < 0 ? 1024 : -1024;
      } else {
        stepX = -FixedMath.fixedDiv(velX, absY);
        stepY = velY < 0 ? 1024 : -1024;
      }

      // Sprites with shape 2 never overlap, so for them the loop ends at once.
      while (overlaps(slot1, slot2)) {
        setPosX(getPosX(slot2) + stepX, slot2);
        setPosY(getPosY(slot2) + stepY, slot2);
      }
    }
  }

  /**
   * Returns the contact value stored by the last collision test since the sprite's last update.
   */
  public static int getSpriteContactSide(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return -1;
    }

    return getContactType(slot);
  }

  public static boolean setSpriteUserValue(int id, int value) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setUserValue(value, slot);
    return true;
  }

  /**
   * Stored values are 0 to 127, so -1 marks an unknown id.
   */
  public static int getSpriteUserValue(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return -1;
    }

    return getUserValue(slot);
  }

  public static boolean setSpriteUserData(int id, int data) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setUserData(data, slot);
    return true;
  }

  /**
   * An unknown id returns 0, which is also a valid stored value.
   */
  public static int getSpriteUserData(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return 0;
    }

    return getUserData(slot);
  }

  /**
   * Stores the parent's slot. The child then flags no tiles itself and becomes active whenever its
   * parent is, and updateSprite advances the parent first.
   */
  public static void attach(int id, int parentId) {
    int slot = lookup(id);
    int parentSlot = lookup(parentId);
    if (slot >= 0 && parentSlot >= 0) {
      setParent(parentSlot, slot);
    }
  }

  public static boolean setSpriteVisible(int id, boolean visible) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    setVisible(visible, slot);
    return true;
  }

  public static void setSpriteAlwaysRedraw(int id, boolean always) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return;
    }

    setAlwaysRedraw(always, slot);
  }

  public static boolean isSpriteVisible(int id) {
    int slot;
    if ((slot = lookup(id)) < 0) {
      return false;
    }

    return isVisible(slot);
  }

  public static boolean exists(int id) {
    return lookup(id) >= 0;
  }

  /**
   * Owners of dirty cells are activated first, then children of active parents. The dirty tiles
   * are drawn before the sprites so that sprites appear over the map.
   */
  public static void paint(Graphics graphics) {
    if (mapReady) {
      activateTileOwners();
    }

    activateAttached();
    drawDirtyTiles(graphics);

    for(int index = 0; index < drawCount; ++index) {
      drawSprite(graphics, drawOrder[index]);
    }

  }

  /**
   * Draws one sprite outside draw order, still subject to its visible and active flags and frame
   * bounds.
   */
  public static void paintSprite(Graphics graphics, int id) {
    int slot;
    if ((slot = lookup(id)) >= 0 && !isFree(slot)) {
      drawSprite(graphics, slot);
    }
  }

  /**
   * Because drawOrder is sorted by descending layer, entries above maxLayer are skipped and the
   * loop stops at the first one below minLayer. With layers 9,5,3,1 and range 3 to 5, only 5 and 3
   * are drawn.
   */
  public static void paintLayers(Graphics graphics, int minLayer, int maxLayer) {
    for(int index = 0; index < drawCount; ++index) {
      if (getLayer(drawOrder[index]) <= maxLayer) {
        if (getLayer(drawOrder[index]) < minLayer) {
          return;
        }

        drawSprite(graphics, drawOrder[index]);
      }
    }

  }

  public static void invalidateAll() {
    if (mapReady) {
      for(int cell = 0; cell < dirtyCells.length; ++cell) {
        dirtyCells[cell] = true;
      }

      // Setting anyDirty lets callers see the pending redraw before the next paint.
      anyDirty = true;
    }
  }

  public static void invalidateOutsideView() {
    if (!mapReady) {
      return;
    }

    anyDirty = true;

    for(int row = 0; row < mapRows; ++row) {
      for(int col = 0; col < mapCols; ++col) {
        int cell = row * mapCols + col;
        if (row < viewTop || row > viewBottom || col < viewLeft || col > viewRight) {
          dirtyCells[cell] = true;
        }
      }
    }

  }

  /**
   * Fills each band with its colour, resets the colour to 0, then marks the whole map dirty so the
   * tiles are drawn over the bands.
   */
  public static void paintBackground(Graphics graphics) {
    if (barReady) {
      for(int index = 0; index < barCount; ++index) {
        graphics.setClip(barLeft, barTop, barWidth, barBottom - barTop);
        graphics.setColor(barColors[index]);
        if (index < barCount - 1) {
          graphics.fillRect(barLeft, barTop + index * barStep, barWidth, barStep);
        } else {
          graphics.fillRect(barLeft, barTop + index * barStep, barWidth, barLast);
        }
      }

      graphics.setColor(0);
    }

    invalidateAll();
  }

  public static void update(int time) {
    frameDelta = time - lastTime;
    // A zero or negative gap skips the whole pass and leaves lastTime unchanged.
    if (frameDelta <= 0) {
      return;
    }

    // Slots are advanced in index order, and the processed flag keeps parents that were already
    // advanced from running twice.
    for(int slot = 0; slot < maxSprites; ++slot) {
      if (!isFree(slot)) {
        updateSprite(time, slot);
      }
    }

    lastTime = time;
  }

  /**
   * Records the gap without advancing any sprite. updateSingle uses whatever frameDelta is
   * current, so call this first.
   */
  public static void setTime(int time) {
    frameDelta = time - lastTime;
    lastTime = time;
  }

  public static void updateSingle(int time, int id) {
    int slot;
    if ((slot = lookup(id)) >= 0 && !isFree(slot)) {
      updateSprite(time, slot);
    }
  }
}
