package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Assets;
import game.play.Creature;
import support.Game;
import text.ResourceUtil;

public class SettingsTest {
    @Test
    public void settingsAndRecordsLastAcrossStarts() {
        GameScreen s = Game.start("src/test/resources/full.jad");
        Game.until(4, 15000);
        Game.key(Game.FIRE);
        Game.until(64, 5000);
        Game.key(Game.FIRE);
        Game.until(5, 5000);
        // Unlike Game.toMainMenu, DOWN takes the second answer on menu 5, which must leave setting
        // 1 at 0, both now and after the restart below.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(6, 10000);
        assertEquals(0, s.getSetting(1));
        // A new avatar, confirmed.
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(44, 3000);
        Game.keys(Game.DOWN, 2);
        // Read before SOFT_RIGHT confirms, so the avatar stored later can be compared with this
        // icon.
        int avatar = s.getFocusedItem().getChild(0).getIconId();
        Game.key(Game.SOFT_RIGHT);
        Game.until(6, 3000);
        assertEquals(avatar, Creature.getLocal().getAvatar());

        // Pausing at the table sends the game to the menus with the notice.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(7, 3000);
        Game.key(Game.FIRE);
        Game.until(56, 3000);
        Game.key(Game.FIRE);
        Game.until(54, 3000);
        Game.keys(Game.DOWN, 3);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
        // Pause and resume with the loop stopped; the frames run by Game.until must then bring up
        // menu 60 in state 13.
        s.pause();
        s.resume();
        s.stopLoop();
        Game.until(60, 3000);
        assertEquals(13, s.getState());
        Game.key(Game.SOFT_LEFT);
        Game.until(6, 3000);

        // Started again: no language list, no intro, the same sound choice and avatar.
        s = Game.restart();
        Game.until(5, 15000);
        assertEquals(0, s.getSetting(1));
        assertEquals(0, s.getSetting(3));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(6, 10000);
        assertEquals(avatar, Creature.getLocal().getAvatar());

        // A stored name that is not letters and digits wipes the records: the first start again.
        Assets.saveRecord(2, new int[] {'a', ' ', '!'});
        // Record 2 holds the name as char codes; the space and '!' fail the check at start, so
        // menu 4 shows again and record 3 is gone.
        s = Game.restart();
        Game.until(4, 15000);
        assertNull(Assets.loadRecord(3));
        assertEquals(ResourceUtil.getText(352), s.getPlayerName(false));
        Game.toMainMenu();

        // Exit: the exit screen for its time, then the program ends.
        Game.keys(Game.DOWN, 5);
        Game.key(Game.FIRE);
        Game.until(59, 3000);
        assertEquals(16, s.getState());
        // At most 100 frames, so a program that never stops fails the assertion instead of
        // hanging.
        for (int i = 0; i < 100 && s.isRunning(); i++) {
            Game.frame();
        }
        assertFalse(s.isRunning());
        assertTrue(s.getTurnState() != null);
    }
}
