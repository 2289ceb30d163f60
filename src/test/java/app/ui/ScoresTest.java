/*
 * Logs in and checks that the score screens show the server's values: the player's rank line, a
 * rankings row reading "#n KIM" with 1,000, and the statistics' bankroll and zero. The row helper
 * reads one cell's text from list node 56.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Game;
import text.ResourceUtil;
import widget.UiNode;

public class ScoresTest {
    /**
     * Row i's cell text, read through node 56's children and the text id of the given cell.
     */
    private static String row(GameScreen s, int i, int cell) {
        return ResourceUtil.getText(s.getMenuRoot().findById(56).getChild(i).getChild(cell).getTextId());
    }

    @Test
    public void rankingsAndStatisticsShowTheServersValues() {
        GameScreen s = OnlineTest.logIn("kim");
        // Scores: the player's rank, then the high scores.
        Game.keys(Game.DOWN, 6);
        Game.key(Game.FIRE);
        Game.until(23, 5000);
        // Menu 23 opens under 11, so SOFT_LEFT must come back to 11.
        assertEquals(11, s.parentMenuOf(23));
        Game.key(Game.SOFT_LEFT);
        Game.until(11, 3000);
        assertTrue(ResourceUtil.getText(7).indexOf(" 1000 ") > 0);

        // Rankings: "#rank name" and the amount, under title 291.
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(23, 5000);
        assertEquals(291, s.getMenuRoot().findById(8).getTextId());
        UiNode list = s.getMenuRoot().findById(56);
        boolean found = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Any rank number matches; once a row matches, found stays true.
            found |= row(s, i, 0).matches("#[0-9]+ KIM") && row(s, i, 1).equals("1,000");
        }
        assertTrue(found);

        // Statistics: the bankroll the server keeps.
        Game.key(Game.SOFT_LEFT);
        Game.until(11, 3000);
        Game.keys(Game.DOWN, 4);
        Game.key(Game.FIRE);
        Game.until(22, 5000);
        // The statistics reuse list node 56: cell 1 of row 0 holds the bankroll, and cell 1 of row
        // 1 holds zero.
        assertEquals(GameScreen.formatMoney(1000), row(s, 0, 1));
        assertEquals("0", row(s, 1, 1));
    }
}
