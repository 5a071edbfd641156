/*
 * Collects key input into bit masks for a game loop and manages the full-screen drawing surface,
 * including an optional rotated back buffer. All state is static, so every instance shares one
 * controller, one set of key masks and one pair of graphics targets. The expected order is the
 * constructor (reads the size, finds soft key codes), then run() (full screen, wait, graphics
 * setup), then repeated frames that draw to getDrawGraphics(), call flushGraphics() and poll
 * getKeyStates(). keyPressed sets bits both in a latched mask and in a held mask; keyReleased
 * clears only held bits. getKeyStates returns the latch and then reloads it from the held keys, so
 * a quick tap between two polls is still seen once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas 
{
    /**
     * Assigned by the constructor and used by sizeChanged, hideNotify and showNotify to report
     * canvas events back to the owner.
     */
    static private GameController controller = null;
    /**
     * backBuffer is non-null only while keyLayout is non-zero; canvasGraphics is the GameCanvas
     * buffer graphics, set in initGraphics and null until then.
     */
    static private Graphics backBuffer = null, canvasGraphics = null;
    static private Image backImage = null;
    /**
     * width and height are the physical canvas size and only ever grow. keyStates is the latched
     * mask returned by getKeyStates, pressedKeys holds keys currently down, extraKeys holds soft
     * and extended keys down. The three soft key fields hold platform key codes chosen by
     * detectSoftKeys.
     */
    static private int width, height, keyStates, pressedKeys, extraKeys, leftSoftKey, rightSoftKey, menuKey;
    // screen rotation: 0 is unrotated, 1 and 2 draw through a rotated back buffer
    static private int keyLayout = 0;


    // set in the buffered key state whenever any key has been pressed
    static public final int  keyCodeMask = (1<<30);

    /**
     * ready gates the polling loop in run(); needsRedraw marks a size increase that needs new
     * graphics; extraKeysActive decides whether held extended keys are merged into each reload of
     * keyStates.
     */
    static private boolean needsRedraw, ready, useLayoutMapping, keysEnabled, extraKeysActive, dualSoftMode;
    /**
     * Static, so once detection finishes it is not repeated by later instances.
     */
    static private boolean softKeysDetected = false;
    /**
     * The direction and fire values equal GameCanvas's UP_PRESSED, LEFT_PRESSED, RIGHT_PRESSED,
     * DOWN_PRESSED and FIRE_PRESSED masks (1 shifted by the game action number).
     */
    static public final int KEY_UP          = 2;
    static public final int KEY_LEFT        = 4;
    static public final int KEY_RIGHT       = 32;
    static public final int KEY_DOWN        = 64;
    static public final int KEY_ROTATE_CLOCKWISE      = 8;
    static public final int KEY_ROTATE_COUNTER_CLOCKWISE    = 1;
    static public final int KEY_SOFT_LEFT   = 16;
    static public final int KEY_BACK        = 128;
    static public final int KEY_FIRE        = 256;
    /**
     * Digit bits run from 13 to 22, above the GameCanvas game-action bits (up to bit 12), so a
     * digit never collides with a direction or fire bit.
     */
    static public final int KEY_ZERO        = (1<<13);
    static public final int KEY_ONE         = (1<<14);
    static public final int KEY_TWO         = (1<<15);
    static public final int KEY_THREE       = (1<<16);
    static public final int KEY_FOUR        = (1<<17);
    static public final int KEY_FIVE        = (1<<18);
    static public final int KEY_SIX         = (1<<19);
    static public final int KEY_SEVEN       = (1<<20);
    static public final int KEY_EIGHT       = (1<<21);
    static public final int KEY_NINE        = (1<<22);

    // extended keys
    static public final int KEY_EXT_LEFT_SOFT     = (1<<23);
    /**
     * Extended bits run from 23 to 27, leaving room below keyCodeMask at bit 30 so every flag fits
     * in one int without overlap.
     */
    static public final int KEY_EXT_RIGHT_SOFT    = (1<<24);
    static public final int KEY_EXT_CENTER_SOFT   = (1<<25);
    static public final int KEY_EXT_POWER         = (1<<26);
    static public final int KEY_EXT_SELECT        = (1<<27);
    

    //
    // Constructor: calls GameCanvas constructor to suppress/allow
    // key event generation. Stores reference to GameController (which owns
    // this canvas) in order to send events. Reads the display size and
    // initializes other default values.
    //
    public GameScreen(boolean suppress, GameController gc) 
    {
        // With suppress true, GameCanvas may stop delivering game-action keys to keyPressed and
        // keyReleased, and this class reads all input through those callbacks.
        super(suppress);

        // Stored in a static field, so the most recently constructed screen's controller receives
        // events for all instances.
        controller = gc;

        // display size may be reported too small when first starting the game
        width = super.getWidth();
        // This first reading is only a floor; checkSize and sizeChanged raise it when the platform
        // reports more room.
        height = super.getHeight();

        // ready starts false, which makes run() poll and later forces initGraphics on the first
        // checkSize.
        keyStates = 0;
        needsRedraw = false;
        ready = false;
        useLayoutMapping = true;
        keysEnabled = true;
        extraKeysActive = false;

        // getKeyName is an instance method of Canvas, so detection has to follow the super
        // constructor.
        detectSoftKeys();

    }

    //
    // run()
    // switches to full screen mode
    // waits a second for the canvas size to stabilize
    // then creates the offscreen buffer
    //
    final public void run() 
    {
        // Switching to full screen can enlarge the canvas, which is why the size is re-read after
        // a delay.
        setFullScreenMode(true);
        // ready turns true when initGraphics runs, at the first poll a second after the switch to
        // full screen, whether or not the size grew from the one read in the constructor.
        while (!ready) 
        {
            try
            {
                // Sleeps before the first check, giving the platform a second to report the
                // full-screen size.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) { e.printStackTrace(); }
            // On the first pass ready is still false, so checkSize always calls initGraphics and
            // sets ready; the loop therefore ends after one iteration.
            checkSize();
        }
        createOffscreen();
    }

    //
    // detectSoftKeys: detects the key codes of up to three soft keys on a
    // mobile device. Checks for known platform classes first, then calls
    // getKeyName(keyCode) on remaining keyCodes to search for the "SOFT" string.
    // Assigns appropriate corresponding keyCodes.
    //
    private void detectSoftKeys() 
    {

        //
        // default soft key values
        //

        if (softKeysDetected) return;

        // Fallback codes, kept when no later probe matches; menuKey of 0 stands for no menu key
        // found.
        leftSoftKey = -6;
        rightSoftKey = -7;
        menuKey = 0;

        // Returns early without setting softKeysDetected, so this property check runs again on any
        // later call.
        if ("intent JTE".equals(System.getProperty("microedition.platform"))) 
        {
            leftSoftKey = 57345;
            rightSoftKey = 57346;
            return;
        }

        // this here is a bit tedious and ad-hoc

        //
        // Siemens
        //
        try 
        {
            // Class.forName succeeds only when the vendor-specific class exists, so loading it
            // serves as a platform probe; ClassNotFoundException simply means this branch does not
            // apply.
            Class.forName("com.siemens.mp.lcdui.Image");
            leftSoftKey = -1;
            rightSoftKey = -4;
            softKeysDetected = true;
        } 
        catch (ClassNotFoundException e) {}

        if (softKeysDetected) return;

        //
        // Motorola
        //

        try 
        {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            // On this platform the soft keys are either at -21/-22 with a name containing SOFT, or
            // at positive 21/22; once the class probe succeeds, one of the two is always chosen.
            if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) 
            {
                leftSoftKey = -21;
                rightSoftKey = -22;
                // Only a name containing SOFT3 marks -23 as the third soft key; otherwise menuKey
                // keeps its fallback.
                if (getKeyName(-23).toUpperCase().indexOf("SOFT3") >= 0) 
                {
                    menuKey = -23;
                }
                softKeysDetected = true;
            } 
            else 
            {
                // Positive codes are chosen without checking their names.
                leftSoftKey = 21;
                rightSoftKey = 22;
                softKeysDetected = true;
            }
        } 
        catch (ClassNotFoundException e) {}

        if (softKeysDetected) return;

        //
        // soft keys on key codes 21 and 22
        //

        try 
        {

            // The broad catch covers getKeyName rejecting a code the device does not define, as
            // well as a name without SOFT being skipped.
            if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) 
            {
                leftSoftKey = 21;
                rightSoftKey = 22;
                softKeysDetected = true;
            }
        } 
        catch (Exception e) {}

        if (softKeysDetected) return;

        //
        // soft keys on key codes -6 and -7
        //

        try 
        {
            // Confirms the fallback pair by name; if it does not match, the full scan below runs.
            if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) 
            {
                leftSoftKey = -6;
                rightSoftKey = -7;
                softKeysDetected = true;
            }
        } 
        catch (Exception e) {}

        if (softKeysDetected) return;

        //
        // search for soft keys
        //

        int softButton1 = 0, softButton2 = 0, softButton3 = 0;

        // Scans codes -127 to 126. Each key whose name contains SOFT can claim any unclaimed slot:
        // a name with 1 or LEFT becomes the left key, 2 or RIGHT the right key, 3 or MEN the menu
        // key. The first match per slot wins, so a name like SOFT1 found at -6 fixes leftSoftKey
        // at -6 even if another code later reads LEFT.
        for (int i = -127; i < 127; i++) 
        {
            try 
            {
                if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) 
                {
                    // indexOf("1") is tested on the raw name and LEFT on the upper-cased one, so a
                    // lower-case left still matches.
                    if (softButton1 == 0 && (getKeyName(i).indexOf("1") >= 0
                                    || getKeyName(i).toUpperCase().indexOf("LEFT") >= 0)) 
                    {
                        leftSoftKey = i;
                        softButton1 = 1;
                    }
                    if (softButton2 == 0 && (getKeyName(i).indexOf("2") >= 0
                                    || getKeyName(i).toUpperCase().indexOf("RIGHT") >= 0)) 
                    {
                        rightSoftKey = i;
                        softButton2 = 1;
                    }
                    if (softButton3 == 0 && (getKeyName(i).indexOf("3") >= 0
                                    || getKeyName(i).toUpperCase().indexOf("MEN") >= 0)) 
                    {
                        menuKey = i;
                        softButton3 = 1;
                    }
                }
            } 
            catch (Exception e) {}
        }
        // Set even when the scan found nothing, leaving the fallback codes in place and preventing
        // another scan.
        softKeysDetected = true;

    }

    //
    // initGraphics: gets canvas graphics and sets clip, recreates the back buffer
    // and marks the canvas as ready
    //
    private void initGraphics() 
    {
        // GameCanvas.getGraphics returns a new Graphics for the canvas buffer on each call, so any
        // Graphics obtained earlier stops tracking a resized canvas.
        canvasGraphics = getGraphics();
        // The clip is widened to the latest width and height, which may have grown since the
        // constructor.
        canvasGraphics.setClip(0, 0, width, height);
        // The rotated back buffer takes its dimensions from width and height, so it has to be
        // rebuilt after every size change.
        createOffscreen();
        needsRedraw = false;
        // Clearing needsRedraw stops repeated rebuilding; setting ready ends the loop in run().
        ready = true;
    }

    //
    // createOffscreen(): releases any old back buffer and creates a new one
    // with width and height swapped. call whenever width or height changes.
    //
    static private void createOffscreen() 
    {

        // References are dropped and a collection requested so the old image's memory can be
        // reclaimed before the new one is allocated.
        if (backBuffer != null) {
            backBuffer = null;
            backImage = null;

            System.gc();
        }

        // only create a backBuffer if we need one for rotation
        if (keyLayout != 0) 
        {
            // Width and height are swapped because the rotated logical screen is sideways; a 176
            // by 208 display gets a 208 by 176 back image, matching getLogicalWidth and
            // getLogicalHeight.
            backImage = Image.createImage(height, width);
            backBuffer = backImage.getGraphics();
            backBuffer.setClip(0, 0, height, width);
        }
    }

    //
    // checkSize(): picks up a larger display size once it is reported
    //
    private void checkSize() 
    {
        // The reported size is compared against the stored one, and only growth is accepted.
        int w = super.getWidth();
        int h = super.getHeight();

        // A smaller report is ignored, so a temporary shrink never makes the stored size smaller.
        if (w > width) {
            width = w;
            needsRedraw = true;
        }
        if (h > height) {
            height = h;
            needsRedraw = true;
        }
        // The !ready test guarantees the first call sets up graphics even when the size did not
        // change.
        if (needsRedraw || !ready) {
            initGraphics();
        }
    }

    //
    // sizeChanged(int, int). Fires whenever the MIDP canvas size changes.
    // size of Midlet canvas on the display.
    //
    final public void sizeChanged(int w, int h) 
    {
        // Before the controller runs, size changes are left to the polling in run(), so early
        // callbacks do not create graphics out of order.
        if (!controller.isRunning()) return;
        if (w > width) {
            width = w;
            needsRedraw = true;
        }
        if (h > height) {
            height = h;
            needsRedraw = true;
        }
        // Unlike checkSize, graphics are rebuilt only on growth, since by this point setup has
        // already run.
        if (needsRedraw) {
            initGraphics();
        }
    }

    //
    // Notifies the controller when this canvas is hidden (e.g. by a system menu).
    //
    final public void hideNotify() 
    {
        // Pausing through the controller lets the game stop its loop while a system screen covers
        // the canvas.
        controller.pause();
    }

    //
    // Notifies the controller when this canvas is shown again.
    //
    final public void showNotify() 
    {
        controller.resume();
    }

    /**
     * Synchronized with getKeyStates so a press cannot land between reading the latch and
     * reloading it. Handling goes in stages and stops at the first match: fixed digit, star and
     * pound codes, then detected soft keys and a few raw codes, then getGameAction, then other raw
     * codes. A digit like 2 is therefore always handled in the first stage even where the device
     * also maps it to UP.
     */
    final public synchronized void keyPressed(int keyCode) 
    {
        boolean done = false;

        // Bit 30 is put only in the latch, never in pressedKeys, so it tells the next poll that
        // some key went down since the previous poll, even an unrecognized one.
        keyStates |= (keyCodeMask);

        // KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9 are the Canvas constants for those keys.
        switch( keyCode ){
            case KEY_POUND:
                // Each press sets the bit in both masks: pressedKeys keeps it while held,
                // keyStates keeps it until the next poll even if the key is released first.
                pressedKeys |= KEY_ROTATE_CLOCKWISE;
                keyStates |= KEY_ROTATE_CLOCKWISE;
                done = true;
                break;
            case KEY_STAR:
                pressedKeys |= KEY_ROTATE_COUNTER_CLOCKWISE;
                keyStates |= KEY_ROTATE_COUNTER_CLOCKWISE;
                done = true;
                break;
            case KEY_NUM0:
                pressedKeys |= KEY_ZERO;
                keyStates |= KEY_ZERO;
                done = true;
                break;
            case KEY_NUM1:
                pressedKeys |= KEY_ONE;
                keyStates |= KEY_ONE;
                done = true;
                break;
            case KEY_NUM2:
                pressedKeys |= KEY_TWO;
                keyStates |= KEY_TWO;
                // mapping for number keys depending on layout
                if( useLayoutMapping )
                {
                    // The direction follows the screen rotation: key 2 means up at layout 0, right
                    // at layout 1 and left at layout 2. Case 2 falls into default, which only
                    // breaks, so the result is unchanged.
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys |= KEY_UP;
                            keyStates |= KEY_UP;
                            break;
                        case 1:
                            pressedKeys |= KEY_RIGHT;
                            keyStates |= KEY_RIGHT;
                            break;
                        case 2:
                            pressedKeys |= KEY_LEFT;
                            keyStates |= KEY_LEFT;
                        default:
                            break;        
                     }
                }

                done = true;
                break;
            case KEY_NUM3:
                pressedKeys |= KEY_THREE;
                keyStates |= KEY_THREE;
                done = true;
                break;
            case KEY_NUM4:
                pressedKeys |= KEY_FOUR;
                keyStates |= KEY_FOUR;
                // mapping for number keys depending on layout
                if( useLayoutMapping )
                {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys |= KEY_LEFT;
                            keyStates |= KEY_LEFT;
                            break;
                        case 1:
                            pressedKeys |= KEY_UP;
                            keyStates |= KEY_UP;
                            break;
                        case 2:
                            pressedKeys |= KEY_DOWN;
                            keyStates |= KEY_DOWN;
                        default:
                            break;        
                    }
                }

                done = true;
                break;
            case KEY_NUM5:
                pressedKeys |= KEY_FIVE;
                keyStates |= KEY_FIVE;
                if( useLayoutMapping )
                {
                        // With layout mapping on, key 5 also acts as fire, and the fire bit is
                        // shared with the FIRE game action and code -23.
                        pressedKeys |= KEY_FIRE;
                        keyStates |= KEY_FIRE;
                }
                done = true;
                break;
            case KEY_NUM6:
                pressedKeys |= KEY_SIX;
                keyStates |= KEY_SIX;
                 if( useLayoutMapping )
                 {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys |= KEY_RIGHT;
                            keyStates |= KEY_RIGHT;
                            break;
                        case 1:
                            pressedKeys |= KEY_DOWN;
                            keyStates |= KEY_DOWN;
                            break;
                        case 2:
                            pressedKeys |= KEY_UP;
                            keyStates |= KEY_UP;
                        default:
                            break;        
                     }
                }
                done = true;
                break;
            case KEY_NUM7:
                pressedKeys |= KEY_SEVEN;
                keyStates |= KEY_SEVEN;
                done = true;
                break;
            case KEY_NUM8:
                pressedKeys |= KEY_EIGHT;
                keyStates |= KEY_EIGHT;
                 if( useLayoutMapping )
                 {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys |= KEY_DOWN;
                            keyStates |= KEY_DOWN;
                            break;
                        case 1:
                            pressedKeys |= KEY_LEFT;
                            keyStates |= KEY_LEFT;
                            break;
                        case 2:
                            pressedKeys |= KEY_RIGHT;
                            keyStates |= KEY_RIGHT;
                        default:
                            break;        
                     }
                }
                done = true;
                break;
            case KEY_NUM9:
                pressedKeys |= KEY_NINE;
                keyStates |= KEY_NINE;
                done = true;
                break;
            default:
                 break;
        }

        if (done) return;


        // Soft keys go into extraKeys and also straight into the latch, so the next poll sees them
        // even when extraKeysActive is false; after that they show only while extraKeysActive is
        // true.
        if (keyCode == leftSoftKey) 
        {
            extraKeys |= KEY_EXT_LEFT_SOFT;
            keyStates |= KEY_EXT_LEFT_SOFT;
            done = true;
        } 
        else if (keyCode == rightSoftKey) 
        {
            extraKeys |= KEY_EXT_RIGHT_SOFT;
            keyStates |= KEY_EXT_RIGHT_SOFT;
            done = true;
        } 
        else if (keyCode == menuKey) 
        {
            extraKeys |= KEY_EXT_CENTER_SOFT;
            keyStates |= KEY_EXT_CENTER_SOFT;
            done = true;

        } 
        else if (keyCode == -23) 
        {
            pressedKeys |= KEY_FIRE;
            keyStates |= KEY_FIRE;
            done = true;
        }
        else if( keyCode == -8 ) {
            // Back goes only into the latch, so it is reported once per press and never as held.
            keyStates |= KEY_BACK;
            done = true;
        }

        if (done) return;

        try {

            // getGameAction may throw for a code the device does not define; the exception is
            // printed, done stays false, and the raw code checks below still run.
            switch( getGameAction(keyCode)) {
              case UP:

                // The same rotation mapping as the digit keys, so a device's direction pad and
                // keys 2, 4, 6, 8 give the same bits in every layout.
                switch (keyLayout) 
                {
                    case 0:
                        pressedKeys |= KEY_UP;
                        keyStates |= KEY_UP;
                        break;
                    case 1:
                        pressedKeys |= KEY_RIGHT;
                        keyStates |= KEY_RIGHT;
                        break;
                    case 2:
                        pressedKeys |= KEY_LEFT;
                        keyStates |= KEY_LEFT;
                    default:
                        break;        
            }
                done = true;
                break;
             case LEFT:
                switch (keyLayout) 
                {
                    case 0:
                        pressedKeys |= KEY_LEFT;
                        keyStates |= KEY_LEFT;
                        break;
                    case 1:
                        pressedKeys |= KEY_UP;
                        keyStates |= KEY_UP;
                        break;
                    case 2:
                        pressedKeys |= KEY_DOWN;
                        keyStates |= KEY_DOWN;
                    default:
                        break;        
                 }
                done = true;
                break;
             case RIGHT:
                switch (keyLayout) 
                {
                    case 0:
                        pressedKeys |= KEY_RIGHT;
                        keyStates |= KEY_RIGHT;
                        break;
                    case 1:
                        pressedKeys |= KEY_DOWN;
                        keyStates |= KEY_DOWN;
                        break;
                    case 2:
                        pressedKeys |= KEY_UP;
                        keyStates |= KEY_UP;
                    default:
                        break;        
                 }
                done = true;
                break;
             case DOWN:
                switch (keyLayout) 
                {
                    case 0:
                        pressedKeys |= KEY_DOWN;
                        keyStates |= KEY_DOWN;
                        break;
                    case 1:
                        pressedKeys |= KEY_LEFT;
                        keyStates |= KEY_LEFT;
                        break;
                    case 2:
                        pressedKeys |= KEY_RIGHT;
                        keyStates |= KEY_RIGHT;
                    default:
                        break;        
                 }
                done = true;
                break;
             case FIRE:
                pressedKeys |= KEY_FIRE;
                keyStates |= KEY_FIRE;
                done = true;
                break;
          }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        if (done) return;


        // Last stage, for codes with no game action; an unknown code leaves only bit 30 set.
        switch (keyCode) 
        {
            case -11:
                // In dualSoftMode -11 acts as a rotated down key; otherwise it is latched once as
                // KEY_SOFT_LEFT and not held.
                if (dualSoftMode) 
                {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys |= KEY_DOWN;
                            keyStates |= KEY_DOWN;
                            break;
                        case 1:
                            pressedKeys |= KEY_LEFT;
                            keyStates |= KEY_LEFT;
                            break;
                        case 2:
                            pressedKeys |= KEY_RIGHT;
                            keyStates |= KEY_RIGHT;
                        default:
                            break;
                     }
                     break;
                }
                keyStates |= KEY_SOFT_LEFT;
                break;

            // Select and power are held in extraKeys and also latched, like the soft keys.
            case -14:
                extraKeys |= KEY_EXT_SELECT;
                keyStates |= KEY_EXT_SELECT;
                break;
            case -13:
                extraKeys |= KEY_EXT_POWER;
                keyStates |= KEY_EXT_POWER;
                break;
        }

    }

    /**
     * Walks the same stages in the same order as keyPressed, so a release clears the bit its press
     * set, provided keyLayout and useLayoutMapping did not change in between. Only held masks are
     * cleared, never the latch, so a press released before the next poll is still reported once.
     * Several keys share some bits (fire, directions), so releasing any one of them clears that
     * bit.
     */
    final public void keyReleased(int keyCode) 
    {
        boolean done = false;


        switch( keyCode ){
            case KEY_POUND:
                pressedKeys &= ~KEY_ROTATE_CLOCKWISE;
                done = true;
                break;
            case KEY_STAR:
                pressedKeys &= ~KEY_ROTATE_COUNTER_CLOCKWISE;
                done = true;
                break;
            case KEY_NUM0:
                pressedKeys &= ~KEY_ZERO;
                done = true;
                break;
            case KEY_NUM1:
                pressedKeys &= ~KEY_ONE;
                done = true;
                break;
            case KEY_NUM2:
                pressedKeys &= ~KEY_TWO;
                // mapping for number keys depending on layout
                if( useLayoutMapping )
                {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys &= ~KEY_UP;
                            break;
                        case 1:
                            pressedKeys &= ~KEY_RIGHT;
                            break;
                        case 2:
                            pressedKeys &= ~KEY_LEFT;
                        default:
                            break;        
                     }
                }
                done = true;
                break;
            case KEY_NUM3:
                pressedKeys &= ~KEY_THREE;
                done = true;
                break;
            case KEY_NUM4:
                pressedKeys &= ~KEY_FOUR;
                // mapping for number keys depending on layout
                if( useLayoutMapping )
                {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys &= ~KEY_LEFT;
                            break;
                        case 1:
                            pressedKeys &= ~KEY_UP;
                            break;
                        case 2:
                            pressedKeys &= ~KEY_DOWN;
                        default:
                            break;        
                    }
                }
                done = true;
                break;
            case KEY_NUM5:
                pressedKeys &= ~KEY_FIVE;

                if( useLayoutMapping )
                {
                        // Clears fire only when layout mapping is on, matching the press that set
                        // it.
                        pressedKeys &= ~KEY_FIRE;
                }
                done = true;
                break;
            case KEY_NUM6:
                pressedKeys &= ~KEY_SIX;
                 if( useLayoutMapping )
                 {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys &= ~KEY_RIGHT;
                            break;
                        case 1:
                            pressedKeys &= ~KEY_DOWN;
                            break;
                        case 2:
                            pressedKeys &= ~KEY_UP;
                        default:
                            break;        
                     }
                }
                done = true;
                break;
            case KEY_NUM7:
                pressedKeys &= ~KEY_SEVEN;
                done = true;
                break;
            case KEY_NUM8:
                pressedKeys &= ~KEY_EIGHT;
                 if( useLayoutMapping )
                 {
                    switch (keyLayout) 
                    {
                        case 0:
                            pressedKeys &= ~KEY_DOWN;
                            break;
                        case 1:
                            pressedKeys &= ~KEY_LEFT;
                            break;
                        case 2:
                            pressedKeys &= ~KEY_RIGHT;
                        default:
                            break;        
                     }
                }
                done = true;
                break;
            case KEY_NUM9:
                pressedKeys &= ~KEY_NINE;
                done = true;
                break;
            default:
                 break;
        }

        if (done) return;


        if( keyCode == leftSoftKey ){
            extraKeys &= ~KEY_EXT_LEFT_SOFT;
            done = true;
        }
        else if( keyCode == rightSoftKey ){
            extraKeys &= ~KEY_EXT_RIGHT_SOFT;
            done = true;
        }
        else if( keyCode == menuKey ){
            extraKeys &= ~KEY_EXT_CENTER_SOFT;
            done = true;
        } else if (keyCode == -23) {
            done = true;
            pressedKeys &= ~KEY_FIRE;

        } else if (keyCode == -11) {
            // These codes end the release handling here, so they never reach the game-action or
            // raw stages.
            done = true;
        } else if( keyCode == -8 ){
            done = true;
        }

        if (done) return;


        try {
                 // Same guard as in keyPressed: a failing getGameAction is printed and the raw
                 // release checks still run.
                 switch( getGameAction(keyCode)){
                    case UP:

                      switch (keyLayout) 
                      {
                          case 0:
                              pressedKeys &= ~KEY_UP;
                              break;
                          case 1:
                              pressedKeys &= ~KEY_RIGHT;
                              break;
                          case 2:
                              pressedKeys &= ~KEY_LEFT;
                          default:
                              break;        
                      }
                      done = true;
                      break;
                    case LEFT:
                      switch (keyLayout) 
                      {
                          case 0:
                              pressedKeys &= ~KEY_LEFT;
                              break;
                          case 1:
                              pressedKeys &= ~KEY_UP;
                              break;
                          case 2:
                              pressedKeys &= ~KEY_DOWN;
                          default:
                              break;        
                       }
                      done = true;
                      break;
                    case RIGHT:
                      switch (keyLayout) 
                      {
                          case 0:
                              pressedKeys &= ~KEY_RIGHT;
                              break;
                          case 1:
                              pressedKeys &= ~KEY_DOWN;
                              break;
                          case 2:
                              pressedKeys &= ~KEY_UP;
                          default:
                              break;        
                       }
                      done = true;
                      break;
                     case DOWN:
                        switch (keyLayout) 
                        {
                            case 0:
                                pressedKeys &= ~KEY_DOWN;
                                break;
                            case 1:
                                pressedKeys &= ~KEY_LEFT;
                                break;
                            case 2:
                                pressedKeys &= ~KEY_RIGHT;
                            default:
                                break;        
                         }
                        done = true;
                        break;
                     case FIRE:
                        pressedKeys &= ~KEY_FIRE;
                        done = true;
                        break;
                 }
          } 
          catch (Exception e) 
          {
              e.printStackTrace();
          }
          if (done) return;

          switch (keyCode)
        {
            // Mirrors the select and power presses; other unknown codes change nothing on release.
            case -14:
                extraKeys &= ~KEY_EXT_SELECT;
                break;
            case -13:
                extraKeys &= ~KEY_EXT_POWER;
                break;
        }

    }


    //
    // Enables or disables reporting of the held keys through getKeyStates().
    //
    static public void setKeysEnabled( boolean e ) { keysEnabled = e; }

    /**
     * Frames draw here in logical coordinates: into the sideways back buffer when rotated, or
     * straight into the canvas buffer otherwise. It returns null until run() has set up graphics.
     */
    static public Graphics getDrawGraphics()
    {
       if( keyLayout != 0 ) return backBuffer;
       else
        return canvasGraphics;
    }

    /**
     * Returns the latch, then reloads it for the next poll from the keys still held (or 0 when
     * disabled), plus held extended keys if enabled. Example: key 5 pressed and released between
     * polls leaves FIVE, FIRE and bit 30 latched; this poll returns them and the reload gives 0.
     * If 5 is still held, the next poll returns FIVE and FIRE without bit 30.
     */
    public final synchronized int getKeyStates() 
    {
        int state = keyStates;
        // With keys disabled, presses made after this poll still reach the latch through
        // keyPressed; only held keys stop being repeated.
        if( keysEnabled ) keyStates = pressedKeys;
        else keyStates = 0;

        if (extraKeysActive) keyStates |= extraKeys;

        return state;
    }

    static public void resetKeyStates()
    {
       // Clearing all three masks drops held keys too, so a key still down is not reported again
       // until it is pressed anew.
       keyStates = 0;
       pressedKeys = 0;
       extraKeys = 0;
    }


    /**
     * Rotation swaps the axes: at layouts 1 and 2 the logical width is the physical height,
     * matching the back image size.
     */
    static public int getLogicalWidth()
    {
        if( keyLayout != 0 )
            return height;
        else
            return width;
    }

    static public int getLogicalHeight()
    {
        if( keyLayout != 0 )
            return width;
        else
           return height;
    }

    //
    // flushGraphics
    // copies backBuffer to actual display Graphics and flushes the GameCanvas
    // regardless of rotation level, performs correct copies of the backBuffer
    // when necessary
    //
    final public void flushGraphics() 
    {
        // Rotated frames are copied from the sideways back image into the canvas buffer; at layout
        // 0 drawing already went there, so nothing is copied.
        switch( keyLayout ){
            case 1:
                // A region of height by width turned by 270 degrees becomes width by height, which
                // fills the physical screen from the top-left corner.
                canvasGraphics.drawRegion(backImage, 0, 0,
                                                                    height, width, Sprite.TRANS_ROT270,
                                                                    0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                canvasGraphics.drawRegion(backImage, 0, 0,
                                                                    height, width, Sprite.TRANS_ROT90,
                                                                    0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        // Copies the whole canvas buffer to the display using the current physical size.
        super.flushGraphics(0, 0, width, height);
    }
}
