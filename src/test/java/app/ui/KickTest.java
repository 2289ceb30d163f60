package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import online.GameHost;
import support.Game;

public class KickTest {
    // The idle kick (command 28, as after a minute without input) closes the connection, and
    // "Play online" logs in again without a restart.
    @Test
    public void afterAKickPlayOnlineLogsInAgain() {
        GameScreen s = OnlineTest.logIn("kim");
        OnlineTest.sitDown(s);
        // Command 28 is given directly, so the test need not wait a minute without input.
        s.handleCommand(28);
        Game.until(6, 5000);
        assertFalse(GameHost.getInstance().isConnected());
        OnlineTest.closeNotices(s);
        Game.key(Game.FIRE);
        Game.until(10, 10000);
        assertTrue(GameHost.getInstance().isConnected());
        // State 13, the same as after the first login.
        assertEquals(13, s.getState());
    }
}
