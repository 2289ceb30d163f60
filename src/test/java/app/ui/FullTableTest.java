package app.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import online.GameHost;
import support.Game;
import support.WireClient;
import text.ResourceUtil;

public class FullTableTest {
    // A full table closes at once ("The table has closed."): the lobby comes back still logged
    // in, with the bankroll in its title and a working table list.
    @Test
    public void aFullTableLeavesAWorkingLobby() throws Exception {
        GameScreen s = OnlineTest.logIn("lee");
        WireClient[] others = new WireClient[4];
        int free = 0;
        for (int i = 0; i < others.length; i++) {
            others[i] = new WireClient("pat" + i);
            others[i].send(GameHost.LIST, new int[] {1}, null);
            others[i].await(GameHost.MSG_ROOMS, 3000);
            others[i].send(GameHost.JOIN, new int[] {6}, null);
            free = others[i].await(22, 3000).getInts()[1];
        }
        for (int i = 0; i < others.length; i++, free &= free - 1) {
            others[i].send(GameHost.SEAT, new int[] {Integer.numberOfTrailingZeros(free)}, null);
        }

        // Tables, the last table: it is full.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(45, 5000);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.until(43, 5000);
        Game.until(10, 5000);
        for (int i = 0; i < 40 && ResourceUtil.getText(11).indexOf("1,000") < 0; i++) {
            Game.frame();
        }
        OnlineTest.closeNotices(s);
        assertTrue(GameHost.getInstance().isConnected());
        assertTrue(ResourceUtil.getText(11), ResourceUtil.getText(11).indexOf("1,000") > 0);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(45, 5000);
    }
}
