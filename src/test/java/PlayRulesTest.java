/*
 * Checks the rules of play one method at a time on a canvas started once and parked on the menu,
 * so tests can set fields and call methods directly without a running level getting in the way.
 * Tests put back the level, flags and entity list the next test relies on. The empty stopAfterTest
 * keeps the MIDlet running between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run on a loaded canvas that waits on the menu, where the game
 * thread leaves them alone.
 */
public class PlayRulesTest extends GameTestSupport {

    @BeforeClass
    public static void startOnce() throws Exception {
        startAtMenu();
    }

    @Override
    public void stopAfterTest() {
    }

    @Test
    public void rectOverlapTakesCornersAndCountsTouchingEdges() throws Exception {
        // rectOverlap is private, so it is called through reflection; its arguments give each
        // rectangle as left, top, right and bottom corners.
        Method overlap = FishCanvas.class.getDeclaredMethod("rectOverlap", int.class, int.class, int.class, int.class,
                int.class, int.class, int.class, int.class);
        overlap.setAccessible(true);
        // Rectangles that share only the corner point 10,10 count as overlapping, while a
        // one-pixel gap in x or in y does not.
        assertEquals(Boolean.TRUE, overlap.invoke(canvas, 0, 0, 10, 10, 10, 10, 20, 20));
        assertEquals(Boolean.TRUE, overlap.invoke(canvas, 0, 0, 10, 10, 2, 2, 4, 4));
        assertEquals(Boolean.FALSE, overlap.invoke(canvas, 0, 0, 10, 10, 11, 0, 20, 10));
        assertEquals(Boolean.FALSE, overlap.invoke(canvas, 0, 0, 10, 10, 0, -10, 10, -1));
    }

    @Test
    public void collisionBoxesDependOnKindLevelAndGuards() throws Exception {
        canvas.mode = 0;
        canvas.level = 0;
        canvas.score = 0;
        canvas.playerX = 80;
        canvas.playerY = 100;
        // Points match 10 × (kind + 1): kind 0 gives 10 here, and below kind 1 gives 20 and kind 4
        // gives 50.
        assertEquals("edible fish touch the hit box", 10, collide(0, 0, 0));
        assertEquals("one pixel off misses", 0, collide(0, 0, 1));
        assertEquals("a pickup scores nothing", 0, collide(6, 0, 0));
        assertEquals(1, canvas.buffState[0]);

        // At level 0, kind 1 is bigger than the fish and sets phase 1; kind 8, a missile, sets
        // phase 2.
        collide(1, 0, 0);
        assertEquals("a bigger fish eats", 1, canvas.phase);
        canvas.phase = 0;
        collide(8, 0, 0);
        assertEquals("a missile explodes", 2, canvas.phase);
        canvas.phase = 0;

        // While invincibleState[1] is set, neither hit lands. While transitioning, the fish cannot
        // be eaten but still eats.
        canvas.invincibleState[1] = 1;
        collide(1, 0, 0);
        collide(8, 0, 0);
        assertEquals(0, canvas.phase);
        canvas.invincibleState[1] = 0;
        canvas.transitioning = true;
        collide(1, 0, 0);
        assertEquals(0, canvas.phase);
        assertEquals("while growing the fish still eats", 10, collide(0, 0, 0));
        canvas.transitioning = false;

        canvas.level = 1;
        assertEquals("kind 1 becomes edible at level 1", 20, collide(1, 0, 0));
        // Motion 3 raises the scored kind by one, so kind 1 gives 30 instead of 20.
        assertEquals("motion 3 scores as the next kind", 30, collide(1, 3, 0));
        canvas.level = 4;
        int progress = canvas.levelProgress;
        assertEquals(50, collide(4, 0, 0));
        // At level 4, eating still scores but leaves levelProgress unchanged.
        assertEquals("no goal past the last level", progress, canvas.levelProgress);
        canvas.level = 0;
        assertFalse(canvas.levelDown);
    }

    @Test
    public void checkStageAdvancesOnTheGoalAndKeepsTheSurplus() throws Exception {
        canvas.level = 0;
        canvas.advancing = false;
        canvas.levelProgress = 149;
        // Level 0's goal is 150: 149 stays below it, and 170 advances with 170 - 150 = 20 kept as
        // progress.
        canvas.gameThread.checkStage(149);
        assertFalse(canvas.advancing);
        canvas.gameThread.checkStage(170);
        assertTrue(canvas.advancing);
        assertTrue(canvas.transitioning);
        assertEquals(20, canvas.levelProgress);

        canvas.advancing = false;
        canvas.level = 3;
        // At level 3, 1000 advances with no surplus, which matches a goal of 1000 for that level.
        canvas.gameThread.checkStage(1000);
        assertTrue(canvas.advancing);
        assertEquals(0, canvas.levelProgress);

        canvas.advancing = false;
        canvas.level = 4;
        canvas.levelProgress = 5000;
        canvas.gameThread.checkStage(5000);
        assertFalse("nothing past the last goal", canvas.advancing);
        canvas.level = 0;
        canvas.transitioning = false;
    }

    @Test
    public void tickBuffRunsItsDurationAndRestartsOnATrigger() throws Exception {
        // The state holds the trigger, the active flag and the ticks left. One call turns a
        // trigger into an active buff with 127 ticks left.
        int[] state = {1, 0, 0};
        canvas.tickBuff(state, 128);
        assertEquals(0, state[0]);
        assertEquals(1, state[1]);
        assertEquals(127, state[2]);
        // Counting the tick that triggered it, the buff stays active for 129 ticks.
        assertEquals("the trigger's tick and 128 more", 129, 1 + ticksUntilOver(state, 0));

        state[0] = 1;
        // A new trigger after tick 100 restarts the full run, so the buff ends 100 + 129 ticks in.
        assertEquals("a trigger while active restarts the duration", 100 + 129, ticksUntilOver(state, 100));
        canvas.tickBuff(state, 128);
        assertEquals(0, state[1]);
        assertEquals(0, state[2]);
    }

    /** Ticks the buff until it is over, triggering it again after the given tick when not 0. */
    static int ticksUntilOver(int[] state, int retrigger) {
        int ticks = 0;
        do {
            canvas.tickBuff(state, 128);
            ticks++;
            if (ticks == retrigger) {
                state[0] = 1;
            }
        } while (state[1] == 1);
        return ticks;
    }

    @Test
    public void spawnEntitiesReadsTheMapPatternByPattern() throws Exception {
        short[][] map = (short[][]) field("mapData");
        short[][] patterns = (short[][]) field("mapSpawnPatterns");
        Vector entities = entities();
        canvas.mode = 0;
        canvas.level = 0;
        // A scroll step of 2 lowers spawnY by 2 on each call, which the check inside the loop
        // asserts.
        canvas.scrollStep = 2;
        canvas.spawnIndex = 0;
        canvas.spawnOffset = 0;
        canvas.spawnCounter = 0;
        canvas.spawnY = canvas.screenHeight;

        int entry = 0;
        for (int pattern = 0; pattern < 2; pattern++) {
            // Each pattern's entry count comes from mapSpawnPatterns, and each map entry takes
            // three shorts: type, x, and a distance above spawnY.
            for (int i = 0; i < patterns[0][pattern]; i++, entry++) {
                int spawnY;
                do {
                    entities.removeAllElements();
                    spawnY = canvas.spawnY;
                    canvas.spawnEntities();
                    // When the last entry of a pattern comes out, spawnY restarts at screenHeight
                    // - 2 instead of dropping 2 from its old value.
                    boolean patternEnds = !entities.isEmpty() && i == patterns[0][pattern] - 1;
                    assertEquals(patternEnds ? canvas.screenHeight - 2 : spawnY - 2, canvas.spawnY);
                } while (entities.isEmpty());
                assertEquals(1, entities.size());
                Sprite sprite = (Sprite) entities.elementAt(0);
                assertEquals(map[0][entry * 3], sprite.type & 0xff);
                assertEquals(map[0][entry * 3 + 1], sprite.x);
                assertEquals(spawnY - map[0][entry * 3 + 2], sprite.y);
                // The distance is larger than spawnY, so the new sprite's y is negative and it
                // starts above the screen.
                assertTrue(map[0][entry * 3 + 2] > spawnY);
            }
            assertEquals(pattern + 1, canvas.spawnIndex);
            assertEquals(entry * 3, canvas.spawnOffset);
            assertEquals(0, canvas.spawnCounter);
            assertEquals(canvas.screenHeight - 2, canvas.spawnY);
        }

        int last = patterns[0].length - 1;
        canvas.spawnIndex = last;
        // Points at the last pattern with the counter on its final entry and spawnY far below
        // zero, so one call finishes the pattern and both index and offset wrap to 0.
        canvas.spawnOffset = map[0].length - 3 * patterns[0][last];
        canvas.spawnCounter = 3 * (patterns[0][last] - 1);
        canvas.spawnY = -100;
        canvas.spawnEntities();
        assertEquals("the map wraps", 0, canvas.spawnIndex);
        assertEquals(0, canvas.spawnOffset);

        entities.removeAllElements();
        Sprite eaten = new Sprite((byte) 0, (short) 10, (short) 50);
        eaten.active = false;
        // screenHeight + 15 is dropped while screenHeight + 14 is kept, and an inactive sprite is
        // dropped wherever it is.
        Sprite gone = new Sprite((byte) 0, (short) 10, (short) (canvas.screenHeight + 15));
        Sprite inside = new Sprite((byte) 0, (short) 10, (short) (canvas.screenHeight + 14));
        entities.addElement(eaten);
        entities.addElement(gone);
        entities.addElement(inside);
        canvas.spawnY = 0;
        canvas.spawnEntities();
        assertEquals(inside, entities.elementAt(0));
        entities.removeAllElements();
    }

    @Test
    public void resetSpawnsStartsAGroupOfFourAtItsOffset() throws Exception {
        short[][] patterns = (short[][]) field("mapSpawnPatterns");
        int[] groups = {7, 5, 4, 4, 4};
        for (int level = 0; level < 5; level++) {
            canvas.level = level;
            for (int roll = 0; roll < 20; roll++) {
                canvas.spawnCounter = 5;
                canvas.spawnY = 3;
                canvas.resetSpawns();
                // Each roll must land on the first pattern of a group of four, within the level's
                // group count.
                assertEquals(0, canvas.spawnIndex % 4);
                assertTrue(canvas.spawnIndex < 4 * groups[level]);
                int offset = 0;
                for (int i = 0; i < canvas.spawnIndex; i++) {
                    offset += 3 * patterns[level][i];
                }
                assertEquals(offset, canvas.spawnOffset);
                assertEquals(0, canvas.spawnCounter);
                assertEquals(canvas.screenHeight, canvas.spawnY);
                Thread.sleep(1);
            }
        }
        canvas.level = 0;
    }

    /** Places a sprite on the fish, offset right by the given pixels, runs the collision check once and returns the points scored. */
    static int collide(int kind, int motion, int offset) throws Exception {
        entities().removeAllElements();
        Sprite sprite = placeOnFish(kind, motion);
        // Chooses the fish's box the same way placeOnFish does for the kinds used here, so the
        // shift below starts from the box the sprite was placed on.
        int[] box = ((int[][]) field(kind >= canvas.level + 1 && kind < 5 || kind == 8 ? "attackBoxes" : "playerHitBoxes"))[canvas.level];
        // A non-zero offset adds the box's third value plus that many pixels to x; with 1, the
        // test expects a miss.
        sprite.x += offset == 0 ? 0 : box[2] + offset;
        int score = canvas.score;
        canvas.checkCollisions();
        entities().removeAllElements();
        return canvas.score - score;
    }
}
