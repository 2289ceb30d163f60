package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import core.Assets;
import support.Game;

public class TournamentContinueTest {
    // Two levels won and kept: after a restart, Continue from the tournament menu opens Gold.
    @Test
    public void continueOpensTheLevelAfterTwoWon() {
        Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        // Record 4 in the form TournamentTest checks: {levels won, score, best}; the focus index
        // follows the first value.
        Assets.saveRecord(4, new int[] {2, 680, 680});
        GameScreen s = TournamentTest.restartToLevel(true);
        assertEquals(2, s.getFocusIndex());
    }
}
