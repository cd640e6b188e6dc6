/*
 * Drives the main menu and its pages with key presses while the game loop runs. The tests share
 * one started phone, and JUnit fixes no order, so a test that changes menuIndex or the sound flags
 * puts them back at its end. Item 0, Continue, is reachable only while lives holds a count;
 * Integer.MIN_VALUE means there is no game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void startShowsSplashThenMenuWithMusic() {
        assertEquals(1, Phone.firstState);
        assertEquals(10, GameCanvas.state);
        assertEquals(1, GameCanvas.menuIndex);
        assertEquals(Player.STARTED, Phone.canvas.sound.player.getState());
    }

    @Test
    public void arrowsCycleTheItemsAndSkipContinueWithoutGame() {
        // With no game, RIGHT from item 1 visits 2 to 5 and wraps to 1, and LEFT from 1 wraps to
        // 5. Once lives is 2, LEFT from 1 reaches 0.
        int[] right = {2, 3, 4, 5, 1};
        for (int item : right) {
            Phone.press(Phone.RIGHT);
            assertEquals(item, GameCanvas.menuIndex);
        }
        Phone.press(Phone.LEFT);
        assertEquals(5, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        GameCanvas.lives = 2;
        Phone.press(Phone.LEFT);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        GameCanvas.lives = Integer.MIN_VALUE;
        assertEquals(1, GameCanvas.menuIndex);
    }

    @Test
    public void recordsPageOpensAndBackReturns() {
        GameCanvas.menuIndex = 2;
        Phone.step(Phone.FIRE, 400);
        assertEquals(6, GameCanvas.recordNames.size());
        Phone.step(Phone.BACK, 10);
        GameCanvas.menuIndex = 1;
    }

    @Test
    public void settingsToggleMusicSoundAndVibration() {
        GameCanvas.menuIndex = 3;
        // In settings, item 0 toggles music: turning it off leaves no player, turning it on starts
        // a new one. DOWN then FIRE toggle sound and vibration. DOWN from item 2 wraps to 0 and UP
        // from 0 to 2, so there are three items, and BACK lands on menu item 3.
        Phone.step(Phone.FIRE, 300);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.musicOn);
        assertNull(Phone.canvas.sound.player);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.musicOn);
        assertEquals(Player.STARTED, Phone.canvas.sound.player.getState());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.soundOn);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(GameCanvas.vibrationOn);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuIndex);
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.menuIndex);
        Phone.step(Phone.BACK, 10);
        assertEquals(3, GameCanvas.menuIndex);
        GameCanvas.soundOn = GameCanvas.vibrationOn = true;
        GameCanvas.menuIndex = 1;
    }

    @Test
    public void helpOpensEachPageAndPageThreeHandsOnTheLink() {
        final Vector<String> messages = new Vector<String>();
        // Opening the link on help page three shows up as an emulator Message. The listener
        // collects the texts so the test can check the link ends with texts[32] while the game
        // stays in 603.
        Message.addListener((level, title, text, cause) -> messages.add(text));
        GameCanvas.menuIndex = 5;
        Phone.step(Phone.FIRE, 600);
        for (int page = 601; page <= 603; page++) {
            assertEquals(page - 601, GameCanvas.menuIndex);
            Phone.press(Phone.FIRE);
            Phone.waitForState(page);
            if (page == 603) {
                Phone.press(Phone.OK);
                Phone.waitFor("the link", () -> !messages.isEmpty());
                assertTrue(messages.get(0).endsWith(GameCanvas.texts[32]));
                assertEquals(603, GameCanvas.state);
            }
            Phone.step(Phone.BACK, 600);
            assertEquals(page - 601, GameCanvas.menuIndex);
            Phone.press(Phone.DOWN);
        }
        Phone.step(Phone.BACK, 10);
        GameCanvas.menuIndex = 1;
    }
}
