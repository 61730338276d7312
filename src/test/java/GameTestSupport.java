import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the host starts it, and drives it with
 * key events and the game thread's ticks.
 */
public abstract class GameTestSupport {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static Game game;
    static FishCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts a new MIDlet; further arguments go to the host before the MIDlet's class name. */
    static Game start(String... hostArgs) throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[hostArgs.length + 3];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        args[hostArgs.length] = "--appclassloader";
        args[hostArgs.length + 1] = "system";
        args[hostArgs.length + 2] = "Game";
        Headless.main(args);
        waitFor("the MIDlet to start", 20000, new Condition() {
            public boolean holds() {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return midlet instanceof Game && midlet != before && ((Game) midlet).canvas != null
                        && display().getCurrent() == ((Game) midlet).canvas;
            }
        });
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        return game;
    }

    /** Starts the MIDlet and waits until its main menu is up. */
    static void startAtMenu(String... hostArgs) throws Exception {
        start(hostArgs);
        waitForState(3, 40000);
    }

    @After
    public void stopAfterTest() {
        stopGame();
    }

    /** Ends the game thread and forgets the sound state, as a new VM would. */
    static void stopGame() {
        if (canvas != null) {
            canvas.visible = false;
        }
        SoundPlayer.stopPlayer();
        SoundPlayer.player = null;
        SoundPlayer.currentTrack = -1;
        SoundPlayer.requestedTrack = -1;
        SoundPlayer.soundOn = true;
    }

    static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the given state is current and no transition runs. */
    static void waitForState(final int state, long timeoutMs) throws Exception {
        waitFor("state " + state, timeoutMs, new Condition() {
            public boolean holds() {
                return canvas.gameState == state && canvas.loadState == 0 && canvas.prevGameState == -1;
            }
        });
    }

    /** Lets the game thread run the given number of ticks. */
    static void ticks(int count) throws Exception {
        final int[] seen = {0};
        final int[] last = {canvas.frameTick};
        final int target = count;
        waitFor(count + " ticks", 200L * count + 5000, new Condition() {
            public boolean holds() {
                if (canvas.frameTick != last[0]) {
                    last[0] = canvas.frameTick;
                    seen[0]++;
                }
                return seen[0] >= target;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Taps a key, as the host sends it to the current screen, and lets the game act on it. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        ticks(2);
    }

    static void pressAction(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    /** Holds a key down for the given number of ticks. */
    static void hold(int keyCode, int tickCount) throws Exception {
        display().keyPressed(keyCode);
        ticks(tickCount);
        display().keyReleased(keyCode);
        ticks(1);
    }

    /** From the menu, enters play and waits until it runs. */
    static void startPlay() throws Exception {
        pressAction(Canvas.FIRE);
        waitForState(1, 10000);
    }

    /**
     * Enters play with the tips done and the intro held back for a minute of ticks: while it runs,
     * nothing spawns but what a test places.
     */
    static void startQuietPlay() throws Exception {
        startPlay();
        canvas.mode = 0;
        canvas.introOffset = -1000;
    }

    /** Waits until the canvas field of the given name holds the given value. */
    static void waitForValue(final String name, final Object value) throws Exception {
        waitFor(name + " " + value, 10000, new Condition() {
            public boolean holds() throws Exception {
                return value.equals(field(name));
            }
        });
    }

    /** Waits until the name form is on screen and returns it. */
    static HighScoreForm waitForNameForm() throws Exception {
        waitFor("the name form", 5000, new Condition() {
            public boolean holds() {
                return current() instanceof HighScoreForm;
            }
        });
        return (HighScoreForm) current();
    }

    static Object field(String name) throws Exception {
        Field field = FishCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static Vector entities() throws Exception {
        return (Vector) field("entities");
    }

    /**
     * Puts a sprite of the given kind and motion where it touches the fish: edible fish and pickups
     * on the fish's hit box, bigger fish and missiles on its attack box.
     */
    static Sprite placeOnFish(int kind, int motion) throws Exception {
        boolean attacks = kind >= canvas.level + 1 && kind != 5 && kind != 6 && kind != 7;
        int[] fishBox = ((int[][]) field(attacks ? "attackBoxes" : "playerHitBoxes"))[canvas.level];
        int[] box = ((int[][]) field(attacks ? "enemyCollisionBoxes" : "enemyHitBoxes"))[kind];
        int height = ((int[][]) field("enemySizes"))[kind][1];
        Sprite sprite = new Sprite((byte) (kind << 4 | motion), (short) (canvas.playerX + fishBox[0] - box[0]),
                (short) (canvas.playerY + fishBox[1] - box[1] + height));
        entities().addElement(sprite);
        return sprite;
    }
}
