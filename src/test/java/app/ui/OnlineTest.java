package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import core.Assets;
import online.GameHost;
import support.Game;
import support.Server;
import text.ResourceUtil;

public class OnlineTest {
    static void closeNotices(GameScreen s) {
        // Bounded at 200 rounds. Fire is pressed only while the panel shows, so no key reaches the
        // screen beneath while it moves.
        for (int i = 0; i < 200 && (s.isPanelMoving() || GameHost.getInstance().noticeCount() > 0); i++) {
            if (s.panelVisible) {
                Game.key(Game.FIRE);
            } else {
                Game.frame();
            }
        }
    }

    // Joins the quick game's table shown first and takes the seat offered, once the table has come
    // again with the player seated.
    static void sitDown(GameScreen s) {
        Game.key(Game.FIRE);
        Game.until(37, 5000);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
        // The seat can be taken only once the player is watching the table.
        while (!s.getTurnState().isSpectating()) {
            Game.frame();
        }
        Game.key(Game.FIRE);
        // The next step waits until table menu 43 is back with no menu open over it.
        while (s.lastMenu() != 43 || s.isMenuOpen()) {
            Game.frame();
        }
        closeNotices(s);
    }

    // Plays the hand at the table until its results show.
    static void playToResults(GameScreen s) {
        // One hand must reach its results within 90 s.
        long end = System.currentTimeMillis() + 90000;
        while (!s.isRevealPhase()) {
            assertTrue("no hand", System.currentTimeMillis() < end);
            if (Game.myTurn()) {
                // Check, or fold to a bet: the option code goes to the server.
                if (s.getTurnState().hasOption(31)) {
                    // With option 31 offered, one step down from the default picks fold.
                    Game.key(Game.DOWN);
                }
                Game.key(Game.FIRE);
            }
            Game.frame();
        }
    }

    // From the main menu: online, the login form, a name typed on the phone keys, the lobby.
    static GameScreen logIn(String name) {
        // The server must run before the MIDlet starts, so the login finds it.
        Server.start();
        GameScreen s = Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        Game.key(Game.FIRE);
        Game.until(47, 10000);
        Game.key(Game.FIRE);
        Game.until(48, 3000);
        for (int i = 0; i < name.length(); i++) {
            // Characters go straight to keyPressed with a frame after each, so no key timing is
            // involved.
            s.keyPressed(name.charAt(i));
            Game.frame();
        }
        Game.key(Game.FIRE);
        Game.until(10, 5000);
        closeNotices(s);
        return s;
    }

    @Test
    public void logInJoinATablePlayAHandLeaveAndLogOut() {
        GameScreen s = logIn("ann");
        assertEquals(13, s.getState());
        // Record 2 keeps the name in capitals as character codes: "ann" is stored as 'A', 'N',
        // 'N'.
        assertArrayEquals(new int[] {'A', 'N', 'N'}, Assets.loadRecord(2));
        // The bankroll reaches title 11 after the lobby shows; it reads "1,000" with a thousands
        // separator.
        for (int i = 0; i < 20 && ResourceUtil.getText(11).indexOf("1,000") < 0; i++) {
            Game.frame();
        }
        assertTrue(ResourceUtil.getText(11).startsWith("ANN") && ResourceUtil.getText(11).indexOf("1,000") > 0);

        // The quick game's carousel, a table, a seat, one hand.
        sitDown(s);
        playToResults(s);
        // More than one record means other players show in the results.
        assertTrue(s.recordCount > 1);
        while (s.isRevealPhase()) {
            Game.key(Game.FIRE);
        }

        // Leave the table to the lobby, then log out to the main menu.
        closeNotices(s);
        Game.key(Game.SOFT_RIGHT);
        Game.keys(Game.UP, 3);
        Game.key(Game.FIRE);
        Game.until(51, 5000);
        Game.key(Game.FIRE);
        Game.until(10, 5000);
        assertEquals(13, s.getState());
        closeNotices(s);
        // The lobby shows the bankroll with the table's chips back, as a new request does.
        String[] shown = new String[2];
        // The title is read twice with an update request between. If both reads match, the title
        // already had the table's chips back before the request.
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 10; i++) {
                Game.frame();
            }
            shown[k] = ResourceUtil.getText(11);
            GameHost.getInstance().requestUpdate(2);
        }
        assertEquals(shown[0], shown[1]);
        // Eight steps down reach the log-out entry, which returns to menu 6 and closes the
        // connection.
        Game.keys(Game.DOWN, 8);
        Game.key(Game.FIRE);
        Game.until(6, 5000);
        assertFalse(GameHost.getInstance().isConnected());
    }
}
