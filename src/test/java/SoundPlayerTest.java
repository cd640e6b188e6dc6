import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundPlayerTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void loadFillsFreeSlotsUntilFull() {
        SoundPlayer sound = new SoundPlayer(2);
        assertEquals(0, sound.load("s0", "audio/midi"));
        assertEquals(1, sound.load("s2", "audio/midi"));
        assertEquals(-1, sound.load("s1", "audio/midi"));
        assertEquals("/s2", sound.paths[1]);
    }

    @Test
    public void playingAnotherIdReleasesTheFirst() {
        SoundPlayer sound = new SoundPlayer(2);
        sound.load("s0", "audio/midi");
        sound.load("s2", "audio/midi");
        sound.play(0, 1);
        Player first = sound.player;
        assertEquals(Player.STARTED, first.getState());
        sound.play(1, 1);
        assertEquals(Player.CLOSED, first.getState());
        assertTrue(sound.player != first);
        assertEquals(1, sound.currentIndex);
        sound.releaseAll();
    }
}
