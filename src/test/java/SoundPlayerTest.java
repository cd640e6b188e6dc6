/*
 * Exercises SoundPlayer alone: loading sounds into a fixed number of slots, switching the single
 * live player between sounds, and replaying a sound whose player has no volume control. The phone
 * is started first, and tests that play sounds release them when done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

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
        // load returns the slot it used, or -1 once every slot is full. It stores the name with a
        // leading slash.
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

    @Test
    public void playsAPlayerThatHasNoVolumeControl() throws Exception {
        // Writes 16000 silent bytes of 8 kHz, 8-bit mono WAV, two seconds, beside the test classes
        // so load can find it.
        File wav = new File(getClass().getResource("/").toURI().resolve("silence.wav"));
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), format, 16000),
                AudioFileFormat.Type.WAVE, wav);
        SoundPlayer sound = new SoundPlayer(1);
        sound.load("silence.wav", "audio/x-wav");
        sound.play(0, 1);
        Player first = sound.player;
        // Playing the sound that is already current keeps the same player instead of replacing it.
        sound.play(0, 1);
        assertEquals(0, sound.currentIndex);
        assertSame(first, sound.player);
        sound.releaseAll();
    }
}
