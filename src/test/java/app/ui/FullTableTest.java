package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.play.Creature;
import online.GameHost;
import support.Game;
import support.WireClient;
import text.ResourceUtil;

public class FullTableTest {
    // Tables, the first table: the table shows.
    private static void joinFirstTable() {
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(45, 5000);
        Game.keys(Game.UP, 7);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
    }

    // The lobby comes back still logged in, with the bankroll in its title.
    private static void assertLobby(GameScreen s) {
        Game.until(10, 30000);
        // The bankroll reaches the title after the lobby shows, so up to 40 frames are allowed for
        // the "$".
        for (int i = 0; i < 40 && ResourceUtil.getText(11).indexOf("$") < 0; i++) {
            Game.frame();
        }
        OnlineTest.closeNotices(s);
        assertTrue(GameHost.getInstance().isConnected());
        // The "$" must not be the first character: the name stands before it.
        assertTrue(ResourceUtil.getText(11), ResourceUtil.getText(11).indexOf("$") > 0);
    }

    // A table whose last free seat is taken while the player watches closes at once, with what
    // the table sent before it took the leave still coming, a showdown among it: the lobby comes
    // back still logged in and working. So it does when the player joins the full table.
    @Test
    public void aFullTableLeavesAWorkingLobby() throws Exception {
        GameScreen s = OnlineTest.logIn("lee");
        WireClient[] others = new WireClient[4];
        int free = 0;
        for (int i = 0; i < others.length; i++) {
            others[i] = new WireClient("pat" + i);
            others[i].send(GameHost.LIST, new int[] {1}, null);
            others[i].await(GameHost.MSG_ROOMS, 3000);
            others[i].send(GameHost.JOIN, new int[] {0}, null);
            // The second int of reply 22 is a bitmask of the free seats. It is read from the last
            // join, before anyone sits.
            free = others[i].await(22, 3000).getInts()[1];
        }
        // Each sits in the lowest free seat, and free &= free - 1 clears that bit: 0b1101 seats
        // players at 0 and 2 and leaves 0b1100.
        for (int i = 0; i < others.length - 1; i++, free &= free - 1) {
            others[i].sit(Integer.numberOfTrailingZeros(free));
        }
        joinFirstTable();
        while (!s.getTurnState().isSpectating()) {
            Game.frame();
        }
        // The last one sits where the player looks, while the game stands still.
        WireClient last = others[others.length - 1];
        last.sit(Creature.getLocal().getSeat());
        // Waits up to 60 s for message 18 to the last client.
        last.await(18, 60000, false);
        assertLobby(s);

        joinFirstTable();
        assertLobby(s);
        // Buddies lists.
        Game.keys(Game.DOWN, 5);
        Game.key(Game.FIRE);
        // Menu 31 is checked only once the host is no longer busy, after at most 40 frames.
        for (int i = 0; i < 40 && GameHost.getInstance().isBusy(); i++) {
            Game.frame();
        }
        assertEquals(31, s.currentMenu());
    }
}
