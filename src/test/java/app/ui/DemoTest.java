package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Assets;
import support.Game;
import text.ResourceUtil;

public class DemoTest {
    private static void toMainMenu() {
        Game.until(5, 25000);
        Game.key(Game.FIRE);
        Game.until(6, 15000);
    }

    // Single player's quick game: the first table only, played fast with deep stacks.
    private static void startQuickGame() {
        Game.key(Game.FIRE);
        // Once the demo's limit is reached, fire opens menu 16 instead of the setup, and there is
        // nothing to start.
        if (Game.screen().currentMenu() == 16) {
            return;
        }
        Game.until(7, 3000);
        Game.key(Game.FIRE);
        Game.until(56, 3000);
        // In the demo one step right lands on index 0.
        Game.key(Game.RIGHT);
        assertEquals(0, Game.screen().getFocusIndex());
        Game.key(Game.FIRE);
        Game.until(54, 3000);
        // The same path as QuickGameTest's setup: row 2, column 4 of menu 54, then confirm.
        Game.keys(Game.RIGHT, 2);
        Game.key(Game.DOWN);
        Game.keys(Game.RIGHT, 4);
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
    }

    @Test
    public void theDemoStopsAfterFiveGames() {
        GameScreen s = Game.start("src/test/resources/demo.jad");
        // The attention text first, then the language list, the carrier's notice and the intro.
        for (int i = 0; i < 20 && s.getState() != 1; i++) {
            Game.frame();
        }
        assertEquals(1, s.getState());
        Game.key(Game.FIRE);
        Game.until(4, 15000);
        Game.key(Game.FIRE);
        Game.until(63, 5000);
        // In the demo build texts 400 and 401 are the same.
        assertEquals(ResourceUtil.getText(400), ResourceUtil.getText(401));
        Game.key(Game.FIRE);
        Game.until(64, 5000);
        Game.key(Game.FIRE);
        toMainMenu();
        assertTrue(ResourceUtil.getText(0).endsWith(ResourceUtil.getText(379)));
        assertFalse(s.getMenuRoot().findById(56).getChild(0).isVisible());

        startQuickGame();
        // Five games must finish within 400 s.
        long end = System.currentTimeMillis() + 400000;
        while (s.currentMenu() != 16) {
            assertTrue("no limit", System.currentTimeMillis() < end);
            boolean turn = Game.myTurn();
            if (turn || s.isRevealPhase()) {
                Game.key(Game.FIRE);
                // Each turn opens on its default option, check or call, which acts at once.
                assertTrue(!turn || s.getTurnState().isActionSent());
            } else if (s.currentMenu() == 6) {
                // A game over before the limit: the next game.
                OnlineTest.closeNotices(s);
                startQuickGame();
            }
            Game.frame();
        }
        // Record 5 holds 5, the number of games at the limit, and record 6 holds 1. The restart
        // below still stops at the limit.
        assertArrayEquals(new int[] {5}, Assets.loadRecord(5));
        assertArrayEquals(new int[] {1}, Assets.loadRecord(6));

        // Started again: no attention text but the carrier's notice, and single player stops at the limit.
        s = Game.restart();
        // After the restart state 1 is not shown, and menu 63 comes first.
        Game.until(63, 15000);
        Game.key(Game.FIRE);
        toMainMenu();
        Game.key(Game.FIRE);
        Game.until(16, 3000);
    }
}
