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
        OnlineTest.playToResults(s);
        // The time the results' timer would end is taken before continuing.
        long results = System.currentTimeMillis() + s.getTurnState().getTimeLeft();
        while (s.isRevealPhase()) {
            Game.key(Game.FIRE);
        }
        long end = System.currentTimeMillis() + 90000;
        while (!Game.myTurn()) {
            assertTrue("no turn", System.currentTimeMillis() < end);
            Game.frame();
        }
        // Frames run until a second past that time, so a leftover results timer would have ended
        // the turn.
        while (System.currentTimeMillis() < results + 1000) {
            Game.frame();
        }
        assertTrue(Game.myTurn() && !s.isEndPhase());
    }
}
