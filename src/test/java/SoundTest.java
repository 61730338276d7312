/*
 * Runs the game inside the headless emulator and checks, by reflection into the MIDlet's own
 * SoundPlayer class, that each sound comes from the MIDlet's resources and that each new track's
 * player replaces and closes the previous one. A logger appender collects resource-loading
 * messages into a vector, which count() searches by track path. press() sends keys and then waits
 * for game ticks. waitFor() and newPlayer() wait on canvas or SoundPlayer fields, which get(),
 * set() and field() read and write.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Sound as the host plays it: the MIDlet's classes come through the emulator's own MIDlet class
 * loader, which serves their resource reads from the MIDlet's files, so this test reaches the
 * game only by reflection. With no audio device, the host cannot open a line for the WAV player.
 */
public class SoundTest {

    /**
     * Holds the message and formatted data of every resource load or miss logged while the
     * appender is registered.
     */
    final Vector resourceLog = new Vector();
    final LoggerAppender appender = new LoggerAppender() {
        public void append(LoggingEvent event) {
            if (event.getMessage().startsWith("Loading MIDlet resource") || event.getMessage().startsWith("Resource not found")) {
                resourceLog.addElement(event.getMessage() + " " + event.getFormatedData());
            }
        }
    };
    Object canvas;
    Class sound;

    @After
    public void stop() throws Exception {
        // Removing the appender keeps later tests from adding to this test's vector.
        Logger.removeAppender(appender);
        if (canvas != null) {
            set(canvas, "visible", Boolean.FALSE);
        }
    }

    @Test
    public void tracksComeFromTheMidletsFilesOnePlayerAtATime() throws Exception {
        Logger.addAppender(appender);
        // Turned on so that the resource loader logs each load and the appender can record it.
        MIDletResourceLoader.traceResourceLoading = true;
        Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "Game"});
        GameTestSupport.waitFor("the MIDlet", 20000, new GameTestSupport.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Game");
            }
        });
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Game.class comes from the test's class loader, so a different class object shows that
        // the host loaded the MIDlet separately.
        assertNotSame("the host's class loader runs the MIDlet", Game.class, midlet.getClass());
        canvas = get(midlet, "canvas");
        // Loading SoundPlayer through the MIDlet's loader gives the class the game runs; the
        // test's own copy would have separate static fields.
        sound = midlet.getClass().getClassLoader().loadClass("SoundPlayer");
        waitFor("gameState", 3);
        waitFor("loadState", 0);

        // Clearing first limits the count to loads caused by this key press.
        resourceLog.clear();
        press(Canvas.DOWN);
        assertEquals("the click is loaded", 1, count("/presskey.wav"));

        press(Canvas.UP);
        // The key-click player is kept so that newPlayer() can tell when the music player has
        // replaced it.
        Object click = get(null, "player");
        press(Canvas.FIRE);
        waitFor("gameState", 1);
        waitFor("loadState", 0);
        waitFor("currentTrack", 0);
        Player music = newPlayer(click);
        assertEquals("javax.microedition.media.MidiAudioPlayer", music.getClass().getName());
        assertEquals("the music loops", -1, get(music, "iLoopCount"));
        assertEquals(1, count("/gameBack.mid"));

        set(canvas, "phase", Integer.valueOf(1));
        waitFor("currentTrack", 2);
        newPlayer(music);
        assertEquals("the replaced player is closed", Player.CLOSED, music.getState());
        assertEquals(1, count("/over.mid"));
        assertFalse(resourceLog.toString(), resourceLog.toString().contains("not found"));

        // A track that fails to load, here for a type the host has no player for, is not kept
        // as the current one, so the next request for it loads again.
        set(canvas, "visible", Boolean.FALSE);
        Thread.sleep(300);
        // get() returns the static array itself, so changing an element here changes the type the
        // game uses for the key sound.
        String[] types = (String[]) get(null, "trackTypes");
        types[1] = "audio/unknown";
        sound.getMethod("playKeySound").invoke(null);
        types[1] = "audio/x-wav";
        // The log is cleared after the failed attempt, so one load below shows that the track was
        // loaded again.
        resourceLog.clear();
        sound.getMethod("playKeySound").invoke(null);
        assertEquals(1, count("/presskey.wav"));
    }

    /** Waits for the player that the track being loaded gets, and then for its start. */
    Player newPlayer(final Object previous) throws Exception {
        // Waits until the player field holds a different, started player.
        GameTestSupport.waitFor("a new player", 5000, new GameTestSupport.Condition() {
            public boolean holds() throws Exception {
                Object player = get(null, "player");
                return player != null && player != previous && ((Player) player).getState() == Player.STARTED;
            }
        });
        return (Player) get(null, "player");
    }

    int count(String track) {
        int count = 0;
        for (int i = 0; i < resourceLog.size(); i++) {
            // The appender joins the message and the path with a space, so the path is matched as
            // a suffix.
            if (((String) resourceLog.elementAt(i)).endsWith(" " + track)) {
                count++;
            }
        }
        return count;
    }

    void press(int gameAction) throws Exception {
        int key = ((Canvas) canvas).getKeyCode(gameAction);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // After the key events, this waits until frameTick has advanced by two, for example from
        // 10 to 12, so the game loop has handled the key.
        final int tick = ((Integer) get(canvas, "frameTick")).intValue();
        GameTestSupport.waitFor("two ticks", 5000, new GameTestSupport.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get(canvas, "frameTick")).intValue() >= tick + 2;
            }
        });
    }

    void waitFor(final String name, final int value) throws Exception {
        GameTestSupport.waitFor(name + " " + value, 40000, new GameTestSupport.Condition() {
            public boolean holds() throws Exception {
                // currentTrack is a static field of SoundPlayer; every other name is read from the
                // canvas.
                Object owner = name.equals("currentTrack") ? null : canvas;
                return ((Integer) get(owner, name)).intValue() == value;
            }
        });
    }

    Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    Field field(Object owner, String name) {
        // A null owner means a static field of SoundPlayer. The loop walks up the superclasses
        // because getDeclaredField sees only fields declared on the class itself.
        for (Class type = owner == null ? sound : owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }
}
