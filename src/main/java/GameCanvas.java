/*
 * Runs a brick-breaking game on a MIDP Canvas: run() calls updateState each frame, which steps a
 * numeric state machine (menus, story, play, level summary, game over, scores, help) and then
 * repaints synchronously. Balls, bonuses, shots and effects share a 70-slot int[13] pool, objects,
 * dispatched by the type code in slot 6; the paddle is the separate array player, and positions
 * use fixed point with 10 fractional bits. The level is a byte grid of 10×5-pixel cells, rendered
 * once into mapImage and patched one cell at a time as hitTile changes it. Every change of screen
 * closes a black band, runs the setup for nextState, then reopens the band. Settings, the score
 * table and a saved game persist in three RMS records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every coordinate and size assumes a 130×130 logical screen: paint clips to it, the play field is
 * the area inside the top, left, right and bottom bars, and fixed-point values are pixels shifted
 * left by 10 (65 << 10 is the horizontal middle).
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Positions of the five map dots, one per group of ten levels, relative to the top-left of the
     * play area; states 205 and 222 add leftBarWidth and topBarHeight before drawing them.
     */
    public static final int DOT_X[] = {28, 71, 87, 25, 80};
    public static final int DOT_Y[] = {86, 84, 56, 34, 36};
    /**
     * Owning MIDlet, stored statically by the constructor; used to exit through destroyApp, to
     * make a platform request from a help page, and to reach the Display for vibration.
     */
    public static main midlet;

    /**
     * Sprite table indexed by the ids passed to drawSprite and filled by loadImage; slot 64 is
     * swapped between background images, and slot 0 first holds the start-up logo, then the image
     * loadImages puts there.
     */
    public static Image[] sprites = new Image[65];
    public static Image tileSheet;
    /**
     * Holds the pre-mirrored variant used when drawSprite is asked for a mirrored sprite;
     * drawSprite indexes it with spriteId - 49 and it has a single slot, so only sprite 49 can be
     * drawn mirrored.
     */
    public static Image frameSprites[] = new Image[1];

    /**
     * Raw code of the last pressed key, cleared on release; -4 acts as the select key (keyPressed
     * maps it to FIRE and state 200 treats it as leaving to the menu) and -1 as the back key in
     * the menu-like states.
     */
    public static int lastKeyCode;
    /**
     * Canvas game action of the held key, or 0. Handlers that must act once per press call
     * keyReleased(0) afterwards; handlers that leave it set, such as paddle movement and text
     * scrolling, repeat every frame while the key is held.
     */
    public static int gameAction;
    /**
     * Level grid, row-major with mapCols cells per row; 0 is empty and positive values are tile
     * kinds that hitTile interprets and drawCell turns into tile-sheet frames. It stays null until
     * startMap succeeds, and the main menu tests it to choose between resuming play and loading
     * the saved level.
     */
    public static byte mapCells[];
    /**
     * Grid size read from the two header bytes of the current map, so each lies in 1..255 after
     * startMap succeeds.
     */
    public static int mapCols, mapRows;
    /**
     * state is the current screen code and nextState the one the running transition switches to.
     * lives == Integer.MIN_VALUE means no game in progress: the menu then skips item 0 and
     * saveRecords stores no game. score is the running total, totalScore only what the current
     * level earned (initLevel zeroes it), and levelIndex counts 0..49 in five groups of ten,
     * starting at -1 so the first story screen and the later increment land on group 0 and level
     * 0.
     */
    public static int state, menuIndex = 1, nextState, score = 0, totalScore, lives = Integer.MIN_VALUE, timeLeft = 0, levelIndex = -1;
    /**
     * Settings persisted as record 1; soundOn gates the life-lost sound and vibrationOn its
     * vibration, musicOn the looping music.
     */
    public static boolean soundOn = true, musicOn = true, vibrationOn = true;
    /**
     * Object pool created by loadImages. Slot 0 is the life flag (-1 free, 0 virtual: updated but
     * not drawn as a sprite, above 0 drawn; for balls values above 1 also count down a highlight),
     * 1 sprite id, 2 and 3 fixed-point x and y, 4 anchor, 5 mirror flag, 6 type, 7..11
     * type-specific data, 12 a ball's bounce counter. Some types reuse slots differently, such as
     * the laser storing vertex coordinates in them.
     */
    public static int objects[][];
    /**
     * Both fonts take their character set from texts[texts.length - 3], so loadTexts must run
     * before they are built.
     */
    public static BitmapFont smallFont;
    public static BitmapFont largeFont;
    /**
     * Shared generator; every random choice in the game goes through nextRandom.
     */
    public static Random random;
    /**
     * The run loop continues only while this field refers to the running thread, so stopGame ends
     * it by setting null and startGame creates a thread only when none is set.
     */
    public static Thread gameThread;
    /**
     * Shared scratch registers. scratch..scratch6 are overwritten by many methods, including ones
     * called in the middle of another method's work, so a value only holds until the next such
     * call. offset, speed and cursor change meaning per state: logo slide position and velocity,
     * scroll positions and text bottoms, panel heights, the paddle's fall distance in state 206,
     * and the edited position and alphabet index in name entry.
     */
    public static int scratch, scratch2, scratch3, scratch4, scratch5, scratch6, offset, speed, cursor,
            transitionOffset, transitionSpeed;
    /**
     * Parallel high-score lists in descending score order; name entry inserts after all equal or
     * higher scores and drops the seventh entry whenever an insertion makes seven.
     */
    public static Vector recordNames, recordScores;
    /**
     * Seven-character name edited in state 399; the last entered name stays as the starting point
     * for the next entry.
     */
    public static StringBuffer nameBuffer;
    /**
     * Opened in loadRecords and closed at the end of saveRecords; records 1, 2 and 3 hold
     * settings, the score table and the saved game.
     */
    public static RecordStore recordStore;
    /**
     * Counts updates; paint uses frameCounter % 10 < 5 for blinking, and several handlers use
     * (frameCounter & 3) == 1 to act only every fourth frame.
     */
    public static int frameCounter;
    /**
     * Off-screen image of the whole grid, mapCols*10 by mapRows*5 pixels, created by the first
     * buildMapImage call and reused afterwards; mapGraphics draws into it.
     */
    public static Image mapImage;
    public static Graphics mapGraphics;
    /**
     * Bar sizes come from the frame sprites in loadImages (bottomBarHeight is set to 0 there) and
     * bound the play field. baseSpeed is (11 << 9) >> 1 = 2816, 2.75 pixels per frame, the
     * reference speed for balls, bonuses, the paddle and the speed upgrades.
     */
    public static int topBarHeight, leftBarWidth, rightBarWidth, bottomBarHeight, baseSpeed;
    /**
     * pickupCells lists up to 25 grid indices whose destruction drops a bonus, -1 for unused or
     * spent entries. player holds the paddle: 1 base sprite (40, with +1 the right cap and +2 the
     * middle segment), 2 centre x, 3 top y, 4 full width, 7 middle segments 1..3, 8 current move
     * speed, 10 laser state (0 none, 1 ready, above 1 cooldown), 11 speed bonus, 12 bottom wall
     * active, 13 keeps sliding; positions and widths are fixed point.
     */
    public static int pickupCells[], player[];
    /**
     * Height of the first logo image, measured in the constructor; the menu-like screens start
     * their content at this y.
     */
    public static int logoHeight;
    // bonus drop weights; the last column scales the number of bonus cells
    public static final int spawnWeights[][] = {
            {10, 10, 12, 12, 12, 12, 4, 2, 1, 14, 4, 3, 4, 5},
            {10, 10, 12, 12, 12, 12, 4, 2, 1, 14, 4, 3, 4, 5},
            {10, 10, 12, 12, 12, 12, 4, 2, 1, 14, 4, 3, 4, 5},
            {10, 10, 12, 12, 12, 12, 4, 2, 1, 14, 4, 3, 4, 5},
            {10, 10, 12, 12, 12, 12, 4, 2, 1, 14, 4, 3, 4, 5},
    };
    /**
     * Time limit in seconds for each of the 50 levels, indexed by levelIndex; initLevel multiplies
     * by framesPerSecond, so level 0 gets 180 * 24 = 4320 frames.
     */
    public static final int levelTimes[] = {
            180, 120, 100, 120, 160,
            120, 150, 120, 100, 100,
            200, 150, 120, 150, 200,
            150, 120, 130, 250, 150,
            180, 150, 200, 140, 200,
            100, 120, 180, 250, 100,
            120, 150, 80, 100, 100,
            120, 150, 100, 100, 180,
            250, 140, 100, 250, 100,
            120, 120, 200, 100, 100,};
    /**
     * Created in state 1 once loading is done; musicId and sfxId are the ids its load calls
     * returned for the looping music and the life-lost effect.
     */
    public SoundPlayer sound;
    public static int musicId, sfxId;
    /**
     * Image of the top bar alone, 130 by topBarHeight pixels; drawHud paints the bar, lives, score
     * and time into it, and drawFrame copies it to the screen in the play states instead of the
     * plain bar sprite.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * drawHud returns early while this is false; addScore, tickTimer, the extra-life bonus and
     * resetPlayer set it.
     */
    public static boolean needsRedraw = true;
    /**
     * Direction the paddle is moving, Canvas.LEFT or Canvas.RIGHT, or 0 when still; comparing it
     * with the new action lets a change of direction restart the acceleration.
     */
    public static int lastDirection;
    /**
     * Rest height of the paddle's top edge in fixed point; a ball hit pushes the paddle below it
     * and updatePlayer lifts it back.
     */
    public static int floorY;
    /**
     * Balls in play; spawnBall raises it, a ball falling out lowers it, and reaching 0 in state
     * 200 costs a life.
     */
    public static byte ballCount = 0;
    /**
     * Tiles that must still be destroyed: initLevel counts every positive cell except 18, 19 and
     * 22, hitTile lowers it and a teleported brick raises it. Zero ends the level in state 200.
     */
    public static int bricksLeft = 0;
    /**
     * Shared two-int result of both computeVelocity and cellCenter; each call overwrites it, so
     * callers copy the values out before the next call, as the teleporter code in hitTile does
     * with scratch..scratch4.
     */
    public static int angleVector[] = new int[2];
    /**
     * Update rate the logic is tuned to; timers count frames, so 24 frames of timeLeft make one
     * second.
     */
    public static int framesPerSecond = 24;
    /**
     * 1000 / 24 = 41 ms target per frame, used by sleepFrame.
     */
    public static int frameDelayMs = 1000 / framesPerSecond;
    /**
     * Integer 130 / 24 = 5: pixels per frame the transition band moves, and the shrink step of the
     * text panel in states 204 and 221. The band closes from 0 past 65 in 14 updates and reopens
     * in 13, about 1.1 seconds.
     */
    public static final int MENU_DELAY = 130 / framesPerSecond;
    /**
     * All 46 strings of the language file in file order, read by fixed index; the last four
     * include the font character set (length-3) and the name-entry alphabet (length-4), and
     * wrapTexts rewrites the long texts with '%' line breaks at start-up.
     */
    public static String[] texts;

    /**
     * Breaks repeating ball paths: called after more than 20 bounces without a paddle hit or
     * damaging tile hit, it moves a random amount d in [-baseSpeed/8, baseSpeed/8) from one
     * velocity axis to the other and clamps each axis to ±baseSpeed keeping its sign. With
     * baseSpeed 2816, d lies in -352..351; velocity (1000, -2000) with d = 300 added to x becomes
     * (1300, -2300).
     */
    private static void randomizeBounce(int obj[]) {
        // Coin flip (below 512 of 1024) picks which axis gains d and which loses it.
        int dx = nextRandom(1024);
        int d = (-(baseSpeed >> 3) + nextRandom(baseSpeed >> 2));
        if (dx < 512) {
            obj[8] += d;
            // Clamp by magnitude so the component keeps its sign; the same pattern repeats for
            // each component in both branches.
            if (obj[8] < 0) {
                obj[8] = -Math.min(-obj[8], baseSpeed);
            } else {
                obj[8] = Math.min(obj[8], baseSpeed);
            }
            obj[9] -= d;
            if (obj[9] < 0) {
                obj[9] = -Math.min(-obj[9], baseSpeed);
            } else {
                obj[9] = Math.min(obj[9], baseSpeed);
            }
        } else {
            obj[9] += d;
            if (obj[9] < 0) {
                obj[9] = -Math.min(-obj[9], baseSpeed);
            } else {
                obj[9] = Math.min(obj[9], baseSpeed);
            }
            obj[8] -= d;
            if (obj[8] < 0) {
                obj[8] = -Math.min(-obj[8], baseSpeed);
            } else {
                obj[8] = Math.min(obj[8], baseSpeed);
            }
        }
    }

    /**
     * Prepares what the logo screen needs: texts first (the fonts take their character set from
     * them), then the score table and saved game, then the two logo images. The remaining assets
     * are loaded later in state 1 while the logo is shown.
     */
    public GameCanvas(main midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        random = new Random();
        loadTexts(0);
        smallFont = new BitmapFont("/fonts2.png", texts[texts.length - 3], 27);
        largeFont = new BitmapFont("/fonts1.png", texts[texts.length - 3], 27, 1, 1, -1);
        recordNames = new Vector();
        recordScores = new Vector();
        // Default name offered in name entry; state 399 edits and draws as many characters as the
        // buffer holds.
        nameBuffer = new StringBuffer("AAAAAAA");
        // May restore lives, levelIndex and score from a saved game and set menuIndex to 0, so the
        // menu opens on the resume item.
        loadRecords();
        loadImage(sprites, 0, "logo");
        logoHeight = sprites[0].getHeight();
        loadImage(sprites, 1, "papla");
        // 127 pixels in fixed point, where the slide of sprite 1 must end.
        offset = 130048;
        // run the logo slide backwards to find its start position and speed
        do {
            // Runs state 1's step backwards from rest: state 1 does offset -= speed then speed +=
            // 1331, the exact inverse, so the sprite decelerates and stops exactly at 130048. The
            // loop ends after 14 steps with speed -18634 and offset -9707, so the slide starts
            // with the sprite's right edge 10 pixels left of the screen and lasts 14 frames.
            speed -= 1331;
            offset += speed;
        } while (offset > 0);
        // Always start on the logo screen, whatever loadRecords set.
        state = 1;
    }

    /**
     * In the ball-on-paddle and play states it fakes the -4 key, which state 200 turns into a
     * return to the main menu on the next update.
     */
    public static void markPaused() {
        if (state == 200 || state == 199) {
            lastKeyCode = -4;
        }
    }

    /**
     * Shuts the game down: releases sound, clears gameThread so run() exits after its current
     * frame, and writes settings, scores and the saved game; saveRecords closes the record store,
     * so this is the last use of it.
     */
    public final void stopGame() {
        sound.releaseAll();
        gameThread = null;
        saveRecords();
    }

    /**
     * Canvas callback when the canvas leaves the screen.
     */
    public final void hideNotify() {
        markPaused();
    }

    /**
     * Starts the update loop; while gameThread is set a further call does nothing.
     */
    public final void startGame() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Reads 46 strings in DataOutputStream.writeUTF format from the resource /LANG<langId>.JUTF.
     * Any failure stops reading and leaves the remaining entries null; the finally block closes
     * the stream and ignores errors, including a missing resource.
     */
    private void loadTexts(final int langId) {
        texts = new String[46];
        final String path = "/LANG" + langId + ".JUTF";
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
        } catch (final Exception e) {
        } finally {
            try {
                in.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Opens or creates the store. A fresh store gets three empty records so saveRecords can later
     * setRecord ids 1..3, and the table gets six 'EMPTY' entries scored 0. Otherwise record 1
     * gives the three settings, record 2 the score table and record 3, when present, a game to
     * resume. All errors are ignored.
     */
    private static void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("LostBraker", true);
            // getRecord returns null for an empty record, so a store whose settings were never
            // saved is treated like a new one.
            if (recordStore.getNumRecords() < 1 || recordStore.getRecord(1) == null) {
                if (recordStore.getNumRecords() < 1) {
                    recordStore.addRecord(null, 0, 0);
                    recordStore.addRecord(null, 0, 0);
                    recordStore.addRecord(null, 0, 0);
                }
                // Six default entries, the table size name entry keeps.
                scratch = 6;
                state = 0;
                for (int i = 0; i < scratch; i++) {
                    recordNames.addElement("EMPTY");
                    recordScores.addElement(new Integer(0));
                }
            } else {
                byte[] settings = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
                // Order must match saveRecords: music, sound, vibration.
                musicOn = in.readBoolean();
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                in.close();
                state = 1;
                byte record[];
                if ((record = recordStore.getRecord(2)) != null) {
                    in = new DataInputStream(new ByteArrayInputStream(record));
                    try {
                        // Reads name and score pairs until the data runs out; the end-of-file
                        // exception is the loop's only exit.
                        do {
                            recordNames.addElement(in.readUTF());
                            recordScores.addElement(new Integer(in.readInt()));
                        } while (true);
                    } catch (Exception e) {
                        in.close();
                    }
                }
                record = recordStore.getRecord(3);
                if (record != null) {
                    in = new DataInputStream(new ByteArrayInputStream(record));
                    // A saved game: the level to restart, the remaining lives and the score at the
                    // start of that level.
                    levelIndex = in.readInt();
                    lives = in.readInt();
                    score = in.readInt();
                    // Select the resume item; lives is no longer Integer.MIN_VALUE, so the menu
                    // offers it.
                    menuIndex = 0;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the three records read by loadRecords and closes the store. Record 3 is written only
     * while a game is in progress (lives != Integer.MIN_VALUE) and emptied otherwise, which makes
     * loadRecords skip it next time. Errors are ignored, so a failure part-way leaves the later
     * records as they were.
     */
    private static void saveRecords() {
        try {
            // Сохраняем настройки
            final ByteArrayOutputStream settingsBytes = new ByteArrayOutputStream();
            DataOutputStream settingsOut = new DataOutputStream(settingsBytes);
            settingsOut.writeBoolean(musicOn);
            settingsOut.writeBoolean(soundOn);
            settingsOut.writeBoolean(vibrationOn);
            settingsOut.close();
            byte settings[] = settingsBytes.toByteArray();
            recordStore.setRecord(1, settings, 0, settings.length);

            // Сохраняем рекорды
            if (recordNames.size() != 0) {
                // Each entry is a writeUTF name followed by a writeInt score, the format
                // loadRecords reads until end of data.
                ByteArrayOutputStream recordsBytes = new ByteArrayOutputStream();
                DataOutputStream recordsOut = new DataOutputStream(recordsBytes);
                for (int i = 0; i < recordNames.size(); i++) {
                    recordsOut.writeUTF((String) recordNames.elementAt(i));
                    recordsOut.writeInt(((Integer) recordScores.elementAt(i)).intValue());
                }
                recordsOut.close();
                final byte records[] = recordsBytes.toByteArray();
                recordStore.setRecord(2, records, 0, records.length);
            } else {
                // An empty table is stored as an empty record.
                recordStore.setRecord(2, null, 0, 0);
            }
            if (lives != Integer.MIN_VALUE) {
                ByteArrayOutputStream gameBytes = new ByteArrayOutputStream();
                DataOutputStream gameOut = new DataOutputStream(gameBytes);
                gameOut.writeInt(levelIndex);
                gameOut.writeInt(lives);
                // score - totalScore is the score at the start of the current level: resuming
                // replays that level, so its points are not kept. 1200 in total with 150 earned
                // this level saves 1050.
                gameOut.writeInt(score - totalScore);
                gameOut.close();
                byte game[] = gameBytes.toByteArray();
                recordStore.setRecord(3, game, 0, game.length);
            } else {
                recordStore.setRecord(3, null, 0, 0);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {

        }
    }

    /**
     * Maps the raw key to a game action; -4 is forced to FIRE, and a code getGameAction rejects
     * gives 0. The raw code is kept as well, because some states test -1 and -4 directly.
     */
    public final void keyPressed(final int i) {
        if (i == -4) {
            gameAction = Canvas.FIRE;
        } else {
            try {
                gameAction = getGameAction(i);
            } catch (IllegalArgumentException e) {
                gameAction = 0;
            }
        }
        lastKeyCode = i;
    }

    /**
     * Any release clears both the action and the raw key; the game calls keyReleased(0) itself to
     * consume a press.
     */
    public final void keyReleased(final int i) {
        gameAction = 0;
        lastKeyCode = 0;
    }

    /**
     * Update loop: waits 200 ms, then calls updateState and sleepFrame until gameThread no longer
     * names this thread. Exceptions from a frame are swallowed, so one failing update does not end
     * the loop.
     */
    public final void run() {
        final Thread thread = Thread.currentThread();
        try {
            Thread.sleep(200L);
        } catch (final Exception e) {
        }
        while (gameThread == thread) {
            long t0 = System.currentTimeMillis();
            try {
                updateState();
            } catch (final Exception e) {
            }
            sleepFrame(thread, t0);
        }
    }

    /**
     * One frame of logic followed by a synchronous repaint. While a transition runs, only the band
     * moves and input is dropped; at full cover the setup for nextState runs and state switches,
     * so loading happens behind a black screen. Otherwise the current state's handler runs.
     */
    private void updateState() {
        frameCounter++;
        // Positive speed is the closing phase, negative the opening phase.
        if (transitionSpeed != 0) {
            if (transitionSpeed > 0) {
                transitionOffset += transitionSpeed;
                // 65 is half the screen height, so the band now covers the whole screen.
                if (transitionOffset > 65) {
                    transitionOffset = 65;
                    switch (nextState) {
                        case 220:
                            // Ending screen: map background, a 65-pixel text panel and ten random
                            // falling explosions.
                            loadImage(sprites, 64, "mapa");
                            offset = 65;
                            nextState = 220;
                            for (int i = 0; i < objects.length; i++) {
                                removeObject(i);
                            }
                            // Each explosion is a type-211 object at a random pixel, using one of
                            // three five-frame strips (first sprite 15, 20 or 25) and a random
                            // velocity of up to ±2 pixels per frame on each axis.
                            for (int i = 0; i < 10; i++) {
                                int expl;
                                expl = 15 + nextRandom(3) * 5;
                                addObject(expl, nextRandom(130) << 10, nextRandom(130) << 10, 3, 0, 211, expl + 4, -2048 + nextRandom(4096), -2048 + nextRandom(4096), 0, nextRandom(5));
                            }
                            break;
                        // Name entry starts with the cursor on character 0 and alphabet index 0.
                        case 399:
                            offset = 0;
                            speed = 0;
                            break;
                        case 199:
                            // Show the loading screen (state 198) at once, before the slow map and
                            // image loading below.
                            state = 198;
                            repaint();
                            serviceRepaints();
                            sound.releaseAll();
                            // levelIndex / 10 selects the map file and background, levelIndex % 10
                            // the map inside the file: levelIndex 23 loads map 3 of map2 with
                            // background tlo3.
                            startMap("map" + (levelIndex / 10), levelIndex % 10);
                            loadImage(sprites, 64, "tlo" + (1 + levelIndex / 10));
                            // Order matters: initLevel needs the new mapCells, buildMapImage the
                            // new grid size, and resetPlayer must come after initLevel has cleared
                            // the pool so its ball survives.
                            initLevel();
                            buildMapImage();
                            resetPlayer();
                            break;
                        case 500:
                        case 601:
                        case 602:
                        case 603:
                            // Text pages start with the text top at logoHeight; speed is set to
                            // the bottom limit until paint stores the real bottom of the text
                            // there.
                            offset = logoHeight;
                            speed = 130 - sprites[48].getHeight();
                            break;
                        // Exit code: the MIDlet is destroyed while the screen is covered.
                        case 666:
                            midlet.destroyApp(false);
                            break;
                        // Story screen: map background, a text panel 65 pixels high and the text
                        // starting at y = 1.
                        case 203:
                            state = 198;
                            repaint();
                            serviceRepaints();
                            loadImage(sprites, 64, "mapa");
                            offset = 65;
                            speed = 1;
                            cursor = offset;
                            break;
                        // Put the help menu cursor back on the page being left: 602 gives item 1,
                        // 603 item 2, anything else item 0.
                        case 600:
                            switch (state) {
                                case 602:
                                    menuIndex = 1;
                                    break;
                                case 603:
                                    menuIndex = 2;
                                    break;
                                default:
                                    menuIndex = 0;
                            }
                            break;
                        // Back to the main menu: leaving a game screen restarts the music when
                        // enabled, and leaving settings or help puts the cursor back on their
                        // items.
                        case 10:
                            switch (state) {
                                case 200:
                                case 210:
                                case 211:
                                    if (musicOn) {
                                        sound.play(musicId, -1);
                                    }
                                    break;
                                case 300:
                                    menuIndex = 3;
                                    break;
                                case 600:
                                    menuIndex = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Settings open on the first item.
                        case 300:
                            menuIndex = 0;
                            break;
                        default:
                            break;
                    }
                    // The new state is in place while the screen is covered; reversing the speed
                    // opens the band.
                    state = nextState;
                    transitionSpeed = -transitionSpeed;
                }
            } else {
                transitionOffset += transitionSpeed;
                // Fully open: the transition ends.
                if (transitionOffset <= 0) {
                    state = nextState;
                    transitionSpeed = 0;
                }
            }
            // Input is cleared every transition frame, so a press from before or during it does
            // not act on the new screen.
            keyReleased(0);
        } else {
            switch (state) {
                case 1:
                    // Logo slide: offset rises until it reaches 130048 (see the constructor).
                    if (offset < 130048) {
                        offset -= speed;
                        speed += 1331;
                        break;
                    }
                    // Slide done: paint once at the final position, then load everything
                    // synchronously.
                    offset = 130048;
                    repaint();
                    serviceRepaints();
                    try {
                        long t0 = System.currentTimeMillis();
                        // The start-up logo is released before loadImages fills slot 0 with its
                        // replacement.
                        sprites[0] = null;
                        loadImages();
                        // Help and story texts are wrapped once, here, to twice the width of
                        // sprite 49 or to 125 pixels.
                        wrapTexts(texts, sprites[49].getWidth() << 1);
                        long elapsed = System.currentTimeMillis() - t0;
                        // keep the logo on screen for about a second
                        Thread.sleep(Math.max(1000L - elapsed, 10L));
                        // Only the first and third tunes keep their ids: one loops as music, the
                        // other is the life-lost effect.
                        sound = new SoundPlayer(3);
                        musicId = sound.load("s0", "audio/midi");
                        sound.load("s1", "audio/midi");
                        sfxId = sound.load("s2", "audio/midi");
                        if (musicOn) {
                            sound.play(musicId, -1);
                        }
                        // Fade to the main menu. If anything above throws, state stays 1 with the
                        // slide finished, so the whole loading step runs again next update.
                        nextState = 10;
                        transitionSpeed = MENU_DELAY;
                    } catch (Exception e) {
                    }
                    break;
                // Play: the -4 key leaves to the menu with the resume item selected; mapCells and
                // the objects are kept, so resuming continues the same situation.
                case 200:
                    if (lastKeyCode == -4) {
                        nextState = 10;
                        menuIndex = 0;
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                        break;
                    }

                    // Paddle first, then objects, so ball collisions use this frame's paddle
                    // position.
                    updatePlayer();
                    updateObjects();
                    tickTimer();

                    // Life lost: cursor becomes the paddle's fall distance for state 206, and five
                    // or six debris explosions burst upward from random points along the paddle.
                    if (ballCount <= 0) {
                        // player lost a life
                        cursor = 0;
                        state = 206;
                        int i = 5 + nextRandom(2);
                        for (int j = 0; j < i; j++) {
                            int expl = 15 + nextRandom(3) * 5;
                            // Random offset within the paddle width, also reused at a quarter as
                            // the sideways velocity.
                            scratch = -(player[4] >> 1) + nextRandom(player[4]);
                            addObject(expl, player[2] + scratch, player[3], 3, 0, 211, expl + 4, scratch >> 2, -2048 - nextRandom(4096), 0, nextRandom(3));
                        }
                        if (soundOn) {
                            sound.play(sfxId, 1);
                        }
                        if (vibrationOn) {
                            vibrate(500);
                        }
                        break;
                    }
                    // Level cleared: the bottom wall is switched off (its floor object removes
                    // itself), and the level only ends once no teleporter projectile (type 203) is
                    // in flight, since a landing one adds a brick and raises bricksLeft again.
                    if (bricksLeft <= 0) {
                        // no more bricks
                        player[12] = 0;
                        boolean teleporting = false;
                        for (int i = 0; i < objects.length; i++) {
                            if (objects[i][6] == 203) {
                                teleporting = true;
                                break;
                            }
                        }
                        if (!teleporting) {
                            for (int i = 0; i < objects.length; i++) {
                                if (objects[i][6] == 202) {
                                    // Each remaining ball bursts into five explosions carrying its
                                    // velocity and is removed.
                                    for (int j = 0; j < 5; j++) {
                                        int expl = 15 + nextRandom(3) * 5;
                                        addObject(expl, objects[i][2], objects[i][3], 3, 0, 211, expl + 4, -2048 + nextRandom(4096) + objects[i][8], -2048 + nextRandom(4096) + objects[i][9], 0, nextRandom(5));
                                    }
                                    removeObject(i);
                                }
                            }
                            // State 201 clears the leftover cells; cursor is its scan position and
                            // speed counts its waiting frames.
                            state = 201;
                            speed = 0;
                            cursor = 0;
                        }
                    }
                    break;
                // Ball resting on the paddle: the first ball in the pool follows the paddle's x,
                // and FIRE launches it.
                case 199:
                    for (int i = 0; i < objects.length; i++) {
                        if (objects[i][6] == 202) {
                            objects[i][2] = player[2];
                            if (gameAction == Canvas.FIRE) {
                                // Launch split: vertical r + baseSpeed/4 and horizontal the rest
                                // of 1.25 * baseSpeed, with r random in [0, baseSpeed). With 2816
                                // and r = 1000, obj[9] = 1704 and obj[8] = 1816. The vertical part
                                // is positive, i.e. downward, toward the paddle directly beneath.
                                objects[i][9] = nextRandom(baseSpeed) + baseSpeed / 4;
                                objects[i][8] = baseSpeed + baseSpeed / 4 - objects[i][9];
                                keyReleased(0);
                                state = 200;
                            }
                            break;
                        }
                    }
                    // Objects keep updating while waiting, so effects from the previous life
                    // finish.
                    updatePlayer();
                    updateObjects();
                    break;
                // Level-clear sweep: walks cursor through the grid and clears at most four
                // non-empty cells per frame, each with an explosion.
                case 201: {
                    // clear the remaining cells a few per frame
                    updateObjects();
                    int cleared = 0;
                    while (cursor < mapCells.length) {
                        if (mapCells[cursor] != 0) {
                            mapCells[cursor] = 0;
                            drawCell(cursor, true);
                            int cc[] = cellCenter(cursor);
                            addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                            // Break on the fourth cleared cell; cursor stays on it, and since the
                            // cell is now 0 the next frame moves past it.
                            if (++cleared > 3) {
                                break;
                            }
                        }
                        cursor++;
                    }
                    // Move on once the scan is done and either every object has finished or,
                    // counting only frames after the scan, more than 72 frames (3 seconds) have
                    // passed.
                    if (cursor >= mapCells.length && (allObjectsGone() || ++speed > framesPerSecond * 3)) {
                        nextState = 202;
                        transitionSpeed = MENU_DELAY;
                    }
                    break;
                }
                // Level summary; FIRE banks the time bonus, seconds left times 10: 2280 frames
                // left is 95 s, worth 950 points.
                case 202:
                    if (gameAction == Canvas.FIRE) {
                        score += timeLeft / framesPerSecond * 10;
                        // True when the next level opens a new group of ten (levelIndex 9 gives 0
                        // and 1). Such a level first shows the story screen (203), except after
                        // the last level, 49, which leads to the ending (220). On the story path
                        // levelIndex is only advanced later, in state 205.
                        if (levelIndex / 10 != (levelIndex + 1) / 10) {
                            if (levelIndex + 1 < 50) {
                                nextState = 203;
                            } else {
                                nextState = 220;
                            }
                        } else {
                            // Same group: straight on to the next level.
                            levelIndex++;
                            nextState = 199;
                        }
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                    }
                    break;
                // Story text: FIRE starts shrinking the panel; UP and DOWN scroll one line per
                // frame while held, within limits paint reports.
                case 203:
                    if (gameAction == Canvas.FIRE) {
                        state = 204;
                        keyReleased(0);
                        break;
                    }
                    switch (gameAction) {
                        case Canvas.UP:
                            // speed is the text's top y; it can only move down while the text has
                            // been scrolled above its start at y = 1.
                            if (speed < 1) {
                                speed += largeFont.lineHeight;
                            }
                            break;

                        case Canvas.DOWN:
                            // cursor holds the bottom of the drawn text from paint; scroll up only
                            // while text remains below the panel bottom, offset.
                            if (cursor > offset) {
                                speed -= largeFont.lineHeight;
                            }
                            break;

                        // Other actions are consumed so they do nothing later.
                        default:
                            keyReleased(0);
                            break;
                    }
                    break;
                // The panel shrinks 5 pixels per frame from 65; once offset is below 0 the map
                // screen (205) appears.
                case 204:
                    offset -= MENU_DELAY;
                    if (offset < 0) {
                        state = 205;
                    }
                    keyReleased(0);
                    break;
                // Map screen: FIRE advances levelIndex and loads that level.
                case 205:
                    if (gameAction == Canvas.FIRE) {
                        levelIndex++;
                        nextState = 199;
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                    }
                    break;
                // Losing a life: the paddle sinks half a pixel per frame, with occasional debris,
                // until it passes the bottom of the play field.
                case 206:
                    updateObjects();

                    cursor += 1 << 9;
                    // The fixed-point sum is shifted as a whole, because + binds tighter than >>.
                    if (((player[3] + cursor) >> 10) > (130 - bottomBarHeight)) {
                        lives--;
                        if (lives < 0) {
                            // Game over. The last table entry is the lowest score, so beating it
                            // leads to the screen that offers name entry (211), otherwise to plain
                            // game over (210).
                            if (score > ((Integer) recordScores.elementAt(recordScores.size() - 1)).intValue()) {
                                nextState = 211;
                            } else {
                                System.out.println("go to main");
                                nextState = 210;
                            }
                            transitionSpeed = MENU_DELAY;
                        } else {
                            // Lives remain: a new paddle and ball, waiting for launch.
                            resetPlayer();
                            state = 199;
                        }
                    } else {
                        int expl = 15 + nextRandom(3) * 5;
                        scratch = -(player[4] >> 1) + nextRandom(player[4]);
                        // Debris only every fourth frame.
                        if ((frameCounter & 3) == 1) {
                            addObject(expl, player[2] + scratch, player[3] + scratch, 3, 0, 211, expl + 4, scratch >> 2, -2048 - nextRandom(4096), 0, nextRandom(3));
                        }
                    }
                    break;
                // Game over without a record: FIRE ends the game (lives = Integer.MIN_VALUE, so no
                // saved game and no resume item) and returns to the menu on New Game.
                case 210:
                    if (gameAction == Canvas.FIRE) {
                        nextState = 10;
                        transitionSpeed = MENU_DELAY;
                        lives = Integer.MIN_VALUE;
                        menuIndex = 1;
                        keyReleased(0);
                    }
                    break;
                // The back key skips name entry and ends the game; FIRE goes to name entry, which
                // resets lives after storing the score.
                case 211:
                    if (lastKeyCode == -1) {
                        nextState = 10;
                        transitionSpeed = MENU_DELAY;
                        lives = Integer.MIN_VALUE;
                        menuIndex = 1;
                        keyReleased(0);
                    } else if (gameAction == Canvas.FIRE) {
                        nextState = 399;
                        transitionSpeed = MENU_DELAY;
                        menuIndex = 1;
                        keyReleased(0);
                    }
                    break;
                // Ending screen: FIRE moves to 221, which shrinks the text panel like state 204,
                // then to the fireworks of 222.
                case 220:
                    if (gameAction == Canvas.FIRE) {
                        state++;
                        keyReleased(0);
                    }
                    break;
                case 221:
                    offset -= MENU_DELAY;
                    if (offset < 0) {
                        state++;
                    }
                    keyReleased(0);
                    break;
                case 222:
                    updateObjects();
                    // Every eighth frame four explosions appear at random points, thrown upward at
                    // up to 4 pixels per frame.
                    if ((frameCounter & 7) == 1) {
                        for (int i = 0; i < 4; i++) {
                            int expl = 15 + nextRandom(3) * 5;
                            addObject(expl, nextRandom(130) << 10, nextRandom(130) << 10, 3, 0, 211, expl + 4, -2048 + nextRandom(4096), -4096 + nextRandom(4096), 0, nextRandom(5));
                        }
                    }
                    // Leaving the ending: name entry if the score beats the lowest table entry,
                    // otherwise straight to the menu with the game ended.
                    if (gameAction == Canvas.FIRE) {
                        if (score > ((Integer) recordScores.elementAt(recordScores.size() - 1)).intValue()) {
                            nextState = 399;
                        } else {
                            nextState = 10;
                            lives = Integer.MIN_VALUE;
                        }
                        transitionSpeed = MENU_DELAY;
                        menuIndex = 1;
                        keyReleased(0);
                    }
                    break;
                // Main menu: six items cycled with LEFT and RIGHT, FIRE activates; item 0 is
                // reachable only while a game is in progress.
                case 10:
                    if (gameAction == Canvas.FIRE) {
                        switch (menuIndex) {
                            case 0: // Продолжить
                                // A loaded level means the game was left from play, so it resumes
                                // in state 200; otherwise (a saved game from the store) the level
                                // at levelIndex is loaded through state 199.
                                if (mapCells != null) {
                                    nextState = 200;
                                } else {
                                    nextState = 199;
                                }

                                transitionSpeed = MENU_DELAY;
                                // Stops the menu music before entering play.
                                sound.releaseAll();
                                break;
                            case 1: // Новая игра
                                // -1 makes the story screen show group 0's text, since (1 + -1) /
                                // 10 = 0, and state 205 advance to level 0.
                                levelIndex = -1;
                                score = 0;
                                nextState = 203;
                                transitionSpeed = MENU_DELAY;
                                // Three lives; any value other than Integer.MIN_VALUE also marks a
                                // game as in progress.
                                lives = 3;
                                break;
                            case 2: // Рекорды
                                nextState = 400;
                                transitionSpeed = MENU_DELAY;
                                gameAction = 0;
                                break;
                            case 3: // Настройки
                                nextState = 300;
                                transitionSpeed = MENU_DELAY;
                                break;
                            case 4:
                                nextState = 666;
                                transitionSpeed = MENU_DELAY;
                                break;
                            case 5:
                                if (gameAction == Canvas.FIRE) {
                                    nextState = 600;
                                    transitionSpeed = MENU_DELAY;
                                    gameAction = 0;
                                }
                                break;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.RIGHT) {
                        // Wrap 5 to 0, then step past item 0 when there is no game to resume.
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                        if (menuIndex == 0 && lives == Integer.MIN_VALUE) {
                            menuIndex++;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.LEFT) {
                        // Moving left from 1 with no game first steps onto the hidden item 0 so
                        // the wrap below lands on 5: 1, 0, 5.
                        if (menuIndex == 1 && lives == Integer.MIN_VALUE) {
                            menuIndex--;
                        }
                        if (menuIndex == 0) {
                            menuIndex = 5;
                        } else {
                            menuIndex--;
                        }
                        keyReleased(0);
                    }
                    break;
                // Settings: three toggles cycled with UP and DOWN; -1 returns to the menu on the
                // settings item.
                case 300:
                    if (lastKeyCode == -1) {
                        nextState = 10;
                        menuIndex = 3;
                        transitionSpeed = MENU_DELAY;
                        break;
                    }
                    if (gameAction == Canvas.FIRE) {
                        switch (menuIndex) {
                            case 0: // Музыка вкл/откл
                                // Music takes effect at once; the other two are only read when an
                                // effect or vibration happens.
                                musicOn = !musicOn;
                                if (musicOn) {
                                    sound.play(musicId, -1);
                                } else {
                                    sound.releaseAll();
                                }
                                break;
                            case 1: // Звук вкл/откл
                                soundOn = !soundOn;
                                break;
                            case 2: // Вибро вкл/откл
                                vibrationOn = !vibrationOn;
                                break;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.UP) {
                        // UP wraps 0 to 2 and DOWN wraps 2 to 0.
                        if (menuIndex == 0) {
                            menuIndex = 2;
                        } else {
                            menuIndex--;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex == 2) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                        keyReleased(0);
                    }
                    break;

                // Name entry: offset is the edited position and speed the index into the alphabet
                // string texts[texts.length - 4].
                case 399:

                    switch (gameAction) {
                        case Canvas.FIRE: // Сохраняем запись
                            // scratch3 becomes the insertion index: the number of leading entries
                            // whose score is not lower than the new one. With scores 500, 300,
                            // 300, 100 and a new 300 the index is 3, so the new entry goes below
                            // the earlier 300s.
                            scratch3 = 0;
                            if (recordScores.size() == 0) {
                                recordNames.addElement(nameBuffer.toString());
                                recordScores.addElement(new Integer(score));
                            } else {
                                int i = 0;
                                do {
                                    if (i >= recordScores.size() || ((Integer) recordScores.elementAt(i)).intValue() < score) {
                                        break;
                                    }
                                    i++;
                                    scratch3++;
                                } while (true);
                                recordNames.insertElementAt(nameBuffer.toString(), scratch3);
                                recordScores.insertElementAt(new Integer(score), scratch3);
                                // Keep the table at six entries by dropping the lowest.
                                if (recordNames.size() == 7) {
                                    recordNames.removeElementAt(6);
                                    recordScores.removeElementAt(6);
                                }
                            }
                            // Score cleared and the game ended; the table is shown next and the
                            // music restarts.
                            score = 0;
                            nextState = 400;
                            transitionSpeed = MENU_DELAY;
                            lives = Integer.MIN_VALUE;
                            keyReleased(0);
                            if (musicOn) {
                                sound.play(musicId, -1);
                            }
                            break;

                        case Canvas.UP:
                            // Holding UP or DOWN changes the character every fourth frame, six
                            // times a second; the action is not consumed, so holding repeats.
                            if ((frameCounter & 3) == 1) {
                                if (--speed < 0) {
                                    // Wrap to the last alphabet character.
                                    speed = texts[texts.length - 4].length() - 1;
                                }
                                nameBuffer.setCharAt(offset, texts[texts.length - 4].charAt(speed));
                            }
                            break;

                        case Canvas.DOWN:
                            if ((frameCounter & 3) == 1) {
                                if (++speed >= texts[texts.length - 4].length()) {
                                    speed = 0;
                                }
                                nameBuffer.setCharAt(offset, texts[texts.length - 4].charAt(speed));
                            }
                            break;

                        case Canvas.LEFT:
                            // LEFT and RIGHT move the cursor with wrap-around and, when the
                            // character under it is found in the alphabet, point speed at it so UP
                            // and DOWN continue from that character.
                            if (--offset < 0) {
                                offset = nameBuffer.length() - 1;
                            }
                            scratch4 = nameBuffer.charAt(offset);
                            for (int i = 0; i < texts[texts.length - 4].length(); i++) {
                                if (texts[texts.length - 4].charAt(i) == scratch4) {
                                    speed = i;
                                    break;
                                }
                            }
                            keyReleased(0);
                            break;

                        case Canvas.RIGHT:
                            if (++offset >= nameBuffer.length()) {
                                offset = 0;
                            }
                            scratch3 = nameBuffer.charAt(offset);
                            for (int i = 0; i < texts[texts.length - 4].length(); i++) {
                                if (texts[texts.length - 4].charAt(i) == scratch3) {
                                    speed = i;
                                    break;
                                }
                            }
                            keyReleased(0);
                            break;

                        default:
                            break;
                    }
                    break;

                // Score table: back or FIRE returns to the menu.
                case 400:
                    if (lastKeyCode == -1) {
                        nextState = 10;
                        gameAction = 0;
                        transitionSpeed = MENU_DELAY;
                    }
                    if (gameAction == Canvas.FIRE) {
                        nextState = 10;
                        gameAction = 0;
                        transitionSpeed = MENU_DELAY;
                    }
                    break;

                // Scrollable text pages: 500 returns to the main menu and 601..603 to the help
                // menu.
                case 500:
                case 601:
                case 602:
                case 603:
                    if (lastKeyCode == -1) {
                        if (state == 500) {
                            nextState = 10;
                        } else {
                            nextState = 600;
                        }
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                    } else {
                        // On page 603 the -4 key opens texts[32] with platformRequest; a true
                        // result means the MIDlet must exit before the request can proceed, so the
                        // exit screen is started.
                        if (state == 603 && lastKeyCode == -4) {
                            try {

                                if (midlet.platformRequest(texts[32])) {
                                    nextState = 666;
                                    transitionSpeed = MENU_DELAY;
                                }
                            } catch (Exception exception) {
                            }
                            keyReleased(0);
                            break;
                        }
                        // UP and DOWN scroll one line per frame while held; offset is the text top
                        // and speed the text bottom that paint measured.
                        switch (gameAction) {
                            case Canvas.FIRE:
                                break;
                            case Canvas.UP:
                                // Text can move down only while its top is above the content
                                // area's top.
                                if (offset < logoHeight) {
                                    offset += largeFont.lineHeight;
                                }
                                break;
                            case Canvas.DOWN:
                                // And up only while its bottom is still below the bottom bar.
                                if (speed > 130 - sprites[48].getHeight()) {
                                    offset -= largeFont.lineHeight;
                                }
                                break;
                            default:
                                keyReleased(0);
                                break;
                        }
                    }
                    break;
                // Help menu: three items, FIRE opens page 601 + menuIndex.
                case 600:
                    if (lastKeyCode == -1) {
                        nextState = 10;
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                    } else if (gameAction == Canvas.FIRE) {
                        nextState = 600 + menuIndex + 1;
                        transitionSpeed = MENU_DELAY;
                        keyReleased(0);
                    } else if (gameAction == Canvas.UP) {
                        if (menuIndex == 0) {
                            menuIndex = 2;
                        } else {
                            menuIndex--;
                        }
                        keyReleased(0);
                    } else if (gameAction == Canvas.DOWN) {
                        if (menuIndex == 2) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                        keyReleased(0);
                    }
                    break;
                default:
                    break;
            }
        }
        // Synchronous repaint, so each update is drawn before the next one starts.
        repaint();
        serviceRepaints();
    }

    /**
     * Redraws the top bar with lives, score and a zero-padded three-digit time into backGraphics
     * (the graphics argument is not drawn on), and only while needsRedraw is set.
     */
    private static void drawHud(Graphics graphics) {
        if (!needsRedraw) {
            return;
        }

        Graphics g = backGraphics;
        drawSprite(g, 61, 0, 0, 20, 0);

        // Vertical centre of the bar, one pixel up; icons are centred on it and digits placed from
        // their top.
        int y = sprites[61].getHeight() / 2 - 1;
        int x = leftBarWidth;
        drawSprite(g, 3, x, y, Graphics.LEFT | Graphics.VCENTER, 0);
        x += sprites[3].getWidth();
        // Lives get a one-digit slot; applyUpgrade caps lives at 9.
        smallFont.drawNumber(g, lives, x, y - (smallFont.charHeight >> 1), Graphics.TOP | Graphics.LEFT);
        x += smallFont.charAdvance('1');
        drawSprite(g, 46, x, y, Graphics.LEFT | Graphics.VCENTER, 0);
        x += sprites[46].getWidth();
        smallFont.drawNumber(g, score, x, y - (smallFont.charHeight >> 1), Graphics.TOP | Graphics.LEFT);
        // The time starts three digit-widths left of the right bar, with its icon just before it.
        x = 130 - rightBarWidth - smallFont.charAdvance('1') * 3;
        drawSprite(g, 47, x - 1, y, Graphics.RIGHT | Graphics.VCENTER, 0);
        // Pad to three digits: 95 s draws 0 then 95, 7 s draws 00 then 7.
        if (timeLeft / framesPerSecond < 100) {
            smallFont.drawChar(g, '0', x, y - (smallFont.charHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            x += smallFont.charAdvance('0');
        }
        if (timeLeft / framesPerSecond < 10) {
            smallFont.drawChar(g, '0', x, y - (smallFont.charHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            x += smallFont.charAdvance('0');
        }
        smallFont.drawNumber(g, timeLeft / framesPerSecond, x, y - (smallFont.charHeight >> 1),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the screen border: during play the top bar comes from backBuffer, which carries the
     * HUD, elsewhere from the plain bar sprite; then the side bars and sprite 54 in the
     * bottom-right corner.
     */
    private static void drawFrame(Graphics g) {
        if (state == 199 || state == 200 || state == 201 || state == 206) {
            g.drawImage(backBuffer, 0, 0, 20);
        } else {
            drawSprite(g, 61, 0, 0, 20, 0);
        }
        drawSprite(g, 62, 0, topBarHeight, 20, 0);
        drawSprite(g, 63, 130 - rightBarWidth, topBarHeight, 20, 0);
        drawSprite(g, 54, 129, 129, 40, 0);
    }

    /**
     * Grid image first; below it, down to the bottom bar, the background is drawn straight from
     * sprite 64 through a clip, because mapImage only covers mapRows * 5 pixels.
     */
    private static void drawMap(Graphics g) {
        g.drawImage(mapImage, leftBarWidth, topBarHeight, 20);
        int x = leftBarWidth, y = topBarHeight + mapRows * 5,
                w = mapCols * 10,
                h = 130 - (topBarHeight + mapRows * 5 + bottomBarHeight);
        g.setClip(x, y, w, h);
        drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
        g.setClip(0, 0, 130, 130);
    }

    /**
     * Draws the current state into a fixed 130×130 area. Many states skip their text while a
     * transition runs, and the band is drawn over everything last.
     */
    public final void paint(final Graphics g) {
        g.setClip(0, 0, 130, 130);
        String text = null;
        switch (state) {
            // Logo: background colour, logo and the sliding sprite; only the colour while fading.
            case 1: // Логотип
                g.setColor(0x8A6010);
                g.fillRect(0, 0, 130, 130);
                if (transitionSpeed != 0) {
                    break;
                }
                drawSprite(g, 0, 65, 33, Graphics.VCENTER | Graphics.HCENTER,
                        0);
                // offset >> 10 is the slide's pixel position, used as the right edge of sprite 1.
                drawSprite(g, 1, offset >> 10, 125, Graphics.BOTTOM
                                | Graphics.RIGHT, 0
                );
                // Once the slide has finished and loading starts, the same text as the state-198
                // screen appears.
                if (offset >= 130048) {
                    largeFont.drawString(g, texts[30], 2, 128,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            // Main menu: the item label sits in the bottom bar between blinking left and right
            // arrows.
            case 10: // Главное меню
                drawSprite(g, 0, 0, 0, 20, 0);
                drawSprite(g, 48, 0, 130, Graphics.BOTTOM | Graphics.LEFT,
                        0
                );
                switch (menuIndex) {
                    case 0: // Продолжить
                        // Item 0 reads texts[15] when a level is loaded and texts[0] otherwise.
                        if (mapCells != null) {
                            text = texts[15];
                        } else {
                            text = texts[0];
                        }
                        break;

                    case 1: // Новая игра
                        text = texts[1];
                        break;

                    case 2: // Рекорды
                        text = texts[2];
                        break;

                    case 3: // Настройки
                        text = texts[3];
                        break;

                    case 4:
                        text = texts[4];
                        break;

                    case 5:
                        text = texts[5];
                        break;
                }
                smallFont.drawString(g, text, 65, 130
                                - sprites[48].getHeight() / 2
                                - smallFont.charHeight / 2,
                        Graphics.HCENTER | Graphics.TOP
                );
                // Arrows are visible on 5 of every 10 frames.
                if (frameCounter % 10 < 5) {
                    drawSprite(g, 50, sprites[55].getWidth() + 2, 130
                                    - sprites[48].getHeight() / 2,
                            Graphics.LEFT | Graphics.VCENTER, 0
                    );
                    drawSprite(g, 51, 130 - sprites[54].getWidth() - 1, 130
                                    - sprites[48].getHeight() / 2,
                            Graphics.RIGHT | Graphics.VCENTER, 0
                    );
                }
                drawSprite(g, 54, 129, 130 - sprites[48].getHeight() / 2,
                        Graphics.RIGHT | Graphics.VCENTER, 0
                );
                break;

            // Loading screen shown while state 199's setup runs; the band is not drawn over it.
            case 198:
                g.setColor(0);
                g.fillRect(0, 0, 130, 130);
                largeFont.drawString(g, texts[30], 2, 128,
                        Graphics.BOTTOM | Graphics.LEFT);
                break;
            // Ball on paddle: the play field plus, for the first half of every second, a caption
            // box naming the level group and number.
            case 199:
                drawMap(g);
                drawPlayer(g);
                drawObjects(g);
                drawFrame(g);
                drawHud(g);
                // blinking level caption
                if (frameCounter % framesPerSecond + (framesPerSecond >> 1) < framesPerSecond) {
                    // Black box 65 pixels wide centred in the play field, outlined in the frame
                    // colour.
                    g.setColor(0);
                    g.fillRect(
                            leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1) - 32,
                            65 - largeFont.charHeight / 2, 32 * 2 + 1,
                            largeFont.lineHeight + largeFont.charHeight * 2);
                    g.setColor(0x8F5F02);
                    g.drawRect(
                            leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1) - 32,
                            65 - largeFont.charHeight / 2, 32 * 2 + 1,
                            largeFont.lineHeight + largeFont.charHeight * 2);
                    // Group title texts[16 + levelIndex / 10] on top, then texts[22] followed by
                    // the level number 1..10 within the group.
                    largeFont.drawString(g, texts[16 + levelIndex / 10],
                            leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1), 65, 17);
                    // Digits reserved when centring the second line: one below levelIndex 10, two
                    // from then on.
                    if (levelIndex < 10) {
                        scratch = 1;
                    } else {
                        scratch = 2;
                    }
                    scratch2 = leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1)
                            - (largeFont.stringWidth(texts[22]) + largeFont.charAdvance('1') * scratch) / 2;
                    largeFont.drawString(g, texts[22], scratch2, 65
                                    + largeFont.lineHeight,
                            Graphics.TOP | Graphics.LEFT
                    );
                    largeFont.drawNumber(g, 1 + levelIndex % 10, scratch2
                                    + largeFont.stringWidth(texts[22])
                                    + largeFont.charAdvance(' '), 65
                                    + largeFont.lineHeight,
                            Graphics.TOP | Graphics.LEFT
                    );
                }
                break;

            case 200:
            case 201:
                drawMap(g);
                drawPlayer(g);
                drawObjects(g);
                drawFrame(g);
                drawHud(g);
                break;

            // Level summary: the time bonus as seconds X10=bonus, this level's points (totalScore)
            // and their sum. 95 seconds left and 430 points show 95X10=950 and 1380.
            case 202:
                drawFrame(g);
                drawSprite(g, 49, leftBarWidth, topBarHeight, Graphics.TOP
                        | Graphics.LEFT, 0);
                drawSprite(g, 49, 130 - rightBarWidth - 1, topBarHeight,
                        Graphics.TOP | Graphics.RIGHT, 1);
                smallFont.drawString(g, texts[14], 65, topBarHeight / 2
                                - smallFont.charHeight / 2,
                        Graphics.TOP | Graphics.HCENTER
                );
                // scratch2 is the running y, starting one line below the top bar.
                scratch2 = topBarHeight + largeFont.lineHeight;
                if (transitionSpeed != 0) {
                    break;
                }
                scratch = leftBarWidth + largeFont.charAdvance('1');
                scratch3 = largeFont.lineHeight;
                largeFont.drawString(g, texts[23], scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                scratch2 += scratch3;
                largeFont.drawString(g, (timeLeft / framesPerSecond) + "X" + 10 + "="
                                + (timeLeft / framesPerSecond * 10), scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                scratch2 += scratch3;
                largeFont.drawString(g, texts[24], scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                scratch2 += scratch3;
                largeFont.drawNumber(g, totalScore, scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                scratch2 += scratch3;
                largeFont.drawString(g, texts[25], scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                scratch2 += scratch3;
                largeFont.drawNumber(g, totalScore + (timeLeft / framesPerSecond) * 10, scratch, scratch2,
                        Graphics.TOP | Graphics.LEFT
                );
                break;

            // Story screen: a black panel of height offset over the map, text clipped to the panel
            // and drawn from y = speed, with arrows when more text lies above or below.
            case 203:
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                g.setColor(0);
                g.fillRect(0, 0, 130, offset);
                g.setColor(0x8F5F02);
                g.drawRect(0, 0, 129, offset);
                if (transitionSpeed != 0) {
                    break;
                }
                g.setClip(0, 0, 130, offset);
                // Story text for the group about to start, texts[35..39]; the returned bottom y is
                // kept in cursor as the DOWN scroll limit.
                cursor = drawWrappedText(
                        g,
                        texts[texts.length - 11 + (1 + levelIndex) / 10],
                        65, speed, 0, offset, largeFont
                );
                g.setClip(0, 0, 130, 130);
                if (speed < 1) {
                    drawSprite(g, 52, 128, offset + 2, Graphics.RIGHT
                                    | Graphics.TOP, 0
                    );
                }
                if (cursor > offset) {
                    drawSprite(g, 53, 128, offset + 2
                                    + sprites[52].getHeight(),
                            Graphics.RIGHT | Graphics.TOP, 0
                    );
                }
                break;

            // The panel shrinking away as offset falls.
            case 204:
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                g.setColor(0);
                g.fillRect(0, 0, 130, offset);
                g.setColor(0x8F5F02);
                g.drawRect(0, 0, 129, offset - 1);
                break;

            // Map screen: each dot is a level group. Finished groups are dark red, later ones
            // bright red, and the group about to start blinks with a green ring.
            case 205: {
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                if (transitionSpeed != 0) {
                    break;
                }
                // Index of the group the next level belongs to: after levelIndex 9 it is 1, so dot
                // 0 is finished and dot 1 blinks.
                int reached = (1 + levelIndex) / 10;
                for (int i = 0; i < DOT_X.length; i++) {
                    if (i < reached) {
                        g.setColor(0x811D0C);
                        g.fillArc(leftBarWidth + DOT_X[i] - 2, topBarHeight
                                        + DOT_Y[i] - 2, 4, 4, 0, 360
                        );
                    } else if (i > reached) {
                        g.setColor(0xF30505);
                        g.fillArc(leftBarWidth + DOT_X[i] - 2, topBarHeight
                                        + DOT_Y[i] - 2, 4, 4, 0, 360
                        );
                    } else if (frameCounter % 10 < 5) {
                        g.setColor(0xF30505);
                        g.fillArc(leftBarWidth + DOT_X[i] - 2, topBarHeight
                                        + DOT_Y[i] - 2, 4, 4, 0, 360
                        );
                        g.setColor(0x00ff00);
                        g.drawArc(leftBarWidth + DOT_X[i] - 5, topBarHeight
                                        + DOT_Y[i] - 5, 9, 9, 0, 360
                        );
                    }
                }
                break;
            }

            // Dying paddle: drawn like drawPlayer but lowered by cursor, with its two caps
            // drifting apart by as many pixels as it has sunk.
            case 206:
                drawMap(g);
                scratch4 = player[2] >> 10;
                // player[3] + cursor is shifted as a whole, as in the update.
                scratch5 = player[3] + cursor >> 10;
                scratch = sprites[player[1] + 2].getWidth();
                scratch3 = scratch * player[7] >> 1;
                scratch2 = scratch4 - scratch3;
                for (int i = 0; i < player[7]; i++) {
                    drawSprite(g, player[1] + 2, scratch2 + scratch * i, scratch5, 20, 0);
                }
                drawSprite(g, player[1], scratch2 - (cursor >> 10), scratch5, 24, 0);
                drawSprite(g, player[1] + 1, scratch2 + scratch * player[7] + (cursor >> 10), scratch5, 20, 0);
                if (player[10] > 0) {
                    scratch5--;
                    drawSprite(g, 43, scratch2 - 1 - (cursor >> 10), scratch5, 40, 0);
                    drawSprite(g, 44, scratch2 + scratch * player[7] + 1 + (cursor >> 10), scratch5, 36, 0);
                }
                drawObjects(g);
                drawFrame(g);
                if (transitionSpeed != 0) {
                    break;
                }
                drawHud(g);
                break;

            // Game over and its record variant: title, score, and for 211 the offer text and the
            // OK icon.
            case 210:
            case 211:
                drawFrame(g);
                drawSprite(g, 49, leftBarWidth, topBarHeight, Graphics.TOP
                        | Graphics.LEFT, 0);
                drawSprite(g, 49, 130 - rightBarWidth - 1, topBarHeight,
                        Graphics.TOP | Graphics.RIGHT, 1);

                scratch = topBarHeight / 2 - smallFont.charHeight / 2;
                scratch2 = leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1);
                scratch3 = smallFont.lineHeight;
                if (transitionSpeed != 0) {
                    break;
                }
                smallFont.drawString(g, texts[26], scratch2, scratch, 17);
                scratch += smallFont.lineHeight + scratch3;
                largeFont.drawString(g, texts[27], scratch2, scratch, 17);
                scratch += largeFont.lineHeight;
                largeFont.drawNumber(g, score, scratch2, scratch, 17);
                scratch += largeFont.lineHeight;
                largeFont.drawString(g, texts[28], scratch2, scratch, 17);

                if (state == 211) {
                    scratch += largeFont.lineHeight + scratch3;
                    drawWrappedText(g, texts[texts.length - 12], scratch2,
                            scratch, 0, 130, largeFont
                    );
                    drawSprite(g, 54, 129, 128, 40, 0);
                }
                drawSprite(g, 55, 1, 130 - sprites[48].getHeight() / 2, 6, 0);
                break;

            // Ending text in the top panel.
            case 220:
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                g.setColor(0);
                g.fillRect(0, 0, 130, offset);
                g.setColor(0x8F5F02);
                g.drawRect(0, 0, 129, offset - 1);
                if (transitionSpeed != 0) {
                    break;
                }
                drawWrappedText(g, texts[texts.length - 13], 65,
                        largeFont.lineHeight >> 1, 0, offset, largeFont
                );
                break;

            // Panel shrinking, as in state 204.
            case 221:
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                g.setColor(0);
                g.fillRect(0, 0, 130, offset);
                g.setColor(0x8F5F02);
                g.drawRect(0, 0, 129, offset - 1);
                break;

            // Fireworks over the map with every dot blinking.
            case 222:
                drawFrame(g);
                drawSprite(g, 64, leftBarWidth, topBarHeight, 20, 0);
                if (transitionSpeed != 0) {
                    break;
                }
                drawObjects(g);
                if (frameCounter % 10 < 5) {
                    for (int i = 0; i < DOT_X.length; i++) {
                        g.setColor(0xF30505);
                        g.fillArc(leftBarWidth + DOT_X[i] - 2, topBarHeight
                                        + DOT_Y[i] - 2, 4, 4, 0, 360
                        );
                        g.setColor(0x00ff00);
                        g.drawArc(leftBarWidth + DOT_X[i] - 5, topBarHeight
                                        + DOT_Y[i] - 5, 9, 9, 0, 360
                        );
                    }
                }
                break;

            // Settings: each line is a label (texts[9..11]) plus texts[12] or texts[13] for its
            // value, with blinking arrows around the selected line.
            case 300:
                drawSprite(g, 0, 0, 0, 20, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.RIGHT, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.LEFT, 1);
                drawSprite(g, 48, 0, 130, Graphics.BOTTOM | Graphics.LEFT, 0);
                smallFont
                        .drawString(g, texts[3], 65,
                                130 - sprites[48].getHeight() / 2
                                        - smallFont.charHeight / 2,
                                Graphics.HCENTER | Graphics.TOP
                        );
                drawSprite(g, 55, 1, 130 - sprites[48].getHeight() / 2,
                        Graphics.LEFT | Graphics.VCENTER, 0);

                drawSprite(g, 54, 129, 130 - sprites[48].getHeight() / 2,
                        Graphics.RIGHT | Graphics.VCENTER, 0);

                if (transitionSpeed != 0) {
                    break;
                }
                scratch2 = 65 - sprites[49].getWidth() + 1;
                scratch = logoHeight + smallFont.lineHeight / 2;

                text = texts[9];
                if (musicOn) {

                    text = text + texts[12];
                } else {
                    text = text + texts[13];
                }
                smallFont.drawString(g, text, scratch2, scratch,
                        20);

                scratch += smallFont.lineHeight;
                text = texts[10];
                if (soundOn) {

                    text = text + texts[12];
                } else {
                    text = text + texts[13];
                }
                smallFont.drawString(g, text, scratch2, scratch,
                        20);

                scratch += smallFont.lineHeight;
                text = texts[11];
                if (vibrationOn) {
                    text = text + texts[12];
                } else {
                    text = text + texts[13];
                }
                smallFont.drawString(g, text, scratch2, scratch,
                        20);

                if (frameCounter % 10 < 5) {

                    scratch = logoHeight + smallFont.lineHeight / 2
                            + smallFont.lineHeight * menuIndex
                            + smallFont.charHeight / 2;
                    // The arrows sit a character's width outside sprite 49's span around the
                    // centre, but no closer to the screen edge than one arrow width.
                    scratch2 = Math.min(65
                            + sprites[49].getWidth()
                            + smallFont.charAdvance('A'), 130
                            - sprites[50].getWidth() - 1
                    );
                    scratch3 = Math.max(65
                            - sprites[49].getWidth()
                            - smallFont.charAdvance('A'), sprites[50].getWidth()
                            + 1
                    );
                    drawSprite(g, 50, scratch2, scratch,
                            Graphics.LEFT | Graphics.VCENTER, 0
                    );
                    drawSprite(g, 51, scratch3, scratch,
                            Graphics.RIGHT | Graphics.VCENTER, 0
                    );
                }
                break;

            // Name entry: the characters in fixed 'W'-width cells centred in the play field, with
            // arrows above and below the character at offset.
            case 399: {

                drawFrame(g);
                drawSprite(g, 49, leftBarWidth, topBarHeight, Graphics.TOP
                        | Graphics.LEFT, 0);
                drawSprite(g, 49, 130 - rightBarWidth - 1, topBarHeight,
                        Graphics.TOP | Graphics.RIGHT, 1);
                if (transitionSpeed != 0) {
                    break;
                }
                scratch4 = Math.max(1, topBarHeight / 2 - smallFont.lineHeight
                        / 2);
                smallFont.drawString(
                        g,
                        texts[29],
                        leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1),
                        scratch4, 17
                );
                scratch4 = 65;
                // Left edge chosen so seven of the widest characters would be centred.
                scratch6 = leftBarWidth + (130 - leftBarWidth - rightBarWidth >> 1)
                        - smallFont.stringWidth("WWWWWWW") / 2;
                int length = nameBuffer.length();
                int charWidth = smallFont.charAdvance('W');
                // Рисуем имя
                for (int i = 0; i < length; i++) {
                    smallFont.drawChar(g, nameBuffer.charAt(i), scratch6
                                    + charWidth * i, scratch4,
                            Graphics.TOP | Graphics.LEFT);
                }

                drawSprite(g, 52, scratch6 + smallFont.charAdvance('W')
                        * offset
                        + smallFont.charAdvance(nameBuffer.charAt(offset)) / 2,
                        scratch4 - smallFont.lineHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER, 0
                );
                drawSprite(g, 53, scratch6 + smallFont.charAdvance('W')
                        * offset
                        + smallFont.charAdvance(nameBuffer.charAt(offset)) / 2,
                        scratch4 + smallFont.lineHeight + smallFont.lineHeight
                                / 2, Graphics.HCENTER | Graphics.VCENTER, 0
                );

                break;
            }

            // Score table: rank and name left, score right, one large-font line each, starting
            // below the logo.
            case 400: {
                drawSprite(g, 0, 0, 0, 20, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.RIGHT, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.LEFT, 1);
                drawSprite(g, 48, 0, 130, Graphics.BOTTOM | Graphics.LEFT, 0);
                smallFont
                        .drawString(g, texts[2], 65,
                                130 - sprites[48].getHeight() / 2
                                        - smallFont.charHeight / 2,
                                Graphics.HCENTER | Graphics.TOP
                        );
                drawSprite(g, 55, 1, 130 - sprites[48].getHeight() / 2,
                        Graphics.LEFT | Graphics.VCENTER, 0);
                drawSprite(g, 54, 129, 130 - sprites[48].getHeight() / 2,
                        Graphics.RIGHT | Graphics.VCENTER, 0);
                if (transitionSpeed != 0) {
                    break;
                }
                scratch = 65 - sprites[49].getWidth() + 5;
                scratch2 = 65 + sprites[49].getWidth() - 5;
                int lineHeight = largeFont.lineHeight;
                for (int i = 0; i < recordNames.size(); i++) {
                    largeFont.drawString(g, (i + 1) + " "
                                    + recordNames.elementAt(i), scratch,
                            logoHeight + lineHeight / 2 + i * lineHeight,
                            Graphics.TOP | Graphics.LEFT
                    );
                    largeFont.drawString(g, recordScores.elementAt(i).toString(),
                            scratch2,
                            logoHeight + lineHeight / 2 + i * lineHeight,
                            Graphics.TOP | Graphics.RIGHT
                    );
                }

                break;
            }

            // Text pages: title in the bottom bar, then the page text clipped between the logo and
            // the bottom bar and drawn from y = offset.
            case 500:
            case 601:
            case 602:
            case 603:
                drawSprite(g, 0, 0, 0, 20, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.RIGHT, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.LEFT, 1);
                drawSprite(g, 48, 0, 130, Graphics.BOTTOM | Graphics.LEFT, 0);
                switch (state) {
                    case 500:
                        text = texts[4];
                        break;

                    case 601:
                        text = texts[6];
                        break;

                    case 602:
                        text = texts[7];
                        break;

                    case 603:
                        text = texts[8];
                        break;
                }
                smallFont.drawString(g, text, 65, 130
                                - sprites[48].getHeight() / 2
                                - smallFont.charHeight / 2,
                        Graphics.HCENTER | Graphics.TOP
                );
                drawSprite(g, 55, 1, 130 - sprites[48].getHeight() / 2,
                        Graphics.LEFT | Graphics.VCENTER, 0);
                if (transitionSpeed != 0) {
                    break;
                }
                switch (state) {
                    case 500:
                        text = texts[texts.length - 2];
                        break;
                    case 601:
                        text = texts[texts.length - 5];
                        break;
                    case 602:
                        text = texts[texts.length - 6];
                        break;
                    case 603:
                        text = texts[texts.length - 1];
                        break;
                }
                g.setClip(0, logoHeight, 130, 130 - logoHeight
                        - sprites[48].getHeight()
                );
                // The returned bottom y goes into speed, which the DOWN handler and the arrow
                // below test.
                speed = drawWrappedText(g, text, 65, offset,
                        g.getClipY(), g.getClipY() + g.getClipHeight(),
                        largeFont
                );
                g.setClip(0, 0, 130, 130);
                if (offset < logoHeight) {
                    drawSprite(g, 52, 128, logoHeight + 5, Graphics.RIGHT
                                    | Graphics.TOP, 0
                    );
                }
                if (speed > 130 - sprites[48].getHeight()) {
                    drawSprite(g, 53, 128, 130 - sprites[48].getHeight() - 5,
                            Graphics.RIGHT | Graphics.BOTTOM, 0
                    );
                }
                // On page 603 texts[31] blinks in the corner, on 2 of every 4 frames.
                if (state == 603 && frameCounter % 4 < 2) {
                    largeFont.drawString(g, texts[31], 128, 128,
                            Graphics.RIGHT | Graphics.BOTTOM
                    );
                }
                break;

            // Help menu: three page titles with blinking arrows around the selected one.
            case 600:
                drawSprite(g, 0, 0, 0, 20, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.RIGHT, 0);
                drawSprite(g, 49, 65, logoHeight, Graphics.TOP
                        | Graphics.LEFT, 1);
                drawSprite(g, 48, 0, 130, Graphics.BOTTOM | Graphics.LEFT, 0);
                smallFont
                        .drawString(g, texts[5], 65,
                                130 - sprites[48].getHeight() / 2
                                        - smallFont.charHeight / 2,
                                Graphics.HCENTER | Graphics.TOP
                        );
                drawSprite(g, 55, 1, 130 - sprites[48].getHeight() / 2,
                        Graphics.LEFT | Graphics.VCENTER, 0);
                drawSprite(g, 54, 129, 130 - sprites[48].getHeight() / 2,
                        Graphics.RIGHT | Graphics.VCENTER, 0);
                scratch = logoHeight + smallFont.lineHeight / 2;
                text = texts[6];
                smallFont.drawString(g, text, 65, scratch, 17);
                scratch += smallFont.lineHeight;
                text = texts[7];
                smallFont.drawString(g, text, 65, scratch, 17);
                scratch += smallFont.lineHeight;
                text = texts[8];
                smallFont.drawString(g, text, 65, scratch, 17);
                if (frameCounter % 10 < 5) {

                    scratch = logoHeight + smallFont.lineHeight / 2
                            + smallFont.lineHeight * menuIndex
                            + smallFont.charHeight / 2;
                    scratch2 = Math.min(65
                            + sprites[49].getWidth()
                            + smallFont.charAdvance('A'), 130
                            - sprites[50].getWidth() - 1
                    );
                    scratch3 = Math.max(65
                            - sprites[49].getWidth()
                            - smallFont.charAdvance('A'), sprites[50].getWidth()
                            + 1
                    );
                    drawSprite(g, 50, scratch2, scratch,
                            Graphics.LEFT | Graphics.VCENTER, 0
                    );
                    drawSprite(g, 51, scratch3, scratch,
                            Graphics.RIGHT | Graphics.VCENTER, 0
                    );
                }
                break;
        }
        // Transition band: a black rectangle 2 * transitionOffset high centred on y = 65, plus two
        // 2-pixel strips and two lines just outside it; at 65 it covers the screen.
        if (transitionSpeed != 0 && state != 198) {
            g.setColor(0);
            g.fillRect(0, (130 >> 1) - transitionOffset, 130,
                    transitionOffset * 2);
            g.fillRect(0, (130 >> 1) - transitionOffset - 4, 130, 2);
            g.fillRect(0, (130 >> 1) + transitionOffset + 2, 130, 2);
            g.drawLine(0, (130 >> 1) - transitionOffset - 6, 130,
                    (130 >> 1) - transitionOffset - 6);
            g.drawLine(0, (130 >> 1) + transitionOffset + 6, 130,
                    (130 >> 1) + transitionOffset + 6);
        }
    }

    /**
     * Advances every live object one frame by type. A removed object frees its slot at once, and
     * an added one takes the first free slot: placed at a higher index it is processed this same
     * frame, at a lower index first next frame.
     */
    private void updateObjects() {
        boolean bouncedTiles, bouncedPaddle, bouncedWalls;
        int i, j;
        int obj[];
        int ball[];

        for (i = 0; i < objects.length; i++) {
            // Free slots (-1) are skipped; virtual ones (0) still update.
            if ((obj = objects[i])[0] <= -1) {
                continue;
            }
            switch (obj[6]) {
                // Delayed tile hit: once its counter passes obj[11] it hits cell obj[8] with power
                // obj[7], animated only when obj[9] is 0; chain explosions give these random
                // delays so neighbours go off one after another.
                case 220:
                    if (++obj[10] > obj[11]) {
                        if (obj[9] == 0) {
                            hitTile(obj[8], obj[7], true, null);
                        } else {
                            hitTile(obj[8], obj[7], false, null);
                        }
                        removeObject(i);
                    }
                    break;
                // Paddle shot: moves up by obj[9], 5 pixels per frame, and disappears above the
                // top bar.
                case 205: // Выстрел ракетки
                    if (obj[3] < topBarHeight << 10) {
                        removeObject(i);
                        break;
                    }
                    obj[3] += obj[9];
                    // Probes one step further ahead, so the shot strikes a tile before overlapping
                    // it; the hit has power 1 and is animated.
                    j = cellAt(obj[2], obj[3] + obj[9]);
                    if (j != -1 && mapCells[j] > 0) {
                        hitTile(j, 1, true, obj);
                        removeObject(i);
                    }
                    break;
                // Ball: tiles, paddle and walls are all tested every frame; bounceOffWalls also
                // moves the ball.
                case 202: // Мяч
                    bouncedTiles = bounceOffTiles(obj);
                    bouncedPaddle = bounceOffPaddle(obj);
                    bouncedWalls = bounceOffWalls(obj);
                    // Counts bounces since the last reset by the paddle or a damaging tile hit;
                    // more than 20 calls randomizeBounce.
                    if (bouncedTiles | bouncedPaddle | bouncedWalls) {
                        obj[12]++;
                        if (obj[12] > 20) {
                            randomizeBounce(obj);
                            obj[12] = 0;
                        }
                    }
                    // obj[0] above 1 counts down a highlight showing sprite obj[11] + 1; a bounce
                    // while not highlighted starts it at 24 >> 2 = 6 frames.
                    if (obj[0] > 1) {
                        obj[0]--;
                        obj[1] = obj[11] + 1;
                    } else {
                        obj[1] = obj[11];
                        if (bouncedTiles | bouncedPaddle | bouncedWalls) {
                            obj[0] = framesPerSecond >> 2;
                            obj[1] = obj[11] + 1;
                        }
                    }
                    // Without a bottom wall the ball is lost once its top edge passes below the
                    // play field (obj[7] is its half-height).
                    if (player[12] == 0) {
                        if (obj[3] - obj[7] > (130 - bottomBarHeight) << 10) {
                            removeObject(i);
                            ballCount--;
                        }
                    }
                    // A power ball (obj[10] 2) leaves a trail: a particle one step behind it,
                    // moving backwards at a quarter of its speed plus up to its full speed again.
                    // With obj[8] = -2000 the particle's x speed is 500..2499.
                    if (obj[10] > 1) {
                        int dx, dy;
                        dx = -obj[8] >> 2;
                        dy = -obj[9] >> 2;
                        if (dx > 0) {
                            dx += nextRandom(dx << 2);
                        } else {
                            dx -= nextRandom(-dx << 2);
                        }
                        if (dy > 0) {
                            dy += nextRandom(dy << 2);
                        } else {
                            dy -= nextRandom(-dy << 2);
                        }
                        addObject(23, obj[2] - obj[8], obj[3] - obj[9], 3, 0, 212, 24, dx, dy, 0, framesPerSecond / 3);
                    }
                    break;
                // Falling bonus: moves down by obj[9] and is applied when it meets the paddle;
                // once its top passes the bottom of the play field it is dropped. obj[11] carries
                // the upgrade id.
                case 204: // Бонус
                    obj[3] += obj[9];
                    if (obj[3] - obj[7] < (130 << 10) - (bottomBarHeight << 10)) {
                        if (hitsPlayer(obj)) {
                            applyUpgrade(obj[11]);
                            removeObject(i);
                        }
                    } else {
                        removeObject(i);
                    }
                    break;
                // Particle: straight flight; halfway through its life of obj[11] frames it
                // switches to its end sprite obj[7].
                case 212:
                    obj[2] += obj[8];
                    obj[3] += obj[9];
                    if (++obj[10] > obj[11]) {
                        removeObject(i);
                    } else if (obj[10] == obj[11] >> 1) {
                        obj[1] = obj[7];
                    }
                    break;

                // Laser from the electric floor. While obj[1] is 0x7fffffff it still needs a
                // target: half the time the first ball in the pool other than the one in obj[5],
                // otherwise the last ball. Then obj[5] is the ball index, obj[1],obj[2] the ball
                // position, obj[3],obj[4] and obj[7],obj[8] jittered vertices a quarter and half
                // way down toward the floor, and obj[9],obj[10] the end at the floor.
                case 226: // laser
                    if (obj[1] == 0x7fffffff) {
                        // find target
                        int k = 0;
                        if (nextRandom(1024) < 512) {
                            while (k < objects.length && (objects[k][6] != 202 || obj[5] == k)) {
                                k++;
                            }
                        } else {
                            k = objects.length - 1;
                            while (k >= 0 && objects[k][6] != 202) {
                                k--;
                            }
                        }
                        if (k < objects.length && k >= 0) {
                            obj[5] = k;
                            ball = objects[k];
                            obj[1] = ball[2];
                            obj[2] = ball[3];

                            // Distance from the ball down to the floor; a ball already below it
                            // gets no laser.
                            int dy = ((130 - bottomBarHeight) << 10) - ball[3];
                            if (dy > 0) {
                                int d1 = dy >> 2;
                                obj[3] = ball[2] - (13 << 10) + nextRandom(26 << 10);
                                obj[4] = ball[3] + d1;
                                obj[7] = ball[2] - (13 << 10) + nextRandom(26 << 10);
                                obj[8] = ball[3] + d1 * 2;
                                obj[9] = ball[2] - (21 << 10) + nextRandom(43 << 10);
                                obj[10] = (130 - bottomBarHeight - 4) << 10;
                                // Start the ball's highlight countdown so it flashes while struck.
                                ball[0] = 3;
                            } else {
                                removeObject(i);
                            }
                        } else {
                            removeObject(i);
                        }
                    } else {
                        // Follow the target ball every frame and keep it flashing.
                        obj[1] = objects[obj[5]][2];
                        obj[2] = objects[obj[5]][3];
                        objects[obj[5]][0] = 3;
                        // framesPerSecond >> 11 is 0, so the laser ends once its counter exceeds a
                        // fresh random 0..5, after one to six frames; it also ends as soon as the
                        // bottom wall is gone.
                        if (++obj[11] > (framesPerSecond >> 11) + nextRandom(framesPerSecond >> 2) || player[12] == 0) {
                            removeObject(i);
                        } else {
                            // Re-jitter the two middle vertices every fourth frame; the floor end
                            // stays put.
                            if ((frameCounter & 3) == 0) {
                                ball = objects[obj[5]];
                                int dy = ((130 - bottomBarHeight) << 10) - ball[3];
                                int d1 = dy >> 2;
                                obj[3] = ball[2] - (13 << 10) + nextRandom(26 << 10);
                                obj[4] = ball[3] + d1;
                                obj[7] = ball[2] - (13 << 10) + nextRandom(26 << 10);
                                obj[8] = ball[3] + d1 * 2;
                            }
                        }
                    }
                    break;

                // Cell explosion: hidden until the delay in obj[8] runs out, then steps sprite
                // obj[1] every obj[11] + 1 frames and is removed after passing its last frame
                // obj[7].
                case 210: // взрыв 2
                    if (--obj[8] <= 0) {
                        obj[0] = 1;
                        if (++obj[10] > obj[11]) {
                            obj[10] = 0;
                            if (++obj[1] > obj[7]) {
                                removeObject(i);
                            }
                        }
                    }
                    break;

                // Falling explosion: moves by (obj[8], obj[9]) under gravity of half a pixel per
                // frame squared, advances its frame every obj[11] frames (at least every frame),
                // and after the last frame leaves four to six small explosions around its
                // position.
                case 211: // взрыв 1
                    obj[2] += obj[8];
                    obj[3] += obj[9];
                    obj[9] += 1 << 9;
                    if (++obj[10] >= obj[11]) {
                        if (++obj[1] > obj[7]) {
                            int sparks = 4 + nextRandom(3);
                            for (int k = 0; k < sparks; k++) {
                                scratch = addObject(33, obj[2] - (8 << 10) + nextRandom(16 << 10), obj[3] - (8 << 10) + nextRandom(16 << 10), 3, 0, 210, 35, nextRandom(3), 0, 0, nextRandom(3));
                                // Hidden until their random delay passes, so they pop in
                                // staggered.
                                makeVirtual(scratch);
                            }
                            removeObject(i);
                        }
                        obj[10] = 0;
                    }
                    // Removed once it falls below the play field.
                    if (obj[3] > (130 - bottomBarHeight) << 10) {
                        removeObject(i);
                    }
                    break;
                // Flicker of an indestructible tile after a hit: every other frame the cell steps
                // through obj[8]..obj[9] until the obj[10] countdown, one second as hitTile sets
                // it, runs out.
                case 222:
                    if (mapCells[obj[7]] != 0) {
                        if ((frameCounter & 1) == 1) {
                            if (++obj[1] > obj[9]) {
                                obj[1] = obj[8];
                            }
                            mapCells[obj[7]] = (byte) obj[1];
                            drawCell(obj[7], false);
                        }
                        if (--obj[10] <= 0) {
                            obj[1] = obj[8];
                            drawCell(obj[7], false);
                            removeObject(i);
                        }
                    } else {
                        removeObject(i);
                    }
                    break;

                // Teleporter projectile: waits obj[7] frames, turning visible on the last, then
                // flies with its velocity until within 5 pixels across and 2.5 down of the target
                // cell's centre.
                case 203:
                    if (--obj[7] < 0) {
                        obj[2] += obj[8];
                        obj[3] += obj[9];

                        int target[] = cellCenter(obj[10]);
                        if (Math.abs(obj[2] - target[0]) < 5 << 10
                                && Math.abs(obj[3] - target[1]) < 5 << 10 >> 1) {
                            // Create brick
                            if (obj[11] > 0) {
                                // Only the leading projectile (obj[11] > 0) builds: a random brick
                                // 31..34 in the target cell if it is still empty, adding one to
                                // bricksLeft.
                                int kind = nextRandom(400) / 100;
                                if (mapCells[obj[10]] == 0) { // редкий вариант, когда
                                    // ячейка уже не пуста
                                    mapCells[obj[10]] = (byte) (kind + 30
                                            + 1);
                                    bricksLeft++;
                                    drawCell(obj[10], false);
                                }
                            }
                            removeObject(i);
                        }
                        break;
                    }
                    if (obj[7] == 0) {
                        obj[0] = 1;
                    }
                    break;
                case 223: // electric floor, five jittering vertices
                    if (obj[1] < 0) {
                        for (int v = 1; v < 6; v++) {
                            obj[v] = 130 - bottomBarHeight - 2;
                        }
                    }
                    // Each frame every vertex y, in pixels, takes one of three heights: one above,
                    // at or one below the line three pixels over the bottom of the field.
                    for (int v = 1; v < 6; v++) {
                        int k;
                        if ((k = nextRandom(1536)) < 512) {
                            obj[v] = 130 - bottomBarHeight - 3 - 1;
                        } else if (k < 1024) {
                            obj[v] = 130 - bottomBarHeight - 3;
                        } else {
                            obj[v] = 130 - bottomBarHeight - 3 + 1;
                        }
                    }
                    // The counter is compared with a threshold redrawn each frame between 13 and
                    // 24; after passing it, half the time a laser is spawned.
                    if (++obj[10] > obj[11] - nextRandom(obj[11] >> 1)) {
                        obj[10] = 0;
                        if (nextRandom(1024) < 512) {
                            int id = addObject(0x7fffffff, 0, 0, 0, -1, 226, 0, 0, 0, 0, 0);
                            makeVirtual(id);
                        }
                    }
                    // The floor disappears when the bottom wall is used up or switched off.
                    if (player[12] <= 0) {
                        removeObject(i);
                    }
                    break;
                // Turret shot: every obj[11] + 1 frames it jumps one cell (10 pixels sideways or 5
                // up or down) and schedules a power-3 unanimated hit plus an explosion sprite on
                // any tile it passes; it flies through tiles and ends when it leaves the grid.
                case 224:
                    if (++obj[10] > obj[11]) {
                        obj[10] = 0;
                        obj[2] += obj[8];
                        obj[3] += obj[9];
                        scratch = cellAt(obj[2], obj[3]);
                        if (scratch > -1) {
                            if (mapCells[scratch] > 0) {
                                int id = addObject(0, 0, 0, 0, 0, 220, 3, scratch, 1, 0, 0);
                                makeVirtual(id);
                                addObject(30, obj[2], obj[3], 3, 0, 210, 32, 0, 0, 0, 0);
                            }
                        } else {
                            removeObject(i);
                        }
                    }
                    break;
                // Sweep: scans up to obj[10] cells per frame from obj[8] and hits (power 3, not
                // animated) each tile valued obj[7]..obj[11], at most obj[9] per frame, resuming
                // next frame where it stopped; removed after the last cell. The explosive tile
                // starts one with range 18..19, ten cells and one hit per frame.
                case 225: {
                    j = 0;
                    int cell = obj[8];
                    int end = Math.min(cell + obj[10], mapCells.length);
                    int minTile = obj[7];
                    int maxTile = obj[11];
                    for (; cell < end; cell++) {
                        if (mapCells[cell] >= minTile && mapCells[cell] <= maxTile) {
                            hitTile(cell, 3, false, null);
                            int cc[] = cellCenter(cell);
                            addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, 0);
                            j++;
                            if (j >= obj[9]) {
                                break;
                            }
                        }
                    }
                    obj[8] = cell;
                    if (cell >= mapCells.length) {
                        removeObject(i);
                    }
                    break;
                }
                // Animated tile: while the cell is not cleared, steps its value through
                // obj[8]..obj[9] every obj[11] + 1 frames; initLevel gives each a random phase in
                // obj[10].
                case 221:
                    if (mapCells[obj[7]] != 0) {
                        if (++obj[10] > obj[11]) {
                            if (++obj[1] > obj[9]) {
                                obj[1] = obj[8];
                            }
                            mapCells[obj[7]] = (byte) obj[1];
                            drawCell(obj[7], false);
                            obj[10] = 0;
                        }
                    } else {
                        removeObject(i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tests the cells ahead of the ball and reverses velocity components without moving it. Each
     * pass probes half and full steps ahead vertically, then horizontally, then diagonally only if
     * neither axis bounced; a second pass runs only after a bounce, for a ball reflected straight
     * into another tile. Normal balls always reflect; a power ball (obj[10] 2) reflects only off
     * tiles 4..30 and 34 and ploughs through the rest.
     */
    private boolean bounceOffTiles(int obj[]) {
        int j, i;
        int cell = -1;
        boolean bounced = false;
        for (i = 0; i < 2; i++) {

            // Half a step, so j = 1 and 2 probe half and full step ahead.
            int dy = obj[9] >> 1;
            for (j = 1; j < 3; j++) {
                cell = cellAt(obj[2], obj[3] + j * dy);
                if (cell != -1 && mapCells[cell] > 0) {
                    break;
                }
            }
            if (j < 3) {
                int tile = mapCells[cell];
                // Tile 21 is never damaged from above or below and tile 20 only when the ball
                // moves down onto it; damage uses the ball's power obj[10].
                if (tile != 21 && (tile != 20 || obj[9] > 0)) {
                    hitTile(cell, obj[10], true, obj);
                }
                if (obj[10] < 2) {
                    obj[9] = -obj[9];
                    bounced = true;
                } else if (tile > 3 && tile < 31 || tile == 34) {
                    obj[9] = -obj[9];
                    bounced = true;
                }
            }

            int dx = obj[8] >> 1;
            for (j = 1; j < 3; j++) {
                cell = cellAt(obj[2] + j * dx, obj[3]);
                if (cell != -1 && mapCells[cell] > 0) {
                    break;
                }
            }

            if (j < 3) {
                int tile = mapCells[cell];
                // From the side tile 20 is never damaged, and a teleporter is not hit from the
                // side once this pass has already bounced.
                if (tile != 20 && !(tile == 22 && bounced)) {
                    hitTile(cell, obj[10], true, obj);
                }
                if (obj[10] < 2) {
                    obj[8] = -obj[8];
                    bounced = true;
                } else if (tile > 3 && tile < 31 || tile == 34) {
                    obj[8] = -obj[8];
                    bounced = true;
                }
            }
            // Corner probe, reflecting both components.
            if (!bounced) {
                for (j = 1; j < 3; j++) {
                    cell = cellAt(obj[2] + j * dx, obj[3] + j * dy);
                    if (cell != -1 && mapCells[cell] > 0) {
                        break;
                    }
                }

                if (j < 3) {
                    int tile = mapCells[cell];
                    if (tile != 20 && !(tile == 22 && bounced)) {
                        hitTile(cell, obj[10], true, obj);
                    }
                    if (obj[10] < 2) {
                        obj[9] = -obj[9];
                        obj[8] = -obj[8];
                        bounced = true;
                    } else if (tile > 3 && tile < 31 || tile == 34) {
                        obj[9] = -obj[9];
                        obj[8] = -obj[8];
                        bounced = true;
                    }
                }
            }
            // Stop when this pass found nothing.
            if (!bounced) {
                break;
            }
        }
        return bounced;
    }

    /**
     * Three spark particles near a destroyed cell, flying in the hitting object's direction at a
     * quarter of its speed plus a random extra of up to its full speed, each living 8 frames.
     */
    private static void spawnBurst(int tile, int obj[]) {
        int vx, vy;
        for (int i = 0; i < 3; i++) {
            vx = obj[8] >> 2;
            vy = obj[9] >> 2;

            if (vx > 0) {
                vx += nextRandom(vx << 2);
            } else {
                vx -= nextRandom(-vx << 2);
            }
            if (vy > 0) {
                vy += nextRandom(vy << 2);
            } else {
                vy -= nextRandom(-vy << 2);
            }
            int cc[] = cellCenter(tile);
            // Scattered up to 5 pixels sideways and 2.5 up or down from the cell centre.
            addObject(30, (cc[0]) - (5 << 10) + nextRandom(10 << 10), cc[1] - (5 << 9) + nextRandom(5 << 10), 3, 0, 212, 32, vx, vy, 0, framesPerSecond / 3);

        }
    }

    /**
     * Applies a hit of the given power to one cell according to its value: scores, lowers
     * bricksLeft, damages or clears the cell, redraws it and starts effects. animate adds
     * explosion sprites and is what makes 18/19 flicker and 22 teleport; obj is the hitting ball
     * or shot, used for sparks and to reset a ball's bounce counter.
     */
    private void hitTile(int cellId, int power, boolean animate, int obj[]) {
        switch (mapCells[cellId]) {
            // 18 and 19 survive normal hits: an animated hit only (re)starts a one-second flicker,
            // reusing this cell's existing one; a non-animated hit from an explosion destroys
            // them.
            case 19:
            case 18:
                if (animate) {
                    int k;
                    for (k = 0; k < objects.length; k++) {
                        if (objects[k][0] != -1 && objects[k][6] == 222 && objects[k][7] == cellId) {
                            objects[k][10] = framesPerSecond;
                            break;
                        }
                    }
                    if (k == objects.length) {
                        scratch = addObject(18, 0, 0, 0, 0, 222, cellId, 18, 19, framesPerSecond, 0);
                        makeVirtual(scratch);
                    }
                    break;
                } else {
                    addScore(mapCells[cellId]);
                    mapCells[cellId] = 0;
                    drawCell(cellId, true);
                    break;
                }
            // One-hit tiles. A cell that drops a bonus skips its explosion sprite; the falling
            // bonus shows instead.
            case 3:
            case 2:
            case 1:
            case 21:
            case 20:
            case 31:
            case 32:
            case 33:
                bricksLeft--;
                addScore(mapCells[cellId]);
                if (removeFromPickup(cellId)) {
                    animate = false;
                }
                if (animate) { // explode
                    int cc[] = cellCenter(cellId);
                    addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                }
                if (obj != null) {
                    spawnBurst(cellId, obj);
                }
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;

            // Teleporter: an animated hit sends three projectiles toward an empty cell in a random
            // row, the leading one (delay 1) building a brick there and two trailing ones (delays
            // 3 and 5); if that row has no empty cell nothing happens. A non-animated hit clears
            // it.
            case 22: // телепортиратор
                if (animate) {
                    int target;
                    if ((target = findEmptyTile()) != -1) {
                        int from[] = cellCenter(cellId);
                        // Copy out of the shared angleVector before cellCenter and computeVelocity
                        // overwrite it.
                        scratch = from[0];
                        scratch2 = from[1];
                        int to[] = cellCenter(target);
                        scratch3 = to[0];
                        scratch4 = to[1];
                        int velocity[] = computeVelocity(scratch, scratch2,
                                scratch3, scratch4);
                        // computeVelocity makes the dominant axis 1024, so this is 5 pixels per
                        // frame along it.
                        velocity[0] *= 5;
                        velocity[1] *= 5;
                        scratch5 = addObject(28, scratch, scratch2, 3, 0, 203, 1, velocity[0], velocity[1], target, 1);
                        makeVirtual(scratch5);
                        scratch5 = addObject(29, scratch, scratch2, 3, 0, 203, 3, velocity[0], velocity[1], target, 0);
                        makeVirtual(scratch5);
                        scratch5 = addObject(29, scratch, scratch2, 3, 0, 203, 5, velocity[0], velocity[1], target, 0);
                        makeVirtual(scratch5);
                    }
                    break;
                } else {
                    // addScore receives 22 - power, so the points follow that value's entry, e.g.
                    // 19 for a power-3 hit.
                    addScore(mapCells[cellId] - power);
                    mapCells[cellId] = 0;
                    drawCell(cellId, true);
                }
                break;

            // Explosive tile (map code 26, cycling 29/30): clears itself and starts a sweep (type
            // 225) that destroys every 18/19 tile in the level, one per frame.
            case 30: // Взрывной блок
            case 29:
                bricksLeft--;
                addScore(mapCells[cellId]);
                scratch = addObject(0, 0, 0, 0, 0, 220, 3, cellId, 1, 0, 1);
                makeVirtual(scratch);
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                scratch = addObject(0, 0, 0, 0, 0, 225, 18, 0, 1, 10, 19);
                makeVirtual(scratch);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            // Turret tiles: 23/24 fire shots left and right, 25/26 up and down, 27/28 all four
            // ways; initLevel maps the map codes 23, 24 and 25 onto these pairs.
            case 23: // автомат
            case 24: {
                bricksLeft--;
                addScore(mapCells[cellId]);
                scratch = addObject(0, 0, 0, 0, 0, 220, 3, cellId, 1, 0, 1);
                makeVirtual(scratch);
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                int cc[] = cellCenter(cellId);
                // Horizontal shots step one cell width (10 pixels), vertical ones one cell height
                // (5), every third frame.
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, -10 << 10, 0, 0, 2);
                makeVirtual(scratch);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 10 << 10, 0, 0, 2);
                makeVirtual(scratch);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            }

            case 25: // автомат
            case 26: {
                bricksLeft--;
                addScore(mapCells[cellId]);
                scratch = addObject(0, 0, 0, 0, 0, 220, 3, cellId, 1, 0, 1);
                makeVirtual(scratch);
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                int cc[] = cellCenter(cellId);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 0, -5 << 10, 0, 2);
                makeVirtual(scratch);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 0, 5 << 10, 0, 2);
                makeVirtual(scratch);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            }

            case 27: // автомат
            case 28: {
                bricksLeft--;
                addScore(mapCells[cellId]);
                scratch = addObject(0, 0, 0, 0, 0, 220, 3, cellId, 1, 0, 1);
                makeVirtual(scratch);
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                int cc[] = cellCenter(cellId);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, -10 << 10, 0, 0, 2);
                makeVirtual(scratch);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 10 << 10, 0, 0, 2);
                makeVirtual(scratch);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 0, -5 << 10, 0, 2);
                makeVirtual(scratch);
                scratch = addObject(0, cc[0], cc[1], 0, 0, 224, 0, 0, 5 << 10, 0, 2);
                makeVirtual(scratch);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            }

            // Bomb: besides the usual one-hit handling it schedules animated power-1 hits, each
            // after one to five frames, on every occupied cell of the 3×3 block around it.
            case 34:
            case 15: {
                bricksLeft--;
                addScore(mapCells[cellId]);
                if (removeFromPickup(cellId)) {
                    animate = false;
                }
                int cc[] = cellCenter(cellId);
                if (animate) {
                    addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                }
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                if (obj != null) {
                    spawnBurst(cellId, obj);
                }
                // hit the surrounding cells
                for (int x = cc[0] - (10 << 10); x < cc[0] + (20 << 10); x += 10 << 10) {
                    // Rows at -5, 0 and +5 pixels; the x loop covers -10, 0 and +10, one cell each
                    // way.
                    for (int y = cc[1] - (5 << 10); y < cc[1] + (10 << 10); y += 5 << 10) {
                        int cell;
                        if ((cell = cellAt(x, y)) != -1 && mapCells[cell] > 0) {
                            int id = addObject(0, 0, 0, 0, 0, 220, 1, cell, 0, 0, nextRandom(5));
                            makeVirtual(id);
                        }
                    }
                }
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            }
            // Heavy bomb: the 3×3 neighbours get power-3 hits without their own explosion sprites,
            // and a large explosion appears over each of them instead.
            case 16:
            case 17: {
                bricksLeft--;
                addScore(mapCells[cellId]);
                if (removeFromPickup(cellId)) {
                    animate = false;
                }
                int cc[] = cellCenter(cellId);
                if (animate) {
                    addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                }
                mapCells[cellId] = 0;
                drawCell(cellId, true);
                if (obj != null) {
                    spawnBurst(cellId, obj);
                }
                // destroy the surrounding cells with explosions
                for (int x = cc[0] - (10 << 10); x < cc[0] + (20 << 10); x += 10 << 10) {
                    for (int y = cc[1] - (5 << 10); y < cc[1] + (10 << 10); y += 5 << 10) {
                        int cell;
                        if ((cell = cellAt(x, y)) != -1 && mapCells[cell] > 0) {
                            int id = addObject(0, 0, 0, 0, 0, 220, 3, cell, 1, 0, nextRandom(5));
                            makeVirtual(id);
                            scratch = 15 + nextRandom(3) * 5;
                            scratch2 = 5 << 10;
                            scratch3 = 5 << 9;
                            scratch2 = addObject(scratch, x - scratch2 + nextRandom(scratch2 << 1), y - scratch3 + nextRandom(scratch3 << 1), 3, 0, 210, scratch + 4, nextRandom(3), 0, 0, 0);
                            makeVirtual(scratch2);
                        }
                    }
                }
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            }

            // Multi-hit tiles: power is added to the value, which doubles as the damage frame, and
            // the tile breaks once it passes the top of its range (14 here, 11, 8 and 5 below).
            // Tile 12 takes three power-1 hits (13, 14, 15); a power-2 ball needs two (14, 16).
            case 14:
            case 13:
            case 12:
                mapCells[cellId] += power;
                if (mapCells[cellId] > 14) {
                    bricksLeft--;
                    // value - power is the value before this hit, still inside the range, so
                    // addScore pays that range's rate.
                    addScore(mapCells[cellId] - power);
                    if (removeFromPickup(cellId)) {
                        animate = false;
                    }
                    if (animate) {
                        int cc[] = cellCenter(cellId);
                        addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                    }
                    mapCells[cellId] = 0;
                    if (obj != null) {
                        spawnBurst(cellId, obj);
                    }
                }
                // Redraw in every case: a damaged tile shows its new frame, a broken one the
                // background.
                drawCell(cellId, true);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;

            case 11:
            case 10:
            case 9:
                mapCells[cellId] += power;
                if (mapCells[cellId] > 11) {
                    bricksLeft--;
                    addScore(mapCells[cellId] - power);
                    if (removeFromPickup(cellId)) {
                        animate = false;
                    }
                    if (animate) {
                        int cc[] = cellCenter(cellId);
                        addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                    }
                    mapCells[cellId] = 0;
                    if (obj != null) {
                        spawnBurst(cellId, obj);
                    }
                }
                drawCell(cellId, true);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;

            case 8:
            case 7:
            case 6:
                mapCells[cellId] += power;
                if (mapCells[cellId] > 8) {
                    bricksLeft--;
                    addScore(mapCells[cellId] - power);
                    if (removeFromPickup(cellId)) {
                        animate = false;
                    }
                    if (animate) {
                        int cc[] = cellCenter(cellId);
                        addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                    }
                    mapCells[cellId] = 0;
                    if (obj != null) {
                        spawnBurst(cellId, obj);
                    }
                }
                drawCell(cellId, true);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;

            case 4:
            case 5:
                mapCells[cellId] += power;
                if (mapCells[cellId] > 5) {
                    bricksLeft--;
                    addScore(mapCells[cellId] - power);
                    if (removeFromPickup(cellId)) {
                        animate = false;
                    }
                    if (animate) { // explode
                        int cc[] = cellCenter(cellId);
                        addObject(33, cc[0], cc[1], 3, 0, 210, 35, 0, 0, 0, nextRandom(3));
                    }
                    mapCells[cellId] = 0;
                    if (obj != null) {
                        spawnBurst(cellId, obj);
                    }
                }
                drawCell(cellId, true);
                if (obj != null) {
                    obj[12] = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds a tile value's points to both score and this level's totalScore: 1 for 1..3, 2 for
     * 4..5, 3 for 6..14, 5 for 15..19, 10 for 20..30; other values, including 31..34, add nothing.
     * The HUD is marked for redraw only when something was added.
     */
    private static void addScore(final int tile) {
        int old = score;
        switch (tile) {
            case 3:
            case 2:
            case 1:
                score += 1;
                totalScore++;
                break;
            case 21:
            case 20:
                score += 10;
                totalScore += 10;
                break;
            case 15:
                score += 5;
                totalScore += 5;
                break;
            case 16:
            case 17:
                score += 5;
                totalScore += 5;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                score += 10;
                totalScore += 10;
                break;
            case 22:
                score += 10;
                totalScore += 10;
                break;
            case 18:
            case 19:
                score += 5;
                totalScore += 5;
                break;
            case 5:
            case 4:
                score += 2;
                totalScore += 2;
                break;

            case 14:
            case 13:
            case 12:
            case 11:
            case 10:
            case 9:
            case 8:
            case 7:
            case 6:
                score += 3;
                totalScore += 3;
                break;
        }
        if (old != score) {
            needsRedraw = true;
        }
    }

    /**
     * Picks a random row and returns an empty cell in it: half the time the leftmost one,
     * otherwise scanning from the right end down to column 1, so column 0 is not reached in that
     * direction. Returns -1 when none is found.
     */
    private static int findEmptyTile() {
        int result = -1;
        int row = nextRandom(mapRows);
        if (nextRandom(1024) < 512) {
            int i = mapCols * row;
            while (i < mapCols * row + mapCols) {
                if (mapCells[i] == 0) {
                    return i;
                }
                i++;
            }
        } else {
            int i = mapCols * row + mapCols - 1;
            while (i > mapCols * row) {
                if (mapCells[i] == 0) {
                    result = i;
                    break;
                }
                i--;
            }
        }
        return result;
    }

    private static boolean bounceOffWalls(int obj[]) {
        boolean hit = false;

        if (obj[3] + obj[9] - obj[7] < topBarHeight << 10) {
            // Ball hit the ceiling: reflect it
            // and invert its vertical delta
            int w = (obj[3] - obj[7]) - (topBarHeight << 10);
            obj[3] = (obj[3] - w) + (Math.abs(obj[9]) - w);
            obj[9] = -obj[9];
            hit = true;
        } else if (player[12] > 0
                && obj[3] + obj[9] + obj[7] > (130 - bottomBarHeight) << 10) {
            // Ball hit the bottom wall: reflect it,
            // invert its vertical delta and use up the wall
            int w = ((130 - bottomBarHeight) << 10) - (obj[3] + obj[7]);
            obj[3] = (obj[3] + w) - (Math.abs(obj[9]) - w);
            obj[9] = -obj[9];
            hit = true;
            player[12] = 0;
        }
        if (!hit) {
            // No floor or ceiling collision? Move vertically
            obj[3] += obj[9];
        }

        if (obj[2] + obj[8] - obj[7] < leftBarWidth << 10) {
            // Ball hit the left border: reflect it
            // and invert its horizontal delta
            int w = (obj[2] - obj[7]) - (leftBarWidth << 10);
            obj[2] = (obj[2] - w) + (Math.abs(obj[8]) - w);
            obj[8] = -obj[8];
            hit = true;
        } else if (obj[2] + obj[8] + obj[7] > (130 - rightBarWidth) << 10) {
            // Ball hit the right border: reflect it
            // and invert its horizontal delta
            int w = ((130 - rightBarWidth) << 10) - (obj[2] + obj[7]);
            obj[2] = (obj[2] + w) - (Math.abs(obj[8]) - w);
            obj[8] = -obj[8];
            hit = true;
        } else {
            obj[2] += obj[8];
        }

        return hit;
    }

    private static boolean hitsPlayer(int obj[]) {
        boolean hit = false;
        int dx, dy, x, y;

        dx = obj[8];
        dy = obj[9];
        x = obj[2];
        y = obj[3];

        if (y + dy >= player[3] && (y + dy) - obj[7] <= player[3] + obj[7]
                && x + dx >= player[2] - (player[4] >> 1)
                && x + dx <= player[2] + (player[4] >> 1)) {
            hit = true;
        }

        return hit;
    }

    private static boolean bounceOffPaddle(int obj[]) {
        boolean hit = false;
        int offsetX;

        // Ball moving down and will hit or touch the paddle
        if (obj[9] >= 0 && obj[3] + obj[9] + obj[7] >= player[3]
                && obj[3] < player[3] + (5 << 10)
                && (offsetX = obj[2] + obj[8] - player[2]) > -player[4] >> 1
                && offsetX < player[4] >> 1) {
            player[3] += Math.max(obj[9], 0);
            player[3] = Math.min(player[3], (130 - bottomBarHeight - 4) << 10);
            // The rebound angle depends on where the ball hits the paddle
            int zone = offsetX / ((player[4] >> 1) / 6);
            switch (zone) {
                // Left half of paddle
                case -5:
                    obj[8] = -(baseSpeed - baseSpeed / 4);
                    obj[9] = -(baseSpeed / 4);
                    break;
                case -4:
                    obj[8] = -(baseSpeed - baseSpeed / 3);
                    obj[9] = -(baseSpeed / 3);
                    break;
                case -3:
                    obj[8] = -baseSpeed / 2;
                    obj[9] = -baseSpeed / 2;
                    break;
                case -2:
                    obj[8] = -baseSpeed / 4;
                    obj[9] = -(baseSpeed - baseSpeed / 4);
                    break;
                case -1:
                    obj[8] = -baseSpeed / 5;
                    obj[9] = -(baseSpeed - baseSpeed / 5);
                    break;
                case 0:
                    obj[8] = baseSpeed / 20 + nextRandom(baseSpeed / 10);
                    scratch = Math.abs(obj[8]);
                    obj[9] = -(baseSpeed - (scratch + (scratch >> 2)));
                    break;
                // Right half of paddle
                case 1:
                    obj[9] = -(baseSpeed - baseSpeed / 5);
                    obj[8] = baseSpeed / 5;
                    break;
                case 2:
                    obj[9] = -(baseSpeed - baseSpeed / 4);
                    obj[8] = baseSpeed / 4;
                    break;
                case 3:
                    obj[9] = -(baseSpeed - baseSpeed / 3);
                    obj[8] = baseSpeed / 3;
                    break;
                case 4:
                    obj[9] = -baseSpeed / 2;
                    obj[8] = baseSpeed / 2;
                    break;
                case 5:
                    obj[9] = -baseSpeed / 4;
                    obj[8] = baseSpeed - baseSpeed / 4;
                    break;
                default:
                    break;
            }
            obj[12] = 0;
            hit = true;
        }
        return hit;
    }

    private void updatePlayer() {
        switch (gameAction) {
            case Canvas.LEFT:
                if (lastDirection != Canvas.LEFT) {
                    player[8] = baseSpeed + (player[11]);
                }
                lastDirection = Canvas.LEFT;
                break;

            case Canvas.RIGHT:
                if (lastDirection != Canvas.RIGHT) {
                    player[8] = baseSpeed + (player[11]);
                }
                lastDirection = Canvas.RIGHT;
                break;

            case Canvas.FIRE:
                if (player[10] > 0 && (player[10] == 1)) {
                    int shotX = player[2] - (player[4] >> 1) + (sprites[40].getWidth() << 9);
                    int shotY = player[3] - (sprites[43].getHeight() << 10);
                    addObject(45, shotX, shotY, 3, 0, 205, 0, 0, -5 << 10, 0, 0);
                    addObject(45, player[2] + (player[4] >> 1)
                            - (sprites[40].getWidth() << 9), shotY,
                            3, 0, 205, 0, 0,
                            -5 << 10, 0, 0
                    );
                    player[10] = 5;
                }
                keyReleased(0);
                // fall through: stop the paddle unless it keeps sliding
            default:
                if (player[13] == 0) {
                    if (lastDirection == Canvas.LEFT
                            || lastDirection == Canvas.RIGHT) {
                        lastDirection = 0;
                        player[8] = baseSpeed + (player[11]);
                    }
                }
                break;
        }

        if (lastDirection == Canvas.LEFT) {
            player[8] += baseSpeed + (player[11]) >> 3;

            for (int i = 0; i < player[8] >> 10; i++) {
                if (player[2] - 1024 - (player[4] >> 1) <= leftBarWidth << 10) {
                    player[2] = (leftBarWidth << 10) + (player[4] >> 1);
                    player[8] = baseSpeed + (player[11]);
                    break;
                }
                player[2] -= 1024;
            }
        } else if (lastDirection == Canvas.RIGHT) {

            player[8] += baseSpeed + (player[11]) >> 3;
            for (int i = 0; i < player[8] >> 10; i++) {

                if (player[2] + 1024 + (player[4] >> 1) >= (130 << 10)
                        - (rightBarWidth << 10)) {
                    player[2] = (130 << 10) - (rightBarWidth << 10)
                            - (player[4] >> 1);
                    player[8] = baseSpeed + (player[11]);
                    break;
                }
                player[2] += 1024;
            }
        }

        // A paddle pushed down by the ball
        // returns to its rest height
        if (player[3] > floorY) {
            player[3] -= 512;
            if (player[3] < floorY) {
                player[3] = floorY;
            }
        }

        // Weapon cooldown
        if (player[10] > 1) {
            player[10]--;
        }
    }

    private static void tickTimer() {
        final int ts = timeLeft / framesPerSecond;
        if (--timeLeft < 0) {
            timeLeft = 0;
        }
        if (ts != timeLeft / framesPerSecond) {
            needsRedraw = true;
        }
    }

    private void resetPlayer() {
        ballCount = 0;
        floorY = ((130 - sprites[40].getHeight() - bottomBarHeight - 1) - 1) << 10;
        for (int i = 0; i < player.length; i++) {
            player[i] = 0;
        }
        player[1] = 40;
        player[2] = 65 << 10;
        player[3] = floorY;
        player[4] = (sprites[42].getWidth() * 2 + sprites[40].getWidth() + sprites[41]
                .getWidth()) << 10;
        player[5] = 0;
        player[6] = 201;
        player[7] = 2;
        player[8] = baseSpeed;
        player[9] = 0;
        player[10] = 0;
        player[11] = 0;
        player[12] = 0;
        player[13] = 0;
        if (player[12] > 0) {
            scratch = addObject(-1, 0, 0, 0, 0, 223, 0, 0, 0, 0, framesPerSecond);
            objects[scratch][0] = 0;
        }
        spawnBall(null);
        needsRedraw = true;
    }

    private static boolean allObjectsGone() {
        boolean gone = true;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] != -1) {
                gone = false;
                break;
            }
        }
        return gone;
    }

    private static void spawnBall(int copyBall[]) {
        int dx, dy, x, y, frame;
        frame = 36;
        dx = 0;
        dy = 0;
        y = player[3] - (sprites[36].getHeight() << 9) - (1 << 10);
        x = player[2];
        if (copyBall != null) {
            frame = 38;
            x = copyBall[2];
            y = copyBall[3];
            dy = nextRandom(baseSpeed) + baseSpeed / 4;
            dx = baseSpeed + baseSpeed / 4 - dy;
        }
        int id = addObject(frame, x, y, 3, 0, 202, sprites[frame].getHeight() << 9, dx, dy, 1, frame);
        if (id >= 0) {
            objects[id][12] = 0;
            ballCount++;
        }
    }

    private static int[] computeVelocity(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        try {
            if (dx >= 0 && dy <= 0) {
                if (dx > dy * -1) {
                    angleVector[0] = 1024;
                    angleVector[1] = (dy / (dx >> 10));
                } else {
                    angleVector[0] = (dx / (dy >> 10)) * -1;
                    angleVector[1] = -1024;
                }
            }
            if (dx >= 0 && dy >= 0) {
                if (dx >= dy) {
                    angleVector[0] = 1024;
                    angleVector[1] = (dy / (dx >> 10));
                } else {
                    angleVector[0] = (dx / (dy >> 10));
                    angleVector[1] = 1024;
                }
            }
            if (dx <= 0 && dy >= 0) {
                if (dx * -1 <= dy) {
                    angleVector[0] = (dx / (dy >> 10));
                    angleVector[1] = 1024;
                } else {
                    angleVector[0] = -1024;
                    angleVector[1] = (dy / (dx >> 10)) * -1;
                }
            }
            if (dx <= 0 && dy <= 0) {
                if (dx <= dy) {
                    angleVector[0] = -1024;
                    angleVector[1] = (dy / (dx >> 10) * -1);
                } else {
                    angleVector[0] = (dx / (dy >> 10)) * -1;
                    angleVector[1] = -1024;
                }
            }

        } catch (ArithmeticException ex) {
            angleVector[0] = 0;
            angleVector[1] = 0;
            return null;
        }
        return angleVector;
    }

    // drops a bonus if the cell was chosen as a bonus cell
    private static boolean removeFromPickup(int cellId) {
        boolean remove = false;
        boolean found = false;
        for (int i = 0; i < pickupCells.length; i++) {
            if (pickupCells[i] == cellId) {
                pickupCells[i] = -1;
                found = true;
                break;
            }
        }
        if (found) {
            int r = nextRandom(1000);
            int frameId;
            r /= 10;
            int sum = 0;
            int last = spawnWeights[0].length - 1;
            try {
                int k;
                for (k = 0; k < last && (sum += spawnWeights[levelIndex / 10][k]) < r; k++) {
                }
                frameId = k;
            } catch (Exception ex) {
                frameId = nextRandom(13);
            }
            int cc[] = cellCenter(cellId);
            addObject(1 + frameId, cc[0], cc[1], 3, 0, 204, sprites[1 + frameId].getHeight() << 9, 0, baseSpeed, 0, frameId);
            remove = true;
        }
        return remove;
    }

    private void applyUpgrade(int id) {
        switch (id) {
            case 0: // Width ++
                if (player[7] < 3) {
                    player[7]++;
                    player[4] = (sprites[42].getWidth() * player[7] + sprites[40].getWidth() + sprites[41].getWidth()) << 10;
                    player[2] = Math.max(player[2], (leftBarWidth << 10) + (player[4] >> 1));
                    player[2] = Math.min(player[2], ((130 - rightBarWidth) << 10) - (player[4] >> 1));
                }
                break;

            case 1: // Width --
                if (player[7] > 1) {
                    player[7]--;
                    player[4] = (sprites[42].getWidth() * player[7] + sprites[40].getWidth() + sprites[41].getWidth()) << 10;
                }
                break;

            case 2: // Extra life
                lives++;
                if (lives > 9) {
                    lives = 9;
                }
                needsRedraw = true;
                break;

            case 3: // Power ball
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i][6] == 202) {
                        objects[i][10] = 2;
                        objects[i][11] = 56;
                        if (objects[i][0] < 2) {
                            objects[i][1] = 56;
                        } else {
                            objects[i][1] = 56 + 1;
                        }
                    }
                }
                break;

            case 4: // More balls
                scratch = 0;
                scratch2 = -1;
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i][6] == 202) {
                        scratch++;
                        scratch2 = i;
                    }
                }
                if (scratch2 != -1) {
                    for (int i = 0; i < 3 - scratch; i++) {
                        spawnBall(objects[scratch2]);

                    }
                }
                break;

            case 5: // Lasers
                player[10] = 1;
                break;
            case 6: // Paddle keeps sliding
                player[13] = 1;
                break;

            case 7: // Speed ++
                if (player[11] < baseSpeed >> 2) {
                    player[11] += baseSpeed >> 2;
                }
                break;

            case 8: // Speed --
                if (player[11] > -(baseSpeed >> 2)) {
                    player[11] -= baseSpeed >> 2;
                }
                break;

            case 9: // Bottom wall
                player[12] = 1;
                scratch = addObject(-1, 0, 0, 0, 0, 223, 0, 0, 0, 0, framesPerSecond);
                if (scratch >= 0) {
                    objects[scratch][0] = 0;
                    for (int i = 1; i < 6; i++) {
                        objects[scratch][i] = 130 - bottomBarHeight - 2;
                    }
                }
                break;

            case 10: // Bonus
                score += 5;
                totalScore += 5;
                break;

            case 11: // Bonus
                score += 10;
                totalScore += 10;
                break;
            case 12: // Bonus
                score += 20;
                totalScore += 20;
                break;
            default:
                break;
        }
    }

    private void loadImages() {
        objects = new int[70][13];
        for (int i = 0; i < objects.length; i++) {
            objects[i][0] = -1; // dead
        }
        pickupCells = new int[25];
        for (int i = 0; i < pickupCells.length; i++) {
            pickupCells[i] = -1;
        }
        player = new int[20];
        try {
            tileSheet = Image.createImage("/b.png");
            baseSpeed = (11 << 9);
            baseSpeed >>= 1;
        } catch (Exception exception) {
        }
        loadImage(sprites, 0, "logom");
        loadImage(sprites, 1, "bo0");
        loadImage(sprites, 2, "bo1");
        loadImage(sprites, 3, "bo2");
        loadImage(sprites, 4, "bo3");
        loadImage(sprites, 5, "bo4");
        loadImage(sprites, 6, "bo5");
        loadImage(sprites, 7, "bo6");
        loadImage(sprites, 8, "bo7");
        loadImage(sprites, 9, "bo8");
        loadImage(sprites, 10, "bo9");
        loadImage(sprites, 11, "bo10");
        loadImage(sprites, 12, "bo11");
        loadImage(sprites, 13, "bo12");
        bottomBarHeight = 0;
        loadImage(sprites, 15, "ex00");
        loadImage(sprites, 16, "ex01");
        loadImage(sprites, 17, "ex02");
        loadImage(sprites, 18, "ex03");
        loadImage(sprites, 19, "ex04");
        loadImage(sprites, 20, "ex10");
        loadImage(sprites, 21, "ex11");
        loadImage(sprites, 22, "ex12");
        loadImage(sprites, 23, "ex13");
        loadImage(sprites, 24, "ex14");
        loadImage(sprites, 25, "ex20");
        loadImage(sprites, 26, "ex21");
        loadImage(sprites, 27, "ex22");
        loadImage(sprites, 28, "ex23");
        loadImage(sprites, 29, "ex24");
        loadImage(sprites, 30, "fx00");
        loadImage(sprites, 31, "fx01");
        loadImage(sprites, 32, "fx02");
        loadImage(sprites, 33, "fx10");
        loadImage(sprites, 34, "fx11");
        loadImage(sprites, 35, "fx12");
        loadImage(sprites, 36, "pi0");
        loadImage(sprites, 37, "pi1");
        loadImage(sprites, 38, "pi2");
        loadImage(sprites, 39, "pi3");
        loadImage(sprites, 56, "pi4");
        loadImage(sprites, 57, "pi5");
        loadImage(sprites, 40, "pa0");
        loadImage(sprites, 41, "pa1");
        loadImage(sprites, 42, "pa2");
        loadImage(sprites, 43, "c1");
        loadImage(sprites, 44, "c2");
        loadImage(sprites, 45, "s");
        loadImage(sprites, 46, "p");
        loadImage(sprites, 47, "t");
        loadImage(sprites, 48, "bbottom");
        loadImage(sprites, 49, "ramka_srodek");
        loadImage(sprites, 50, "la");
        loadImage(sprites, 51, "ra");
        loadImage(sprites, 52, "ua");
        loadImage(sprites, 53, "da");
        loadImage(sprites, 54, "ok");
        loadImage(sprites, 55, "back");
        loadImage(sprites, 61, "btop");
        topBarHeight = sprites[61].getHeight();
        loadImage(sprites, 62, "bleft");
        leftBarWidth = sprites[62].getWidth();
        loadImage(sprites, 63, "bright");
        rightBarWidth = sprites[63].getWidth();
        try {
            loadImage(frameSprites, 0, "ramka_srodekf");
        } catch (Exception ex) {

        }
        backBuffer = Image.createImage(130, topBarHeight);
        backGraphics = backBuffer.getGraphics();
    }

    private static void loadImage(Image[] images, final int i,
                                  final String img) {
        try {
            images[i] = null;
            images[i] = Image.createImage("/" + img + ".png");
        } catch (final Exception e) {
        }
    }

    private static int addObject(int frame, int x, int y, int anchor, int mirrored, int type, int d0, int d1, int d2, int d3, int d4) {
        int objectId = -1;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i][0] == -1) {
                objects[i][0] = 1;
                objects[i][1] = frame;
                objects[i][2] = x;
                objects[i][3] = y;
                objects[i][4] = anchor;
                objects[i][5] = mirrored;
                objects[i][6] = type;
                objects[i][7] = d0;
                objects[i][8] = d1;
                objects[i][9] = d2;
                objects[i][10] = d3;
                objects[i][11] = d4;
                objectId = i;
                i = objects.length;
            }
        }
        return objectId;
    }

    // a virtual object is not drawn as a sprite; an id of -1 (the pool was full) is left alone
    private static void makeVirtual(int id) {
        if (id >= 0) {
            objects[id][0] = 0;
        }
    }

    private static void removeObject(int id) {
        int obj[] = objects[id];
        obj[0] = -1; // dead
        for (int i = 1; i < obj.length; i++) {
            obj[i] = 0;
        }
    }

    private static void drawPlayer(final Graphics g) {
        int x = player[2] >> 10;
        int y = player[3] >> 10;
        scratch = sprites[player[1] + 2].getWidth();
        scratch3 = scratch * player[7] >> 1;
        scratch2 = x - scratch3;

        for (int i = 0; i < player[7]; i++) {
            drawSprite(g, player[1] + 2, scratch2 + scratch * i, y, 20, 0);
        }
        drawSprite(g, player[1], scratch2,
                y, 24, 0);
        drawSprite(g, player[1] + 1, scratch2 + scratch * player[7],
                y, 20, 0);
        if (player[10] > 0) {
            y--;
            drawSprite(g, 43, scratch2 - 1, y, 40, 0);
            drawSprite(g, 44, scratch2 + scratch * player[7] + 1,
                    y, 36, 0);
        }
        if (player[12] != 0) {
            g.setColor(0x1E00FF);
            scratch = 130 - bottomBarHeight - 1;
            g.drawLine(leftBarWidth, scratch, 130 - rightBarWidth, scratch);
            scratch--;
            g.setColor(0x8676FF);
            g.drawLine(leftBarWidth, scratch, 130 - rightBarWidth, scratch);
            scratch--;
            g.setColor(0xFFFFFF);
            g.drawLine(leftBarWidth, scratch, 130 - rightBarWidth, scratch);
        }
    }

    private static void drawObjects(final Graphics g) {
        int objNum, x, y;
        for (objNum = 0; objNum < objects.length; objNum++) {

            if (objects[objNum][0] > 0) { // visible
                x = objects[objNum][2] >> 10;
                y = objects[objNum][3] >> 10;
                drawSprite(g, objects[objNum][1], x, y, objects[objNum][4], objects[objNum][5]);
            } else if (objects[objNum][0] == 0) { // virtual
                if (objects[objNum][6] == 223) { // 'line' object
                    int floor[] = objects[objNum];
                    g.setColor(0xFFFFFF);
                    int space = (130 - leftBarWidth - rightBarWidth) / 6;
                    int lx = leftBarWidth;
                    g.drawLine(lx, 130 - bottomBarHeight - 3, lx + space,
                            floor[1]);
                    lx += space;
                    g.drawLine(lx, floor[1], lx + space,
                            floor[2]);
                    lx += space;
                    g.drawLine(lx, floor[2], lx + space,
                            floor[3]);
                    lx += space;
                    g.drawLine(lx, floor[3], lx + space,
                            floor[4]);
                    lx += space;
                    g.drawLine(lx, floor[4], lx + space,
                            floor[5]);
                    lx += space;
                    g.drawLine(lx, floor[5], lx + space, 130
                            - bottomBarHeight - 3
                    );
                } else if (objects[objNum][6] == 226) { // laser
                    int obj[] = objects[objNum];
                    if (obj[1] != 0x7fffffff) {
                        int x2, y2;
                        x = obj[1] >> 10;
                        y = obj[2] >> 10;
                        x2 = obj[3] >> 10;
                        y2 = obj[4] >> 10;
                        g.setColor(0x2C3BFF);
                        g.drawLine(x - 2, y, x2 - 2, y2);
                        g.drawLine(x + 2, y, x2 + 2, y2);
                        g.setColor(0x5C68FF);
                        g.drawLine(x - 1, y, x2 - 1, y2);
                        g.drawLine(x + 1, y, x2 + 1, y2);
                        g.setColor(0xFFFFFF);
                        g.drawLine(x, y, x2, y2);
                        x = x2;
                        y = y2;
                        x2 = obj[7] >> 10;
                        y2 = obj[8] >> 10;
                        g.setColor(0x2C3BFF);
                        g.drawLine(x - 2, y, x2 - 2, y2);
                        g.drawLine(x + 2, y, x2 + 2, y2);
                        g.setColor(0x5C68FF);
                        g.drawLine(x - 1, y, x2 - 1, y2);
                        g.drawLine(x + 1, y, x2 + 1, y2);
                        g.setColor(0xFFFFFF);
                        g.drawLine(x, y, x2, y2);
                        x = x2;
                        y = y2;
                        x2 = obj[9] >> 10;
                        y2 = obj[10] >> 10;
                        g.setColor(0x2C3BFF);
                        g.drawLine(x - 2, y, x2 - 2, y2);
                        g.drawLine(x + 2, y, x2 + 2, y2);
                        g.setColor(0x5C68FF);
                        g.drawLine(x - 1, y, x2 - 1, y2);
                        g.drawLine(x + 1, y, x2 + 1, y2);
                        g.setColor(0xFFFFFF);
                        g.drawLine(x, y, x2, y2);
                    }
                }
            }
        }
    }

    private static void drawSprite(Graphics g, int spriteId, int x, int y, int anchor, int mirrored) {
        if (mirrored == 0) {
            g.drawImage(sprites[spriteId], x, y, anchor);
        } else {
            g.drawImage(frameSprites[spriteId - 49], x, y, anchor);
        }
    }

    private static void drawCell(int cellId, boolean clear) {
        int frameId, cellW, cellH, cellX, cellY;
        try {
            frameId = mapCells[cellId];
        } catch (ArrayIndexOutOfBoundsException ex) {
            return;
        }
        cellX = (cellId % mapCols) * (cellW = 10);
        cellY = (cellId / mapCols) * (cellH = 5);

        mapGraphics.setClip(cellX, cellY, cellW, cellH);
        if (clear) {
            drawSprite(mapGraphics, 64, 0, 0, 20, 0);
        }
        if (frameId != 0) {
            // tile values above 24 reuse frames of the tile sheet
            if (--frameId > 23) {
                switch (frameId) {
                    case 24:
                        frameId = 22;
                        break;
                    case 25:
                        frameId = 23;
                        break;
                    case 26:
                        frameId = 22;
                        break;
                    case 27:
                        frameId = 23;
                        break;
                    case 28:
                        frameId = 22;
                        break;
                    case 29:
                        frameId = 23;
                        break;
                    case 30:
                    case 31:
                    case 32:
                        frameId -= 30;
                        break;
                    case 33:
                        frameId = 14;
                        break;
                    default:
                        break;
                }
            }
            mapGraphics.drawImage(tileSheet, cellX, cellY - (frameId * cellH), 20);
        }
    }

    private void buildMapImage() {
        if (mapImage == null) {
            mapImage = Image.createImage(mapCols * 10, mapRows * 5);
            mapGraphics = mapImage.getGraphics();
        }
        mapGraphics.setClip(0, 0, 130 - leftBarWidth - rightBarWidth, 130 - topBarHeight - bottomBarHeight);
        drawSprite(mapGraphics, 64, 0, 0, 20, 0);
        int cells = mapCols * mapRows;
        for (int i = 0; i < cells; i++) {
            drawCell(i, false);
        }
    }

    private boolean startMap(final String mapFile, final int mapId) {
        mapCells = null;
        boolean result = true;
        InputStream resourceAsStream = null;
        try {
            try {
                resourceAsStream = getClass()
                        .getResourceAsStream(
                                new StringBuffer().append("/").append(mapFile)
                                        .append(".MAP").toString());
            } catch (final Exception e) {
                return false;
            }
            // skip the preceding maps, each stored as width, height and cells
            for (int i = 0; i < mapId; i++) {
                resourceAsStream.skip(resourceAsStream.read() * resourceAsStream.read());
            }
            mapCols = resourceAsStream.read();
            mapRows = resourceAsStream.read();
            if (mapCols <= 0 || mapRows <= 0) {
                return false;
            }
            mapCells = new byte[mapCols * mapRows];
            int pos = 0;
            int read;
            do {
                read = resourceAsStream.read(mapCells, pos,
                        mapCells.length - pos
                );
                pos += read;
            } while (read != -1 && pos < mapCells.length);
        } catch (final Exception e) {
            result = false;
            mapCells = null;
        } finally {
            try {
                resourceAsStream.close();
            } catch (final Exception e) {
            }
        }
        return result;
    }

    private void initLevel() {
        for (int i = 0; i < objects.length; i++) {
            removeObject(i);
        }
        totalScore = 0;
        bricksLeft = 0;
        int bricks = 0;

        for (int i = 0; i < mapCells.length; i++) {
            if (mapCells[i] > 0) {
                bricks++;
                if (!(mapCells[i] == 18 || mapCells[i] == 19 || mapCells[i] == 22)) {
                    bricksLeft++;
                }
            }
            switch (mapCells[i]) {
                case 23: // автомат
                    scratch = addObject(23, 0, 0, 0, 0, 221, i, 23, 24, nextRandom(framesPerSecond >> 1), framesPerSecond >> 1);
                    objects[scratch][0] = 0;
                    break;
                case 24: // замена автомата
                    mapCells[i] = 25;
                    scratch = addObject(25, 0, 0, 0, 0, 221, i, 25, 26, nextRandom(framesPerSecond >> 1), framesPerSecond >> 1);
                    objects[scratch][0] = 0;
                    break;
                case 25: // автомат 2
                    mapCells[i] = 27;
                    scratch = addObject(27, 0, 0, 0, 0, 221, i, 27, 28, nextRandom(framesPerSecond >> 1), framesPerSecond >> 1);
                    objects[scratch][0] = 0;
                    break;
                case 26: // замена автомата 2
                    mapCells[i] = 29;
                    scratch = addObject(29, 0, 0, 0, 0, 221, i, 29, 30, nextRandom(framesPerSecond >> 1), framesPerSecond >> 1);
                    objects[scratch][0] = 0;
                    break;
                case 16:
                case 17:
                    scratch = addObject(16, 0, 0, 0, 0, 221, i, 16, 17, nextRandom(framesPerSecond >> 1), framesPerSecond >> 1);
                    objects[scratch][0] = 0;
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < pickupCells.length; i++) {
            pickupCells[i] = -1;
        }
        final int pickups = Math.max(1, (bricks / 100))
                * spawnWeights[levelIndex / 10][spawnWeights[0].length - 1];
        for (int i = 0; i < pickupCells.length; i++) {
            int cell;
            do {
                cell = nextRandom(mapCols * mapRows);
            } while (mapCells[cell] == 0 || (mapCells[cell] > 14 && mapCells[cell] < 19) || mapCells[cell] == 22);
            pickupCells[i] = cell;
            if (i >= pickups) {
                break;
            }
        }
        timeLeft = levelTimes[levelIndex] * framesPerSecond;
    }

    private static int cellAt(int x, int y) {
        y = y >> 10;
        x = x >> 10;

        int column;
        int cell;

        if ((column = (x - leftBarWidth) / 10) < mapCols && column >= 0) {
            if ((cell = ((y - topBarHeight) / 5) * mapCols + column) >= mapCells.length) {
                cell = -1;
            } else if (cell < -1) {
                cell = -1;
            }
        } else {
            cell = -1;
        }
        return cell;
    }

    private static int[] cellCenter(final int cellId) {
        angleVector[1] = topBarHeight + (cellId / mapCols) * 5 + 2;
        angleVector[0] = leftBarWidth + (cellId % mapCols) * 10 + 5;

        angleVector[1] = angleVector[1] << 10;
        angleVector[0] = angleVector[0] << 10;

        return angleVector;
    }

    // lines are separated by '%'; returns the y below the last line drawn
    private static int drawWrappedText(final Graphics g, final String text,
                                       final int x, final int y, final int minY, final int maxY,
                                       final BitmapFont font) {
        final int h = font.lineHeight;
        int bottom = 0;
        final int textLen = text.length();
        int start = 0;
        int yo = y;
        for (int i = 0; i < textLen; i++) {
            if (text.charAt(i) == '%') {
                if (yo + h > minY) {
                    font.drawString(g, text.substring(start, i), x, yo, 17);
                }
                yo += h;
                start = i + 1;
                bottom = yo;
                if (yo > maxY) {
                    return bottom;
                }
            }
        }
        return bottom;
    }

    private static String wrapText(String text, int width, final char line,
                                   final BitmapFont font) {
        StringBuffer wText = new StringBuffer();
        int wWidth = 0;
        boolean flag = false;
        int pos = 0;
        String s2 = null;
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) != ' ' && ch != line) {
                wText.append(ch);
                wWidth += font.charAdvance(ch);
            }
            if (ch == line) {
                wText.append(line);
                if (!flag) {
                    wWidth = 0;
                    pos = i;
                }
            }
            if (ch != ' ' && i + 1 != text.length() && ch != line) {
                continue;
            }
            wWidth += font.charAdvance(' ');
            if (wWidth > width) {
                if (flag) {
                    s2 = wText.toString().substring(0, pos);
                    s2 += line;
                    flag = false;
                    wText = new StringBuffer(s2);
                    i = pos;
                    wWidth = 0;
                } else {
                    wText.append(line);
                    pos = i;
                    wWidth = 0;
                    flag = false;
                }
            } else {
                if (ch == ' ') {
                    wText.append(' ');
                }
                if (ch == line) {
                    wWidth = 0;
                }
                pos = i;
                flag = true;
            }
        }

        // Break text into smaller text parts
        char ch;
        int lineWidth = 0;
        int lineLength = 0;
        for (int i = 0; i < wText.length(); i++) {
            if ((ch = wText.charAt(i)) == line) {
                lineWidth = 0;
                lineLength = 0;
                continue;
            }
            lineWidth += font.charAdvance(ch);
            lineLength++;
            if (lineWidth > width) {
                i = i - lineLength / 2;
                wText.insert(i, line);
                lineWidth = 0;
                lineLength = 0;
            }
        }
        if (wText.charAt(wText.length() - 1) != line) {
            wText.append(line);
        }
        if (wText.charAt(0) == line) {
            wText.insert(0, ' ');
        }
        return wText.toString();
    }

    private static void wrapTexts(String strings[], int width) {
        strings[strings.length - 1] = wrapText(
                strings[strings.length - 1], width, '%', largeFont
        );
        strings[strings.length - 5] = wrapText(
                strings[strings.length - 5], width, '%', largeFont
        );
        strings[strings.length - 6] = wrapText(
                strings[strings.length - 6], width, '%', largeFont
        );
        strings[strings.length - 7] = wrapText(
                strings[strings.length - 7], 125, '%', largeFont
        );
        strings[strings.length - 8] = wrapText(
                strings[strings.length - 8], 125, '%', largeFont
        );
        strings[strings.length - 9] = wrapText(
                strings[strings.length - 9], 125, '%', largeFont
        );
        strings[strings.length - 10] = wrapText(
                strings[strings.length - 10], 125, '%', largeFont
        );
        strings[strings.length - 11] = wrapText(
                strings[strings.length - 11], 125, '%', largeFont
        );
        strings[strings.length - 12] = wrapText(
                strings[strings.length - 12], width, '%', largeFont
        );
        strings[strings.length - 13] = wrapText(
                strings[strings.length - 13], 125, '%', largeFont
        );
    }

    private static int nextRandom(final int bound) {
        if (bound <= 0) {
            return 0;
        }

        if ((bound & -bound) == bound) // i.e., bound is a power of 2
        {
            return (int) ((bound * (long) (random.nextInt() >>> 1)) >> 31);
        }

        int val;
        int val2;
        do {
            val = random.nextInt() >>> 1;
            val2 = val % bound;
        } while (val - val2 + (bound - 1) < 0);

        return val2;
    }

    private static void sleepFrame(Thread thread, long t0) {
        final int sleep = frameDelayMs - (int) (System
                .currentTimeMillis() - t0);
        final int sleepTime = Math.max(sleep, 7);
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
        }
    }

    private static void vibrate(int t) {
        try {
            Display.getDisplay(midlet).vibrate(t);
        } catch (final Exception e) {
        }
    }
}
