package app.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Game;

public class ResultsTest {
    // Continue on a hand's results: the next hand's turn stays on screen after the results' timer
    // would have run out.
    @Test
    public void afterContinueTheNextTurnStays() {
        GameScreen s = OnlineTest.logIn("rue");
        OnlineTest.sitDown(s);
        long end = System.currentTimeMillis() + 90000;
        while (!s.isRevealPhase()) {
            assertTrue("no results", System.currentTimeMillis() < end);
            if (Game.myTurn()) {
                if (s.getTurnState().hasOption(31)) {
                    Game.key(Game.DOWN);
                }
                Game.key(Game.FIRE);
            }
            Game.frame();
        }
        long results = System.currentTimeMillis() + s.getTurnState().getTimeLeft();
        while (s.isRevealPhase()) {
            Game.key(Game.FIRE);
        }
        while (!Game.myTurn()) {
            assertTrue("no turn", System.currentTimeMillis() < end);
            Game.frame();
        }
        while (System.currentTimeMillis() < results + 1000) {
            Game.frame();
        }
        assertTrue(Game.myTurn() && !s.isEndPhase());
    }
}
