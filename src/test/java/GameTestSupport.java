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

    Game game;
    FishCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts a new MIDlet; further arguments go to the host before the MIDlet's class name. */
    Game start(String... hostArgs) throws Exception {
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
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == ((Game) midlet).canvas;
            }
        });
        game = (Game) MIDletBridge.getCurrentMIDlet();
        canvas = game.canvas;
        return game;
    }

    /** Starts the MIDlet and waits until its main menu is up. */
    void startAtMenu() throws Exception {
        start();
        waitForState(3, 40000);
    }

    @After
    public void stopGame() {
        if (canvas != null) {
            canvas.visible = false;
        }
        SoundPlayer.stopPlayer();
    }

    void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the given state is current and no transition runs. */
    void waitForState(final int state, long timeoutMs) throws Exception {
        waitFor("state " + state, timeoutMs, new Condition() {
            public boolean holds() {
                return canvas.gameState == state && canvas.loadState == 0 && canvas.prevGameState == -1;
            }
        });
    }

    /** Lets the game thread run the given number of ticks. */
    void ticks(int count) throws Exception {
        final int target = count;
        final int[] seen = {0};
        final int[] last = {canvas.frameTick};
        waitFor(count + " ticks", 1000L * count + 5000, new Condition() {
            public boolean holds() {
                if (canvas.frameTick != last[0]) {
                    last[0] = canvas.frameTick;
                    seen[0]++;
                }
                return seen[0] >= target;
            }
        });
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** Presses a key for one tick, as the host sends it to the current screen. */
    void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        ticks(2);
        display().keyReleased(keyCode);
    }

    void pressAction(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    void hold(int gameAction) {
        display().keyPressed(canvas.getKeyCode(gameAction));
    }

    void release(int gameAction) {
        display().keyReleased(canvas.getKeyCode(gameAction));
    }

    /** From the menu, enters play and waits until it runs. */
    void startPlay() throws Exception {
        pressAction(Canvas.FIRE);
        waitForState(1, 10000);
    }
}
