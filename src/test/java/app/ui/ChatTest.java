/*
 * Checks chat both ways at a table: a second wire client joins the table the player sits at and
 * sends a line, which must reach the lobby's first chat slot with its sender. Then the player
 * types a line through the side menu's chat, and the client must receive it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import online.GameHost;
import online.Lobby;
import support.Game;
import support.WireClient;

public class ChatTest {
    @Test
    public void aChatLineReachesTheOtherPlayerAtTheTable() throws Exception {
        GameScreen s = OnlineTest.logIn("cat");
        OnlineTest.sitDown(s);
        // The focused index is the table sitDown joined, so the other client joins that same table
        // with it.
        int table = s.getFocusIndex();

        // Another player watches the same table and says hello.
        WireClient zed = new WireClient("zed");
        zed.send(GameHost.LIST, new int[] {0}, null);
        zed.await(GameHost.MSG_ROOMS, 3000);
        zed.send(GameHost.JOIN, new int[] {table}, null);
        zed.await(22, 3000);
        zed.send(GameHost.CHAT, null, new String[] {"hello cat"});
        zed.await(GameHost.MSG_CHAT, 3000);
        Lobby lobby = GameHost.getInstance().getLobby();
        // The line arrives asynchronously, so up to 100 frames run until slot 0 holds text; slot 0
        // takes each new line, as the later wait for "hi!" relies on.
        for (int i = 0; i < 100 && lobby.getChatText(0) == null; i++) {
            Game.frame();
        }
        assertEquals("zed", lobby.getChatName(0));
        assertEquals("hello cat", lobby.getChatText(0));

        // The side menu's chat: typed and sent, it reaches the other player.
        OnlineTest.closeNotices(s);
        Game.key(Game.SOFT_RIGHT);
        Game.keys(Game.UP, 2);
        Game.key(Game.FIRE);
        Game.until(49, 5000);
        Game.key(Game.FIRE);
        for (int i = 0; i < 3; i++) {
            s.keyPressed("hi!".charAt(i));
            Game.frame();
        }
        Game.key(Game.FIRE);
        // The chat message carries the text as its second string.
        assertEquals("hi!", zed.await(GameHost.MSG_CHAT, 3000).getStrings()[1]);
        for (int i = 0; i < 40 && !"hi!".equals(lobby.getChatText(0)); i++) {
            Game.frame();
        }
        // Compared in lower case, so the case the name comes back in doesn't matter.
        assertEquals("cat", lobby.getChatName(0).toLowerCase());
    }
}
