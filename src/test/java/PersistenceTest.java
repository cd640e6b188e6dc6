/*
 * Checks that game progress, settings and records survive a restart through the file-backed record
 * store. Each test points user.home at a freshly deleted folder, so the store starts empty. It
 * then starts the MIDlet again on the same folder and checks what is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PersistenceTest {
    @Test
    public void exitSavesAndNewStartRestores() throws Exception {
        startOnNewPhone();
        Phone.toLevel();
        GameCanvas.levelIndex = 7;
        GameCanvas.lives = 2;
        GameCanvas.score = 345;
        GameCanvas.totalScore = 45;
        GameCanvas.musicOn = false;
        GameCanvas.recordNames.setElementAt("BEST", 0);
        GameCanvas.recordScores.setElementAt(900, 0);
        // Record 3 holds level, lives and score as ints. Score 345 with totalScore 45 is stored as
        // 300.
        Phone.step(Phone.FIRE, 200);
        Phone.step(Phone.OK, 10);
        GameCanvas.menuIndex = 4;
        Phone.press(Phone.FIRE);
        // Menu item 4 exits; the game thread is cleared and state 666 is reached before the store
        // is read.
        Phone.waitFor("the exit", () -> GameCanvas.gameThread == null && GameCanvas.state == 666);

        RecordStore store = RecordStore.openRecordStore("LostBraker", false);
        DataInputStream game = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        assertEquals(7, game.readInt());
        assertEquals(2, game.readInt());
        assertEquals(300, game.readInt());
        store.closeRecordStore();

        // a new start: the phone's memory is fresh, the record store is kept
        GameCanvas.transitionSpeed = 0;
        // The statics outlive a start in this JVM, so they are reset by hand; only the store files
        // carry over.
        GameCanvas.mapCells = null;
        GameCanvas.levelIndex = -1;
        GameCanvas.lives = Integer.MIN_VALUE;
        GameCanvas.score = 0;
        GameCanvas.menuIndex = 1;
        GameCanvas.musicOn = true;
        Phone.start("--rms", "file");
        assertEquals(0, GameCanvas.menuIndex);
        assertEquals(7, GameCanvas.levelIndex);
        assertEquals(2, GameCanvas.lives);
        assertEquals(300, GameCanvas.score);
        assertFalse(GameCanvas.musicOn);
        assertNull(Phone.canvas.sound.player);
        assertEquals("BEST", GameCanvas.recordNames.elementAt(0));
        assertEquals(900, ((Integer) GameCanvas.recordScores.elementAt(0)).intValue());
        // With a saved game the menu opens on Continue, and FIRE resumes straight at level 7.
        Phone.step(Phone.FIRE, 199);
        assertEquals(7, GameCanvas.levelIndex);
    }

    @Test
    public void storeLeftEmptyByAFirstStartReadsAsNew() throws Exception {
        startOnNewPhone();
        // switched off before the game's own Exit: nothing is saved, its three records stay empty
        GameCanvas.recordStore.closeRecordStore();
        Phone.start("--rms", "file");
        // Records left empty read as a new store: six default entries, the last named EMPTY.
        assertEquals(6, GameCanvas.recordScores.size());
        assertEquals("EMPTY", GameCanvas.recordNames.lastElement());
        Phone.toLevel();
        GameCanvas.lives = 0;
        Phone.press(Phone.FIRE);
        Phone.loseBall(206);
        Phone.waitForState(210);
        Phone.step(Phone.OK, 10);
    }

    private static void startOnNewPhone() {
        File home = new File("target/phone");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("--rms", "file");
    }

    private static void delete(File file) {
        // listFiles gives null for a file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
