/*
 * Plays whole games through the running canvas loop by pressing keys and polling GameCanvas
 * statics until the state changes. Each test first calls Phone.toLevel, so it starts at level one
 * whatever the previous test left. Waits poll with Phone.waitFor and fail after twenty seconds,
 * not after fixed sleeps. Tests write statics such as lives, score and levelIndex directly to
 * reach rare paths: game over, a new record and the ends of worlds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void newGameShowsStoryAndMapThenLevelOne() throws Exception {
        GameCanvas.score = 70;
        Phone.toLevel();
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.score);
        // The map file has two header bytes and then 12 by 10 cells; only the cells are compared.
        byte[] level = new byte[2 + 12 * 10];
        new DataInputStream(getClass().getResourceAsStream("/map0.MAP")).readFully(level);
        assertArrayEquals(java.util.Arrays.copyOfRange(level, 2, level.length), GameCanvas.mapCells);
    }

    @Test
    public void playLaunchesMovesPaddleBreaksBricksAndRunsTimer() {
        Phone.toLevel();
        Phone.step(Phone.FIRE, 200);
        int time = GameCanvas.timeLeft;
        int[] player = GameCanvas.player;
        int x = player[2];
        Phone.press(Phone.LEFT);
        assertTrue(player[2] < x);
        Phone.canvas.keyPressed(Phone.LEFT);
        // Positions are fixed-point with 10 fraction bits. player[2] is the paddle centre, so it
        // stops when half its width, player[4], meets the left bar.
        Phone.waitFor("the left wall", () -> player[2] == (GameCanvas.leftBarWidth << 10) + (player[4] >> 1));
        Phone.canvas.keyReleased(Phone.LEFT);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor("the right wall", () -> player[2] == (130 - GameCanvas.rightBarWidth << 10) - (player[4] >> 1));
        Phone.canvas.keyReleased(Phone.RIGHT);
        Phone.waitFor("a broken brick", () -> GameCanvas.score > 0);
        assertTrue(GameCanvas.timeLeft < time);
    }

    @Test
    public void caughtCapsuleAppliesItsUpgrade() throws Exception {
        Phone.toLevel();
        int[] player = GameCanvas.player;
        // Adds a capsule object 20 pixels above the paddle, falling at baseSpeed with upgrade 2 as
        // its last argument. Catching it raises lives from 3 to 4.
        Phone.call(GameCanvas.class, "addObject", 3, player[2], player[3] - (20 << 10), 3, 0, 204, 5 << 9, 0, GameCanvas.baseSpeed, 0, 2);
        Phone.waitFor("the extra life", () -> GameCanvas.lives == 4);
    }

    @Test
    public void lostBallTakesLifeThenGameOverOrNewRecord() {
        Phone.toLevel();
        Phone.press(Phone.FIRE);
        // With lives left, a lost ball leads through 206 to 199 with one life fewer and a new
        // ball. With none left the game ends in 210, and OK to the menu sets lives to
        // Integer.MIN_VALUE.
        Phone.loseBall(206);
        Phone.waitForState(199);
        assertEquals(2, GameCanvas.lives);
        assertTrue(Phone.ball() != null);
        GameCanvas.lives = 0;
        Phone.press(Phone.FIRE);
        Phone.loseBall(206);
        Phone.waitForState(210);
        Phone.step(Phone.OK, 10);
        assertEquals(Integer.MIN_VALUE, GameCanvas.lives);

        Phone.toLevel();
        GameCanvas.lives = 0;
        // A score one above the lowest record leads to state 211 instead of 210.
        GameCanvas.score = ((Integer) GameCanvas.recordScores.lastElement()).intValue() + 1;
        Phone.press(Phone.FIRE);
        Phone.loseBall(206);
        Phone.waitForState(211);
    }

    @Test
    public void levelCompleteAddsTimeBonusAndLeadsOn() {
        Phone.toLevel();
        Phone.press(Phone.FIRE);
        complete();
        // The bonus is ten points per whole second left; timeLeft counts frames.
        int score = GameCanvas.score + GameCanvas.timeLeft / GameCanvas.framesPerSecond * 10;
        assertTrue(score > GameCanvas.score);
        Phone.step(Phone.OK, 199);
        assertEquals(score, GameCanvas.score);
        assertEquals(1, GameCanvas.levelIndex);

        // Completing the tenth level shows the story and map pages, 203 and 205, again before
        // play. Completing the fiftieth goes through 220 and 222, and score is zeroed before the
        // last OK to the menu.
        GameCanvas.levelIndex = 9;
        Phone.press(Phone.FIRE);
        complete();
        Phone.step(Phone.OK, 203);
        Phone.step(Phone.OK, 205);
        Phone.step(Phone.OK, 199);
        assertEquals(10, GameCanvas.levelIndex);

        GameCanvas.levelIndex = 49;
        Phone.press(Phone.FIRE);
        complete();
        Phone.step(Phone.OK, 220);
        Phone.step(Phone.OK, 222);
        GameCanvas.score = 0;
        Phone.step(Phone.OK, 10);
    }

    /**
     * bricksLeft is forced to zero on every poll until the summary, state 202, has finished its
     * transition.
     */
    private static void complete() {
        Phone.waitFor("the summary", () -> {
            GameCanvas.bricksLeft = 0;
            return GameCanvas.state == 202 && GameCanvas.transitionSpeed == 0;
        });
    }

    @Test
    public void nameEntryInsertsTheScoreInOrder() {
        Phone.toLevel();
        Vector<Integer> scores = GameCanvas.recordScores;
        scores.removeAllElements();
        // The six records run from 60 down to 10. A score of 35 ranks fourth, so it goes in at
        // index 3, 10 drops out and six entries remain.
        for (int score = 60; score > 0; score -= 10) {
            scores.addElement(score);
        }
        GameCanvas.lives = 0;
        GameCanvas.score = 35;
        Phone.press(Phone.FIRE);
        Phone.loseBall(206);
        Phone.waitForState(211);
        Phone.step(Phone.OK, 399);
        StringBuffer name = GameCanvas.nameBuffer;
        // Holding DOWN turns the first letter to B and holding UP turns the second to 9. LEFT
        // twice from the second of seven letters wraps the cursor to 6.
        hold(Phone.DOWN, () -> name.charAt(0) == 'B');
        Phone.press(Phone.RIGHT);
        hold(Phone.UP, () -> name.charAt(1) == '9');
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(6, GameCanvas.offset);
        Phone.step(Phone.OK, 400);
        assertEquals("B9AAAAA", GameCanvas.recordNames.elementAt(3));
        assertEquals(6, scores.size());
        int[] expected = {60, 50, 40, 35, 30, 20};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], scores.elementAt(i).intValue());
        }
    }

    private static void hold(int key, Phone.Condition until) {
        Phone.canvas.keyPressed(key);
        Phone.waitFor("the letter", until);
        Phone.canvas.keyReleased(key);
    }

    @Test
    public void pauseReturnsToMenuAndResumeContinuesTheLevel() {
        Phone.toLevel();
        Phone.step(Phone.FIRE, 200);
        byte[] map = GameCanvas.mapCells;
        // OK in play opens the pause menu on item 0. FIRE there resumes with the same mapCells
        // array, and hideNotify also leads back to the menu.
        Phone.step(Phone.OK, 10);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.step(Phone.FIRE, 200);
        assertSame(map, GameCanvas.mapCells);
        Phone.canvas.hideNotify();
        Phone.waitForState(10);
        assertEquals(0, GameCanvas.levelIndex);
    }
}
