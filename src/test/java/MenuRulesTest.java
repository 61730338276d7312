/*
 * Checks menu stepping, text wrapping and paging, score sorting, the saved score record and the
 * name form on one MIDlet started once for the class. Tests drive the canvas by direct calls or by
 * key and command events, and each must end with the menu on screen, because the next test starts
 * from there without a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the menu and its screens rest on, run on one canvas that each test leaves on the
 * menu.
 */
public class MenuRulesTest extends GameTestSupport {

    /**
     * Runs once before any test; the empty stopAfterTest below keeps this MIDlet running between
     * tests.
     */
    @BeforeClass
    public static void startOnce() throws Exception {
        startAtMenu();
    }

    @Override
    public void stopAfterTest() {
    }

    @Test
    public void menuSkipsTheHiddenEntriesAndWrapsBothWays() throws Exception {
        // The visible entries, in order, are 0, 1, 4, 5 and 7. Five steps forward from 0 pass
        // through all of them and wrap back to 0, and the backward list is the same walk in
        // reverse.
        int[] forward = {1, 4, 5, 7, 0};
        int[] back = {7, 5, 4, 1, 0};
        int[][] keys = {{Canvas.DOWN, Canvas.RIGHT}, {Canvas.UP, Canvas.LEFT}};
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 5; i++) {
                pressAction(keys[0][k]);
                assertEquals(forward[i], canvas.menuIndex);
            }
            for (int i = 0; i < 5; i++) {
                pressAction(keys[1][k]);
                assertEquals(back[i], canvas.menuIndex);
            }
        }
    }

    @Test
    public void wrapTextBreaksPastTheWidthKeepsNewlinesAndSwallowsOneAfterABreak() throws Exception {
        canvas.textPage = 3;
        canvas.wrapText("ab\n\ncd", 136);
        // textLineCount holds the index of the last line, so three lines give 2; the blank middle
        // line comes from the second newline.
        assertEquals(2, canvas.textLineCount);
        assertEquals("ab", canvas.textLines[0]);
        assertEquals("", canvas.textLines[1]);
        assertEquals("cd", canvas.textLines[2]);
        assertEquals(0, canvas.textPage);

        String full = "";
        while (canvas.textFont.stringWidth(full) <= 126) {
            full += "x";
        }
        canvas.wrapText(full + "\ny", 136);
        assertEquals("the newline after a forced break adds no empty line", 1, canvas.textLineCount);
        assertEquals(full, canvas.textLines[0]);
        assertEquals("y", canvas.textLines[1]);
        canvas.wrapText(full + "yz", 136);
        assertEquals(full, canvas.textLines[0]);
        assertEquals("yz", canvas.textLines[1]);
    }

    @Test
    public void pagesStopAtZeroAndAreClampedToTheLastWhenDrawn() throws Exception {
        // With 12 as the last line index, the expected pages match lastPage = textLineCount /
        // linesPerPage at six lines a page: 12 / 6 = 2 and 11 / 6 = 1.
        canvas.textLineCount = 12;
        canvas.textPage = 0;
        canvas.pageUp();
        assertEquals(0, canvas.textPage);
        // pageDown does not clamp, so three presses reach page 3; only drawing pulls the page back
        // to the last one.
        canvas.pageDown();
        canvas.pageDown();
        canvas.pageDown();
        assertEquals(3, canvas.textPage);
        canvas.drawTextLines(Image.createImage(176, 220).getGraphics(), 26, 46);
        assertEquals(2, canvas.textPage);
        canvas.drawTextLines(Image.createImage(176, 220).getGraphics(), 26, 46);
        assertEquals("line 12 is alone on page 2", 2, canvas.textPage);
        canvas.textLineCount = 11;
        canvas.drawTextLines(Image.createImage(176, 220).getGraphics(), 26, 46);
        assertEquals(1, canvas.textPage);
        canvas.pageUp();
        assertEquals(0, canvas.textPage);
    }

    @Test
    public void sortScoresOrdersHighestFirstKeepingTiesAndNames() throws Exception {
        // The ties at 30 and at 0 test stability: n1 must stay ahead of n3 and n2 ahead of n6, and
        // each name must move with its value.
        int[] values = {10, 30, 0, 30, 5, 50, 0, 20};
        for (int i = 0; i < 8; i++) {
            canvas.scoreValues[i] = values[i];
            canvas.scoreNames[i] = "n" + i;
        }
        canvas.sortScores();
        String[] names = {"n5", "n1", "n3", "n7", "n0", "n4", "n2", "n6"};
        int[] sorted = {50, 30, 30, 20, 10, 5, 0, 0};
        for (int i = 0; i < 8; i++) {
            assertEquals(sorted[i], canvas.scoreValues[i]);
            assertEquals(names[i], canvas.scoreNames[i]);
        }
    }

    @Test
    public void scoresAreSavedAsOneRecordOfIntAndUtfPairs() throws Exception {
        for (int i = 0; i < 8; i++) {
            canvas.scoreValues[i] = 10 * i;
            canvas.scoreNames[i] = "名" + i;
        }
        // The first save sorts the arrays in place, so index 7 then holds the lowest score, 0 for
        // 名0. Setting it to 5 and saving again gives 70 down to 10, then 5.
        canvas.saveScores();
        canvas.scoreValues[7] = 5;
        canvas.saveScores();
        RecordStore store = RecordStore.openRecordStore("WarriorFishsave", false);
        assertEquals("one record is reused", 1, store.getNumRecords());
        // Reads the store's only record: eight pairs of an int score followed by a UTF name, with
        // nothing after them.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        int[] sorted = {70, 60, 50, 40, 30, 20, 10, 5};
        for (int i = 0; i < 8; i++) {
            assertEquals("sorted before saving", sorted[i], in.readInt());
            assertEquals("名" + (7 - i), in.readUTF());
        }
        assertEquals(0, in.available());

        canvas.scoreValues[0] = 1;
        canvas.scoreNames[0] = "x";
        canvas.loadScores();
        assertEquals(70, canvas.scoreValues[0]);
        assertEquals("名7", canvas.scoreNames[0]);
    }

    @Test
    public void nameFormStoresABlankNameAsPlayerAndCancelStoresNothing() throws Exception {
        for (int i = 0; i < 8; i++) {
            canvas.scoreValues[i] = 80 - 10 * i;
            canvas.scoreNames[i] = "n" + i;
        }
        // With 80 down to 10 on the table, 35 lands at index 5 and pushes 10 off the end. A name
        // made only of spaces is stored as the default 玩家.
        HighScoreForm form = openNameForm(35);
        form.nameField.setString("  ");
        display().commandAction(form.okCommand, form);
        waitForState(11, 10000);
        assertSame(canvas, current());
        assertEquals(35, canvas.scoreValues[5]);
        assertEquals("玩家", canvas.scoreNames[5]);
        assertEquals(30, canvas.scoreValues[6]);
        assertEquals(20, canvas.scoreValues[7]);

        // Cancelling a form for 99 must return to the leaderboard with the table unchanged and
        // enteringName cleared.
        form = openNameForm(99);
        form.nameField.setString("Zed");
        display().commandAction(form.cancelCommand, form);
        waitFor("the leaderboard", 5000, new Condition() {
            public boolean holds() {
                return current() == canvas;
            }
        });
        waitForState(11, 10000);
        assertEquals(80, canvas.scoreValues[0]);
        assertEquals(20, canvas.scoreValues[7]);
        assertFalse(canvas.enteringName);
        // Leaves the leaderboard with the right soft key so the next test finds the menu.
        press(SOFT_RIGHT);
        waitForState(3, 10000);
    }

    /** Opens the name form as the result screen does. */
    static HighScoreForm openNameForm(int score) throws Exception {
        canvas.enteringName = true;
        HighScoreForm form = new HighScoreForm(canvas.display, canvas, score);
        form.show();
        assertSame(form, waitForNameForm());
        return form;
    }
}
