/*
 * Plays real games through key presses and the game thread's ticks: starting from the menu,
 * moving, eating, pickups, pausing, leaving and the game over with its name form. Most tests use
 * quiet play, place sprites straight onto the fish, and then wait on canvas fields read through
 * reflection, because the game thread changes them on its own schedule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of play, from 'start' on the menu to the game over.
 */
public class PlayTest extends GameTestSupport {

    /**
     * Key codes 49 and 57 are the characters '1' and '9', the MIDP codes of those number keys.
     */
    static final int KEY_1 = 49;
    static final int KEY_9 = 57;

    @Test
    public void startBeginsPlayOnAResetLevelWithMusic() throws Exception {
        startAtMenu();
        startPlay();
        assertEquals(0, canvas.level);
        assertEquals(0, canvas.score);
        assertEquals(0, canvas.levelProgress);
        // The fish starts centred horizontally at y 164, and music track 0 is requested.
        assertEquals((canvas.screenWidth - canvas.playerSizes[0][0]) / 2, canvas.playerX);
        assertEquals(164, canvas.playerY);
        assertEquals(0, SoundPlayer.requestedTrack);
    }

    @Test
    public void playRunsAtMostTenTicksASecond() throws Exception {
        startAtMenu();
        startQuietPlay();
        int tick = canvas.frameTick;
        Thread.sleep(2000);
        // Two seconds at ten ticks a second allow 20 ticks; 21 leaves room for one more tick at
        // the edge of the window.
        assertTrue(canvas.frameTick - tick <= 21);
    }

    @Test
    public void firstGameScrollsTheIntroThenShowsEachTipUntilFire() throws Exception {
        startAtMenu();
        startPlay();
        // Mode 1 marks the first game, with the intro and the tips; FIRE skips the scrolling
        // intro.
        assertEquals(1, canvas.mode);
        int offset = canvas.introOffset;
        ticks(3);
        assertTrue(canvas.introOffset > offset);
        pressAction(Canvas.FIRE);
        assertEquals(0, canvas.introShowing);

        short[] tips = (short[]) field("specialSpawnData");
        for (int i = 0; i < 4; i++) {
            waitForValue("popupShown", true);
            // Each tip arrives as the newest sprite, of the kind listed every three shorts in
            // specialSpawnData. Its popup lines must each fit 130 pixels and join back into that
            // tip's text.
            Sprite tip = (Sprite) entities().lastElement();
            assertEquals(tips[i * 3], tip.type & 0xff);
            String[] lines = (String[]) field("popupLines");
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < lines.length; j++) {
                assertTrue(canvas.textFont.stringWidth(lines[j]) <= 130);
                text.append(lines[j]);
            }
            assertEquals(canvas.tipTexts[i], text.toString());
            short y = tip.y;
            ticks(3);
            assertEquals("play is frozen under a tip", y, tip.y);
            pressAction(Canvas.FIRE);
            assertFalse(canvas.popupShown);
        }
        waitForValue("mode", 0);
    }

    @Test
    public void keysMoveTheFishUntilTheScreenEdges() throws Exception {
        startAtMenu();
        startQuietPlay();
        int x = canvas.playerX;
        int y = canvas.playerY;
        pressAction(Canvas.UP);
        assertEquals(y - 5, canvas.playerY);
        // Key 9 moves right and down by 5, undoing the earlier UP in y; key 1 then moves left and
        // up.
        press(KEY_9);
        assertEquals(x + 5, canvas.playerX);
        assertEquals(y, canvas.playerY);
        press(KEY_1);
        assertEquals(x, canvas.playerX);
        assertEquals(y - 5, canvas.playerY);

        hold(canvas.getKeyCode(Canvas.LEFT), 6);
        assertTrue("a held key keeps moving", canvas.playerX <= x - 15);
        hold(canvas.getKeyCode(Canvas.LEFT), 30);
        int edge = canvas.playerX;
        // The fish stops less than one 5-pixel step past the left edge, and at the bottom within
        // one step below screenHeight - cellSize; further presses leave it there.
        assertTrue(edge <= 0 && edge > -5);
        hold(canvas.getKeyCode(Canvas.DOWN), 15);
        int bottom = canvas.playerY;
        assertTrue(bottom >= canvas.screenHeight - canvas.cellSize && bottom < canvas.screenHeight - canvas.cellSize + 5);
        press(canvas.getKeyCode(Canvas.LEFT));
        pressAction(Canvas.DOWN);
        assertEquals(edge, canvas.playerX);
        assertEquals(bottom, canvas.playerY);

        // With a move step of 3, one RIGHT press moves the fish 6 pixels.
        canvas.setMoveStep(3);
        pressAction(Canvas.RIGHT);
        assertEquals(edge + 6, canvas.playerX);
    }

    @Test
    public void eatingScoresAndFillsProgressUntilTheFishGrows() throws Exception {
        startAtMenu();
        startQuietPlay();
        placeOnFish(0, 0);
        waitForValue("score", 10);
        assertEquals(10, canvas.levelProgress);
        assertEquals(10, canvas.lastScore);
        // Motion 3 scores as the next kind, 20 instead of 10, so the score goes from 10 to 30.
        placeOnFish(0, 3);
        waitForValue("score", 30);
        assertEquals(30, canvas.levelProgress);

        // 145 plus 10 passes level 0's goal of 150, and the 5 over is kept while the level rises
        // to 1.
        canvas.levelProgress = 145;
        placeOnFish(0, 0);
        waitForValue("advancing", true);
        assertEquals(0, canvas.level);
        assertEquals("the surplus is kept", 5, canvas.levelProgress);
        waitForValue("level", 1);
        assertFalse(canvas.advancing);
        assertEquals(5, canvas.levelProgress);

        canvas.level = 4;
        // At the last level, kind 4 adds 50 (40 + 50 = 90), and neither the level nor the progress
        // moves.
        placeOnFish(4, 0);
        waitForValue("score", 90);
        assertEquals(4, canvas.level);
        assertEquals(5, canvas.levelProgress);
    }

    @Test
    public void aBiggerFishEatsTheFishAndPlayFails() throws Exception {
        startAtMenu();
        startQuietPlay();
        placeOnFish(1, 0);
        // Phase 1, the fish being eaten, comes before failed is set. At that point the countdown
        // is at most 60 and track 2 is requested.
        waitForValue("phase", 1);
        assertFalse(canvas.failed);
        waitForValue("failed", true);
        assertTrue(canvas.stepCounter <= 60);
        assertEquals(2, SoundPlayer.requestedTrack);
    }

    @Test
    public void pickupsSlowTheSkyMakeTheFishInvincibleAndDropALevel() throws Exception {
        startAtMenu();
        startQuietPlay();
        placeOnFish(6, 0);
        // Kind 6 slows the scroll to 1 and starts the buff.
        waitForValue("scrollStep", 1);
        assertEquals(1, canvas.buffState[1]);
        assertEquals(1, field("fastScroll"));
        assertEquals(1, field("slowScroll"));

        placeOnFish(7, 0);
        waitFor("invincibility", 5000, new Condition() {
            public boolean holds() {
                return canvas.invincibleState[1] == 1;
            }
        });

        // Kind 5 is eaten at level 0 but cannot drop a level there. At level 1, levelDown rises
        // and then clears, leaving the level at 0.
        final Sprite drop = placeOnFish(5, 0);
        waitFor("the pickup to be eaten", 5000, new Condition() {
            public boolean holds() {
                return !drop.active;
            }
        });
        ticks(2);
        assertFalse("level 0 does not drop", canvas.levelDown);
        assertEquals(0, canvas.level);
        canvas.level = 1;
        placeOnFish(5, 0);
        waitForValue("levelDown", true);
        waitForValue("levelDown", false);
        assertEquals(0, canvas.level);
    }

    @Test
    public void softKeysPauseAndResumeAndTheHostPausesTheSameWay() throws Exception {
        startAtMenu();
        startPlay();
        press(SOFT_LEFT);
        assertTrue(canvas.paused);
        // Pausing stops the music and freezes the intro offset; resuming requests track 0, and the
        // intro moves again.
        assertNotEquals("the music is stopped", 0, SoundPlayer.requestedTrack);
        int offset = canvas.introOffset;
        ticks(4);
        assertEquals("play is frozen", offset, canvas.introOffset);
        press(SOFT_RIGHT);
        assertFalse(canvas.paused);
        assertEquals(0, SoundPlayer.requestedTrack);
        ticks(2);
        assertTrue(canvas.introOffset > offset);

        // Another screen taking the display pauses play, and returning to the canvas does not
        // resume it; only the right soft key does.
        display().setCurrent(new javax.microedition.lcdui.Form("call"));
        waitForValue("paused", true);
        display().setCurrent(canvas);
        ticks(2);
        assertTrue(canvas.paused);
        press(SOFT_RIGHT);
        assertFalse(canvas.paused);

        MIDletBridge.getMIDletAccess().pauseApp();
        waitForValue("paused", true);
        press(SOFT_RIGHT);
        assertFalse(canvas.paused);
    }

    @Test
    public void leavingForTheMenuKeepsTheLevelToContinue() throws Exception {
        startAtMenu();
        startQuietPlay();
        placeOnFish(0, 0);
        waitForValue("score", 10);
        pressAction(Canvas.RIGHT);
        int x = canvas.playerX;
        int y = canvas.playerY;

        // The right soft key returns to the menu and keeps the game. The menu opens on entry 0,
        // 'continue', which restores the score and position.
        press(SOFT_RIGHT);
        waitForState(3, 10000);
        assertTrue("the menu shows 'continue'", canvas.gameInProgress);
        assertEquals(0, canvas.menuIndex);
        startPlay();
        assertEquals(10, canvas.score);
        assertEquals(x, canvas.playerX);
        assertEquals(y, canvas.playerY);

        press(SOFT_RIGHT);
        waitForState(3, 10000);
        // On the menu, the right soft key also goes back into the kept game.
        press(SOFT_RIGHT);
        waitForState(1, 10000);
        assertEquals(10, canvas.score);
        assertEquals(x, canvas.playerX);
    }

    @Test
    public void gameOverCountsDownToTheMenuOrOpensTheNameForm() throws Exception {
        startAtMenu();
        startQuietPlay();
        // Moving right first makes the reset visible, since the fish goes back to the centre.
        pressAction(Canvas.RIGHT);
        placeOnFish(1, 0);
        waitForValue("failed", true);
        // stepCounter counts down after the fail and ends on the menu with no game left to
        // continue.
        int count = canvas.stepCounter;
        ticks(3);
        assertTrue(canvas.stepCounter < count);
        waitForState(3, 20000);
        assertFalse(canvas.gameInProgress);
        startPlay();
        assertEquals("a game over resets the next game", (canvas.screenWidth - canvas.playerSizes[0][0]) / 2, canvas.playerX);

        // Mode 0 keeps the tips out. With 50 points, FIRE on the result opens the name form for
        // this canvas and this score.
        canvas.mode = 0;
        canvas.score = 50;
        placeOnFish(1, 0);
        waitForValue("failed", true);
        pressAction(Canvas.FIRE);
        HighScoreForm form = waitForNameForm();
        assertSame(canvas, form.canvas);
        assertEquals(50, form.score);
    }

}
