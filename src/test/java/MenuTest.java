/*
 * Drives the menu's screens with real key, soft-key and command events on a MIDlet started fresh
 * for each test and stopped by the inherited after-test hook. Tests reach the name form by losing
 * a quiet game with a set score. They then check the score table in memory, in the record store
 * and after a restart with file-backed storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the menu and its screens: leaderboard, name entry, sound settings, help and exit.
 */
public class MenuTest extends GameTestSupport {

    @Test
    public void menuKeysStepOverTheEntriesAndOpenThem() throws Exception {
        startAtMenu();
        pressAction(Canvas.DOWN);
        assertEquals(1, canvas.menuIndex);
        pressAction(Canvas.RIGHT);
        assertEquals(4, canvas.menuIndex);
        pressAction(Canvas.UP);
        assertEquals(1, canvas.menuIndex);
        // Entry 1 opens state 10, the sound settings, and the left soft key leaves it. Back on the
        // menu the index restarts at 0, so two LEFT presses wrap through 7 to 5.
        pressAction(Canvas.FIRE);
        waitForState(10, 10000);
        press(SOFT_LEFT);
        waitForState(3, 10000);
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        assertEquals(5, canvas.menuIndex);
        // The left soft key also opens the selected entry: entry 5 is help, state 8.
        press(SOFT_LEFT);
        waitForState(8, 10000);
    }

    @Test
    public void aHighScoreIsNamedStoredSortedAndShown() throws Exception {
        startAtMenu();
        HighScoreForm form = loseWithScore(70);
        assertEquals(4, form.nameField.getMaxSize());
        form.nameField.setString("Ann");
        display().commandAction(form.okCommand, form);
        waitForState(11, 10000);
        assertSame(canvas, current());
        assertEquals(70, canvas.scoreValues[0]);
        assertEquals("Ann", canvas.scoreNames[0]);
        // Row 1 still holds 0, so the fresh table has zero scores below the new one.
        assertEquals(0, canvas.scoreValues[1]);
        canvas.scoreValues[0] = 0;
        canvas.loadScores();
        assertEquals("the table is saved", 70, canvas.scoreValues[0]);
        assertEquals("Ann", canvas.scoreNames[0]);
    }

    @Test
    public void leaderboardPagesItsEightRowsAndReturnsToTheMenu() throws Exception {
        startAtMenu();
        for (int i = 0; i < 8; i++) {
            // The scores are written in ascending order, so opening the leaderboard must sort
            // them: 70 for p7 on top and 0 at the bottom.
            canvas.scoreValues[i] = i * 10;
            canvas.scoreNames[i] = "p" + i;
        }
        pressAction(Canvas.DOWN);
        pressAction(Canvas.DOWN);
        assertEquals(4, canvas.menuIndex);
        pressAction(Canvas.FIRE);
        waitForState(11, 10000);
        assertEquals(70, canvas.scoreValues[0]);
        assertEquals("p7", canvas.scoreNames[0]);
        assertEquals(0, canvas.scoreValues[7]);
        assertEquals(0, canvas.textPage);
        // Eight rows fill two pages, so DOWN stops at page 1; leaving the screen resets the page
        // to 0.
        pressAction(Canvas.DOWN);
        assertEquals(1, canvas.textPage);
        pressAction(Canvas.DOWN);
        assertEquals(1, canvas.textPage);
        pressAction(Canvas.UP);
        assertEquals(0, canvas.textPage);
        pressAction(Canvas.DOWN);
        press(SOFT_RIGHT);
        waitForState(3, 10000);
        assertEquals(0, canvas.textPage);
    }

    @Test
    public void leaderboardIsKeptAcrossRuns() throws Exception {
        // Clears the emulator's saved data under the home directory so that a record left by an
        // earlier run cannot fill the table.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        // The --rms file option makes the host keep record stores in files, so the second start
        // reads what the first one saved.
        startAtMenu("--rms", "file");
        HighScoreForm form = loseWithScore(90);
        form.nameField.setString("Bob");
        display().commandAction(form.okCommand, form);
        waitForState(11, 10000);
        stopGame();

        startAtMenu("--rms", "file");
        assertEquals(90, canvas.scoreValues[0]);
        assertEquals("Bob", canvas.scoreNames[0]);
        assertEquals("----", canvas.scoreNames[1]);
    }

    @Test
    public void soundSettingsApplyOnConfirmOnly() throws Exception {
        startAtMenu();
        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        waitForState(10, 10000);
        assertEquals(0, canvas.soundCursor);
        pressAction(Canvas.RIGHT);
        assertEquals(1, canvas.soundCursor);
        // Cleared so that the click requested by the next move can be seen.
        SoundPlayer.requestedTrack = -1;
        pressAction(Canvas.LEFT);
        assertEquals(0, canvas.soundCursor);
        assertEquals("moving to 'on' plays a click", 1, SoundPlayer.requestedTrack);
        pressAction(Canvas.RIGHT);
        press(SOFT_RIGHT);
        waitForState(3, 10000);
        assertTrue("leaving with the right soft key applies nothing", SoundPlayer.soundOn);

        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        waitForState(10, 10000);
        assertEquals(0, canvas.soundCursor);
        // The cursor reopens at 0, 'on'. LEFT from there moves it to the other choice, as the
        // sound being off after the left soft key confirms.
        pressAction(Canvas.LEFT);
        press(SOFT_LEFT);
        waitForState(3, 10000);
        assertFalse(SoundPlayer.soundOn);

        startPlay();
        // The music track is still requested, but with sound off none becomes current.
        assertEquals(0, SoundPlayer.requestedTrack);
        assertNotEquals("no track starts with sound off", 0, SoundPlayer.currentTrack);
    }

    @Test
    public void helpIsWrappedPagedClampedAndLeft() throws Exception {
        startAtMenu();
        for (int i = 0; i < 3; i++) {
            pressAction(Canvas.DOWN);
        }
        pressAction(Canvas.FIRE);
        waitForState(8, 10000);
        int lastPage = canvas.textLineCount / canvas.linesPerPage;
        assertTrue(lastPage >= 2);
        assertEquals("  我是一只小飞鱼，", canvas.textLines[0]);
        // Uses <= because textLineCount is the last line's index; every line must fit the
        // 136-pixel wrap width.
        for (int i = 0; i <= canvas.textLineCount; i++) {
            assertTrue(canvas.textFont.stringWidth(canvas.textLines[i]) <= 136);
        }
        pressAction(Canvas.DOWN);
        assertEquals(1, canvas.textPage);
        for (int i = 0; i < lastPage + 2; i++) {
            pressAction(Canvas.DOWN);
        }
        assertEquals(lastPage, canvas.textPage);
        pressAction(Canvas.UP);
        assertEquals(lastPage - 1, canvas.textPage);
        press(SOFT_RIGHT);
        waitForState(3, 10000);
        assertEquals(0, canvas.textPage);
    }

    @Test
    public void exitEndsTheGameThreadAndTheMidlet() throws Exception {
        startAtMenu();
        pressAction(Canvas.UP);
        assertEquals(7, canvas.menuIndex);
        // Sends only a key press, not press(), which would wait for ticks from a game thread that
        // is expected to end; join then waits up to five seconds.
        display().keyPressed(canvas.getKeyCode(Canvas.FIRE));
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        assertFalse(canvas.visible);
        assertNull("destroyApp ran", game.canvas);
        assertNotSame("the host was told the MIDlet is gone", game, MIDletBridge.getCurrentMIDlet());
    }

    /** Plays with the given score until a bigger fish ends it, and leaves the result for the name form. */
    static HighScoreForm loseWithScore(int score) throws Exception {
        startQuietPlay();
        canvas.score = score;
        // At level 0, kind 1 counts as a bigger fish, so placing it on the attack box ends play.
        // FIRE on the result then opens the name form for the set score.
        placeOnFish(1, 0);
        waitForValue("failed", true);
        pressAction(Canvas.FIRE);
        return waitForNameForm();
    }

    static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, and the loop guard covers
        // that. Children are deleted first because File.delete removes a directory only once it is
        // empty.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
