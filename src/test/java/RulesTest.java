/*
 * After one start the loop thread is stopped. Each test then calls private GameCanvas methods by
 * reflection and runs one frame per updateObjects call. Before every test the map, object pool and
 * pickup cells are emptied, scores are cleared and random is seeded with 7, so results repeat.
 * Tests write brick codes straight into mapCells and read object fields by index. Fields 2 and 3
 * are fixed-point x and y with 10 fraction bits, and field 6 holds 202 for a ball or 204 for a
 * capsule.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a level, with the game loop stopped and the frames stepped by the test. */
public class RulesTest {
    /**
     * This is reread from mapCells before each test because startMap replaces or clears that
     * array.
     */
    static byte[] map;
    static int[] player;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.toLevel();
        Phone.stopLoop();
        player = GameCanvas.player;
    }

    @Before
    public void clear() {
        map = GameCanvas.mapCells;
        Arrays.fill(map, (byte) 0);
        // A slot whose field 0 is -1 counts as free.
        for (int[] object : GameCanvas.objects) {
            Arrays.fill(object, 0);
            object[0] = -1;
        }
        Arrays.fill(GameCanvas.pickupCells, -1);
        GameCanvas.score = GameCanvas.totalScore = GameCanvas.bricksLeft = 0;
        GameCanvas.ballCount = 0;
        GameCanvas.random = new Random(7);
    }

    static int cell(int row, int column) {
        return row * GameCanvas.mapCols + column;
    }

    /**
     * hp is the damage dealt: brick 4 needs two hits of 1 but breaks from one hit of 2.
     */
    static void hit(int cell, int hp) throws Exception {
        Phone.call(Phone.canvas, "hitTile", cell, hp, true, null);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.call(Phone.canvas, "updateObjects");
        }
    }

    static void upgrade(int id) throws Exception {
        Phone.call(Phone.canvas, "applyUpgrade", id);
    }

    static int count(int from, int to) {
        int n = 0;
        for (byte value : map) {
            n += value >= from && value <= to ? 1 : 0;
        }
        return n;
    }

    @Test
    public void multiHitBricksStepUntilBroken() throws Exception {
        int c = cell(2, 2);
        // Each pair gives a starting code and the hits it takes. A hit of 1 raises the code by one
        // until the last hit clears the cell, so 6 becomes 7, then 8, then 0. Only that last hit
        // lowers bricksLeft.
        int[][] kinds = {{4, 2}, {6, 3}, {9, 3}, {12, 3}};
        for (int[] kind : kinds) {
            map[c] = (byte) kind[0];
            GameCanvas.bricksLeft = 1;
            for (int i = 1; i < kind[1]; i++) {
                hit(c, 1);
                assertEquals(kind[0] + i, map[c]);
                assertEquals(1, GameCanvas.bricksLeft);
            }
            hit(c, 1);
            assertEquals(0, map[c]);
            assertEquals(0, GameCanvas.bricksLeft);
        }
        map[c] = 4;
        hit(c, 2);
        assertEquals(0, map[c]);
        map[c] = 2;
        hit(c, 1);
        assertEquals(0, map[c]);
    }

    @Test
    public void addScoreByKind() throws Exception {
        // Each pair gives a brick code and the points it adds to both score and totalScore; code 0
        // adds none.
        int[][] points = {{1, 1}, {3, 1}, {4, 2}, {5, 2}, {6, 3}, {14, 3}, {15, 5}, {17, 5}, {18, 5},
                {20, 10}, {22, 10}, {23, 10}, {30, 10}, {0, 0}};
        for (int[] kind : points) {
            int score = GameCanvas.score, total = GameCanvas.totalScore;
            Phone.call(GameCanvas.class, "addScore", kind[0]);
            assertEquals(score + kind[1], GameCanvas.score);
            assertEquals(total + kind[1], GameCanvas.totalScore);
        }
    }

    @Test
    public void bombsHitTheirNeighbours() throws Exception {
        // Bomb 15 breaks the diagonal neighbour and damages hard brick 6 to 7, but leaves the cell
        // three columns away. Bomb 16 also breaks the hard brick. Eight frames let each blast
        // finish.
        int bomb = cell(3, 5), near = cell(2, 4), hard = cell(4, 6), far = cell(3, 8);
        map[bomb] = 15;
        map[near] = 1;
        map[hard] = 6;
        map[far] = 1;
        hit(bomb, 1);
        frames(8);
        assertEquals(0, map[near]);
        assertEquals(7, map[hard]);
        assertEquals(1, map[far]);

        map[bomb] = 16;
        map[near] = 1;
        hit(bomb, 1);
        frames(8);
        assertEquals(0, map[near]);
        assertEquals(0, map[hard]);
        assertEquals(1, map[far]);
    }

    @Test
    public void chainBrickClearsTheBlinkingBricks() throws Exception {
        // Hitting 29 clears every code from 18 to 29 anywhere on the map, but not the plain brick.
        map[cell(1, 1)] = 29;
        map[cell(5, 5)] = 18;
        map[cell(9, 11)] = 19;
        map[cell(7, 0)] = 1;
        hit(cell(1, 1), 1);
        frames(20);
        assertEquals(0, count(18, 29));
        assertEquals(1, map[cell(7, 0)]);
    }

    @Test
    public void indestructibleBricksAndTeleporterStay() throws Exception {
        // Codes 18 and 22 survive hits of 2. After 60 frames one cell holds a code from 31 to 34,
        // and bricksLeft has grown from 1 to 2.
        map[cell(5, 5)] = 18;
        map[cell(2, 2)] = 22;
        GameCanvas.bricksLeft = 1;
        hit(cell(5, 5), 2);
        hit(cell(2, 2), 2);
        frames(60);
        assertTrue(map[cell(5, 5)] != 0);
        assertEquals(22, map[cell(2, 2)]);
        assertEquals(1, count(31, 34));
        assertEquals(2, GameCanvas.bricksLeft);
    }

    @Test
    public void turretsShootAlongTheirLines() throws Exception {
        // Turret 23 in column 0 fires along its row and 25 fires down its column; bricks off those
        // lines stay. The score is 10 per turret hit plus 1 per brick destroyed.
        map[cell(4, 0)] = 23;
        map[cell(4, 9)] = 1;
        map[cell(6, 0)] = 1;
        map[cell(2, 3)] = 25;
        map[cell(8, 3)] = 1;
        map[cell(2, 8)] = 1;
        hit(cell(4, 0), 1);
        hit(cell(2, 3), 1);
        frames(40);
        assertEquals(0, map[cell(4, 9)]);
        assertEquals(0, map[cell(8, 3)]);
        assertEquals(1, map[cell(6, 0)]);
        assertEquals(1, map[cell(2, 8)]);
        assertEquals(10 + 10 + 1 + 1, GameCanvas.score);
    }

    @Test
    public void upgradesKeepTheirBounds() throws Exception {
        // Paddle width is the two end sprites plus player[7] middle pieces. Upgrade 0 grows the
        // paddle to at most 3 and keeps its left edge on the wall. Upgrade 1 shrinks it to no less
        // than 1.
        int ends = GameCanvas.sprites[40].getWidth() + GameCanvas.sprites[41].getWidth();
        int middle = GameCanvas.sprites[42].getWidth();
        player[7] = 2;
        player[4] = (middle * 2 + ends) << 10;
        player[2] = (GameCanvas.leftBarWidth << 10) + (player[4] >> 1);
        upgrade(0);
        upgrade(0);
        assertEquals(3, player[7]);
        assertEquals((middle * 3 + ends) << 10, player[4]);
        assertEquals((GameCanvas.leftBarWidth << 10) + (player[4] >> 1), player[2]);
        upgrade(1);
        upgrade(1);
        upgrade(1);
        assertEquals(1, player[7]);
        assertEquals((middle + ends) << 10, player[4]);

        // Upgrade 2 adds a life but stops at 9. Upgrades 7 and 8 move player[11] by a quarter of
        // baseSpeed, within plus or minus one step.
        GameCanvas.lives = 8;
        upgrade(2);
        upgrade(2);
        assertEquals(9, GameCanvas.lives);

        int step = GameCanvas.baseSpeed >> 2;
        player[11] = 0;
        upgrade(7);
        upgrade(7);
        assertEquals(step, player[11]);
        upgrade(8);
        upgrade(8);
        upgrade(8);
        assertEquals(-step, player[11]);
    }

    @Test
    public void ballUpgradesPowerAndMultiply() throws Exception {
        // spawnBall(null) adds a ball, and upgrade 4 leaves three balls in play.
        Phone.call(GameCanvas.class, "spawnBall", (Object) null);
        upgrade(3);
        assertEquals(2, Phone.ball()[10]);
        assertEquals(56, Phone.ball()[11]);
        upgrade(4);
        assertEquals(3, GameCanvas.ballCount);
    }

    @Test
    public void aFullPoolDropsWhatHasNoSlot() throws Exception {
        Phone.call(GameCanvas.class, "spawnBall", (Object) null);
        for (int[] object : GameCanvas.objects) {
            object[0] = Math.max(object[0], 1);
        }
        // Every slot is taken but 68. The finishing explosion in 69 frees its own slot and its
        // follow-up object fills 68. That leaves upgrade 4 room for one ball only, so the count is
        // 2.
        int[] explosion = GameCanvas.objects[69];
        explosion[6] = 211;
        explosion[1] = explosion[7] = 19;
        explosion[3] = 60 << 10;
        explosion[11] = 1;
        GameCanvas.objects[68][0] = -1;
        frames(1);
        assertEquals(210, GameCanvas.objects[68][6]);
        assertEquals(-1, explosion[0]);
        upgrade(4);
        assertEquals(2, GameCanvas.ballCount);
    }

    @Test
    public void bonusCellsDropCapsulesByTheWorldsWeights() throws Exception {
        // nextInt always returns 1990, so the capsule chosen for levelIndex 5 is fixed at upgrade
        // 12. A cell not in pickupCells gives false and spawns nothing; a listed cell spawns the
        // capsule in slot 0 and its entry becomes -1.
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 1990;
            }
        };
        GameCanvas.levelIndex = 5;
        GameCanvas.pickupCells[0] = cell(3, 3);
        assertFalse((Boolean) Phone.call(GameCanvas.class, "removeFromPickup", cell(4, 4)));
        assertNull(Phone.ball());
        assertTrue((Boolean) Phone.call(GameCanvas.class, "removeFromPickup", cell(3, 3)));
        int[] capsule = GameCanvas.objects[0];
        assertEquals(204, capsule[6]);
        assertEquals(12, capsule[11]);
        assertEquals(-1, GameCanvas.pickupCells[0]);
    }

    /**
     * Field 7 is the ball's radius, 2 pixels here; fields 8 and 9 are its velocity. All are
     * fixed-point.
     */
    static int[] ball(int x, int y, int dx, int dy) {
        int[] ball = new int[13];
        ball[2] = x << 10;
        ball[3] = y << 10;
        ball[7] = 2 << 10;
        ball[8] = dx;
        ball[9] = dy;
        return ball;
    }

    static boolean bounce(int[] ball) throws Exception {
        return (Boolean) Phone.call(GameCanvas.class, "bounceOffWalls", ball);
    }

    @Test
    public void ballBouncesOffWallsAndCeiling() throws Exception {
        int top = GameCanvas.topBarHeight, left = GameCanvas.leftBarWidth, right = 130 - GameCanvas.rightBarWidth;
        int[] ball = ball(60, top + 3, 1024, -3 << 10);
        assertTrue(bounce(ball));
        assertTrue(ball[9] > 0 && ball[3] - ball[7] >= top << 10);
        ball = ball(left + 3, 80, -3 << 10, 1024);
        assertTrue(bounce(ball));
        assertTrue(ball[8] > 0 && ball[2] - ball[7] >= left << 10);
        ball = ball(right - 3, 80, 3 << 10, 1024);
        assertTrue(bounce(ball));
        assertTrue(ball[8] < 0 && ball[2] + ball[7] <= right << 10);
        // A ball clear of every edge just moves by its velocity, from 60,80 to 61,78, and
        // bounceOffWalls returns false.
        ball = ball(60, 80, 1024, -2048);
        assertFalse(bounce(ball));
        assertEquals(61 << 10, ball[2]);
        assertEquals(78 << 10, ball[3]);

        ball = ball(60, 127, 0, 3 << 10);
        // At the bottom, a set player[12] bounces the ball once and is then cleared. Without it
        // the ball passes.
        player[12] = 1;
        assertTrue(bounce(ball));
        assertTrue(ball[9] < 0);
        assertEquals(0, player[12]);
        ball = ball(60, 127, 0, 3 << 10);
        assertFalse(bounce(ball));
    }

    @Test
    public void paddleAngleFollowsWhereTheBallLands() throws Exception {
        // Landing near either end sends the ball that way at a slant flatter than 45 degrees, and
        // the centre sends it up steeper. half is half the paddle width in pixels.
        int x = player[2] >> 10, half = player[4] >> 11, y = player[3] >> 10;
        int[] landings = {x - half + 1, x + half - 1, x};
        int[][] directions = new int[3][];
        for (int i = 0; i < landings.length; i++) {
            player[3] = y << 10;
            int[] ball = ball(landings[i], y - 3, 0, 2048);
            assertTrue((Boolean) Phone.call(GameCanvas.class, "bounceOffPaddle", ball));
            assertTrue(ball[9] < 0);
            directions[i] = new int[] {ball[8], ball[9]};
        }
        assertTrue(directions[0][0] < 0 && -directions[0][0] > -directions[0][1]);
        assertTrue(directions[1][0] > 0 && directions[1][0] > -directions[1][1]);
        assertTrue(Math.abs(directions[2][0]) < -directions[2][1]);

        player[3] = y << 10;
        int[] rising = ball(x, y - 3, 0, -2048);
        assertFalse((Boolean) Phone.call(GameCanvas.class, "bounceOffPaddle", rising));
        int[] beside = ball(x + half + 4, y - 3, 0, 2048);
        assertFalse((Boolean) Phone.call(GameCanvas.class, "bounceOffPaddle", beside));
    }

    @Test
    public void startMapReadsTheNthLevelOfAFile() throws Exception {
        // A missing map9 gives false and leaves mapCells null. For map1, index 3 skips three
        // 122-byte levels and the fourth's 2-byte header, then loads 12 by 10 cells.
        assertFalse((Boolean) Phone.call(Phone.canvas, "startMap", "map9", 0));
        assertNull(GameCanvas.mapCells);
        assertTrue((Boolean) Phone.call(Phone.canvas, "startMap", "map1", 3));
        byte[] file = new byte[4 * 122];
        new DataInputStream(getClass().getResourceAsStream("/map1.MAP")).readFully(file);
        assertEquals(12, GameCanvas.mapCols);
        assertEquals(10, GameCanvas.mapRows);
        assertArrayEquals(Arrays.copyOfRange(file, 3 * 122 + 2, file.length), GameCanvas.mapCells);
    }
}
