package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Assets;
import support.Game;

public class TournamentTest {
    @Test
    public void aLevelWonOrLostIsKept() {
        GameScreen s = Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(7, 3000);
        // The game settings of the quick game also pace the tournament: fast.
        Game.key(Game.FIRE);
        Game.until(56, 3000);
        Game.key(Game.FIRE);
        Game.until(54, 3000);
        Game.keys(Game.RIGHT, 2);
        Game.key(Game.SOFT_LEFT);
        Game.until(56, 3000);
        Game.key(Game.SOFT_LEFT);
        Game.until(7, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(8, 3000);
        Game.key(Game.FIRE);
        Game.until(57, 3000);
        assertEquals(0, s.getFocusIndex());
        Game.key(Game.FIRE);
        Game.until(43, 5000);
        // All in whenever the dealer offers it, until one side holds all the chips.
        long end = System.currentTimeMillis() + 240000;
        while (s.currentMenu() != 58) {
            assertTrue("the level did not end", System.currentTimeMillis() < end);
            if (Game.myTurn()) {
                // With option 22 offered, four UPs move the focus onto it before FIRE; otherwise
                // FIRE takes whatever is focused.
                if (s.getTurnState().hasOption(22)) {
                    Game.keys(Game.UP, 4);
                }
                Game.key(Game.FIRE);
            } else if (s.isRevealPhase()) {
                Game.key(Game.FIRE);
            }
            Game.frame();
        }
        Game.until(58, 3000);
        int[] saved = Assets.loadRecord(4);
        boolean won = saved[0] == 1;
        // A loss stores zeros; a win stores 1 with the current and best score.
        assertArrayEquals(won ? new int[] {1, TourProgress.getScore(), TourProgress.getBest()} : new int[] {0, 0, 0}, saved);
        assertTrue(!won || TourProgress.getScore() > 0);
        Game.key(Game.SOFT_RIGHT);
        // A win returns to the level screen with the next level focused; a loss returns to menu 8.
        Game.until(won ? 57 : 8, 3000);
        assertEquals(saved[0], s.getFocusIndex());

        // Started again, the tournament goes on from the saved level.
        s = restartToLevel(won);
        assertEquals(saved[0], s.getFocusIndex());
        assertEquals(saved[1], TourProgress.getScore());
    }

    // Starts the program again and opens the tournament's level screen; with a level won, the
    // tournament menu offers Continue first.
    static GameScreen restartToLevel(boolean won) {
        GameScreen s = Game.restart();
        Game.until(5, 15000);
        Game.key(Game.FIRE);
        Game.until(6, 10000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(7, 3000);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(8, 3000);
        Game.key(Game.FIRE);
        // Menu 9 with Continue first shows only after a win; FIRE takes Continue.
        if (won) {
            Game.until(9, 3000);
            Game.key(Game.FIRE);
        }
        Game.until(57, 3000);
        return s;
    }
}
