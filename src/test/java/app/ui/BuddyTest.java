package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import online.GameHost;
import support.Game;
import support.WireClient;

public class BuddyTest {
    @Test
    public void aBuddyAddedByNameGetsTheInvitation() throws Exception {
        GameScreen s = OnlineTest.logIn("ivy");
        WireClient max = new WireClient("max");
        max.send(GameHost.LIST, new int[] {0}, null);
        max.await(GameHost.MSG_ROOMS, 3000);
        max.send(GameHost.JOIN, new int[] {6}, null);
        max.await(22, 3000);

        // At a table: the options give the buddy list.
        OnlineTest.sitDown(s);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.FIRE);
        Game.until(20, 5000);
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.until(33, 5000);
        assertEquals(0, s.getBuddyList().size());

        // Add a buddy by name: the name typed in the editor.
        Game.key(Game.FIRE);
        Game.until(48, 5000);
        for (int i = 0; i < 3; i++) {
            s.keyPressed("max".charAt(i));
            Game.frame();
        }
        Game.key(Game.FIRE);
        Game.until(33, 5000);
        for (int i = 0; i < 40 && s.getBuddyList().size() == 0; i++) {
            Game.frame();
        }
        assertEquals("max", s.getBuddyList().getName(0));

        // The buddy's detail: invite.
        Game.key(Game.FIRE);
        Game.until(34, 5000);
        Game.key(Game.FIRE);
        assertEquals("IVY", max.await(29, 5000).getStrings()[0]);
    }
}
