/*
 * Checks the game's Controller across name-ordered tests that share one state. Sound starts off
 * and plays nothing, and turning it on starts the page requested while it was off. Playing on a
 * second channel stops the first, and hide silences a channel until show resumes it. Answering the
 * sound prompt with the left soft key turns sound on for the menu music.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound rules: the prompt's answer switches sound, a page plays on its channel, hide and show stop and resume. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static Controller sound;

    @BeforeClass
    public static void start() throws Exception {
        sound = Phone.start().controller;
        Phone.waitFor("the language menu", () -> (Integer) Phone.get("loadStep") == 2);
    }

    @Test
    public void a_withSoundOffNothingPlays() {
        assertFalse(sound.isSoundOn());
        sound.play(0, 1048, -1, 0);
        assertFalse(sound.isPlaying(0));
    }

    @Test
    public void b_withSoundOnThePagePlaysOnItsChannelAlone() {
        sound.setSoundOn(true);
        // Only turning sound on starts channel 0, which plays the page requested in the first
        // test.
        assertTrue(sound.isPlaying(0));
        sound.play(1, 15360, -1, 0);
        assertTrue(sound.isPlaying(1));
        // One channel plays at a time.
        assertFalse(sound.isPlaying(0));
        sound.configure(2, 17409, 1, 0);
        // Configure alone does not start the channel.
        assertFalse(sound.isPlaying(2));
    }

    @Test
    public void c_hideStopsAndShowResumes() {
        sound.hide();
        assertFalse(sound.isPlaying(1));
        sound.run();
        // Calling run while hidden does not restart the channel.
        assertFalse(sound.isPlaying(1));
        sound.show(1);
        assertTrue(sound.isPlaying(1));
        sound.setSoundOn(false);
        assertFalse(sound.isPlaying(1));
    }

    @Test
    public void d_thePromptsAnswerSwitchesSound() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound question", () -> GameScreen.state == 8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameScreen.state == 80, 30000);
        assertTrue(sound.isSoundOn());
        Phone.waitFor("the menu music", () -> sound.isPlaying(0));
    }
}
