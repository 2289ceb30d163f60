/*
 * Starts the full game and reads which cues play. It checks that menu music, cue 0, plays, that
 * command 14 sets setting 1 to 0 and stops it, that a cue asked for while muted does not start,
 * and that 14 with parameter 1 brings the music back within three frames.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sound.mmapi.Sound;
import support.Game;

public class SoundTest {
    private static boolean playing(ScreenBase s, int cue) throws Exception {
        // The Sound object sits in a private field of ScreenBase, so it is read by reflection.
        java.lang.reflect.Field f = ScreenBase.class.getDeclaredField("sound");
        f.setAccessible(true);
        return ((Sound) f.get(s)).isPlaying(cue);
    }

    @Test
    public void menuMusicPlaysAndTheSoundChoiceMutesIt() throws Exception {
        ScreenBase s = Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        for (int i = 0; i < 10; i++) {
            Game.frame();
        }
        assertTrue(playing(s, 0));
        // A second request of the cue playing changes nothing.
        s.playCue(0);
        assertTrue(playing(s, 0));

        s.handleCommand(14);
        assertEquals(0, s.getSetting(1));
        assertFalse(playing(s, 0));
        s.playCue(8);
        Game.frame();
        assertFalse(playing(s, 8));

        s.handleCommand(14 | 1 << 10);
        for (int i = 0; i < 3; i++) {
            Game.frame();
        }
        assertTrue(playing(s, 0));
    }
}
