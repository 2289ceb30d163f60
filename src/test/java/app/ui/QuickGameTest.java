/*
 * Drives a single-player quick game from the main menu: a table picked on the carousel, settings
 * picked on a grid, four filled seats checked, then two hands played by check or fold. Each hand
 * checks the offered options, the marked cards and the winner's payout. Then the test goes all in
 * through the slider and leaves the table for the main menu. The field s is shared by the test and
 * playHand, so the test must set it before playHand runs.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.play.Creature;
import support.Game;

public class QuickGameTest {
    private GameScreen s;

    // Plays on with check, or fold when there is a bet, until the results of a hand show, then
    // takes them away.
    private void playHand() {
        // A 90-second limit makes a hand that never reaches its results fail instead of hanging.
        long end = System.currentTimeMillis() + 90000;
        while (!s.isRevealPhase()) {
            assertTrue("no results", System.currentTimeMillis() < end);
            if (Game.myTurn()) {
                // options[0] is the count, and entries 1 to count are the option codes.
                int[] options = s.getTurnState().getActionInfo();
                for (int i = 1; i <= options[0]; i++) {
                    int o = options[i];
                    assertTrue(o == 19 || o == 20 || o == 21 || o == 22 || o == 31);
                }
                // Exactly one of 19 and 31 is offered; with 31, DOWN moves off the default before
                // FIRE.
                assertTrue(s.getTurnState().hasOption(19) != s.getTurnState().hasOption(31));
                if (s.getTurnState().hasOption(31)) {
                    Game.key(Game.DOWN);
                }
                Game.key(Game.FIRE);
            }
            Game.frame();
        }
        assertTrue(s.recordCount > 1);
        int winner = 0;
        // This loop has no bound, so at least one record must have a positive value.
        while (s.recordValues[winner] <= 0) {
            winner++;
        }
        Creature w = Creature.getAtSeat(s.recordIds[winner]);
        // Chips are read before the results close, so the final assert sees the payout added: 1000
        // before with a value of 200 must end at 1200.
        long before = w.getChips();
        // The best five of the local player's shown cards are marked (all of them when the hand
        // ended before the flop).
        int marked = 0;
        int shown = 0;
        for (int i = 0; i < s.recordCount; i++) {
            for (int slot = 0; slot < 7; slot++) {
                marked += s.isActiveRecord(i) && s.isCardMarked(i, slot) ? 1 : 0;
                shown += s.isActiveRecord(i) && s.getCard(i, slot) != -1 ? 1 : 0;
            }
        }
        // With 2 cards shown before the flop, 2 are marked; with 7 shown, 5 are marked.
        assertTrue(marked == 0 || marked == Math.min(5, shown));
        while (s.isRevealPhase()) {
            Game.key(Game.FIRE);
        }
        assertEquals(before + s.recordValues[winner], w.getChips());
    }

    @Test
    public void quickGameFromTheMenuToLeavingTheTable() {
        s = Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(7, 3000);
        Game.key(Game.FIRE);
        Game.until(56, 3000);
        // The carousel wraps: from focus 1, two LEFT steps go 1, 0, then 6.
        assertEquals(7, s.getMenuRoot().findById(56).getChildCount());
        Game.key(Game.RIGHT);
        assertEquals(1, s.getFocusIndex());
        Game.keys(Game.LEFT, 2);
        assertEquals(6, s.getFocusIndex());
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.until(54, 3000);
        Game.keys(Game.RIGHT, 2);
        assertEquals(2, s.getSelectRow());
        Game.key(Game.DOWN);
        Game.keys(Game.RIGHT, 4);
        assertEquals(4, s.getSelectCol());
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
        assertEquals(14, s.getState());
        // Seat 2 may fill after the table opens, so frames run until it has a player before seats
        // 0 to 3 are checked.
        while (Creature.getAtSeat(2) == null) {
            Game.frame();
        }
        for (int seat = 0; seat < 4; seat++) {
            assertTrue(Creature.getAtSeat(seat).getName().length() > 0);
            assertTrue(Creature.getAtSeat(seat).getChips() > 0);
        }

        playHand();
        playHand();

        // All in through the slider: its top step is the whole stack, and a step up from there is refused.
        while (!(Game.myTurn() && s.getTurnState().hasOption(21))) {
            Game.frame();
        }
        long stack = Creature.getLocal().getChips();
        Game.key(Game.UP);
        Game.keys(Game.RIGHT, 5);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        // Status 6 with zero chips is the all-in state checked here, waited for over up to 40
        // frames.
        for (int i = 0; i < 40 && Creature.getLocal().getStatus() != 6; i++) {
            Game.frame();
        }
        assertEquals(6, Creature.getLocal().getStatus());
        assertEquals(0, Creature.getLocal().getChips());
        assertTrue(Creature.getLocal().getLastBet() <= stack);

        // The side menu's last entry for a single player leaves the table.
        while (s.isRevealPhase() || s.getTurnState().getPhase() == 7) {
            Game.key(Game.FIRE);
        }
        if (s.getState() == 14) {
            Game.key(Game.SOFT_RIGHT);
            Game.keys(Game.UP, 3);
            Game.key(Game.FIRE);
            Game.until(51, 3000);
            Game.key(Game.FIRE);
        }
        Game.until(6, 5000);
        assertEquals(13, s.getState());
    }
}
