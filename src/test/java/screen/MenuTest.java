/*
 * Tests the ScreenBase menu framework through TestScreen. TestScreen turns the game's hooks into
 * no-ops, except the ones menus use: list items, lookup of the content area and target by node
 * type, condition 33 tied to a flag, and a log of commands. setUp builds one screen for all tests
 * and loads the layout. Because the tests share it, conditionHidesItsItem sets online back to true
 * before it ends.
 */
package screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Emu;
import widget.UiNode;

public class MenuTest {
    // The framework with the game's hooks reduced to what the menus need.
    static class TestScreen extends ScreenBase {
        final Vector commands = new Vector();
        boolean online = true;

        public void updatePlay() {
        }

        public int getCaret() {
            return 0;
        }

        public void setScreenState(int state) {
        }

        protected UiNode createListItem() {
            return new UiNode();
        }

        protected UiNode findContentArea(UiNode node) {
            return node.findByType(20, -1);
        }

        protected UiNode findTarget(UiNode context, UiNode parent) {
            return context.findByType(56, -1);
        }

        public void updateGame() {
            updateMenu();
        }

        public boolean checkCondition(int id) {
            // Condition 33 follows the online flag, and every other id goes to the base rule.
            return id == 33 ? online : super.checkCondition(id);
        }

        public void handleCommand(int cmd) {
            // The command is logged before the base handles it, so a test can see what an item
            // sent even if the base then changes menus.
            commands.addElement(new Integer(cmd));
            super.handleCommand(cmd);
        }

        /**
         * Runs a frame after the key so the screen has acted on it before the test checks.
         */
        void press(int keyCode) {
            keyPressed(keyCode);
            frame();
        }
    }

    private static TestScreen screen;

    @BeforeClass
    public static void setUp() {
        Emu.device();
        screen = new TestScreen();
        screen.frame();
        screen.loadLayout();
    }

    @Test
    public void menuTakesKeysRunsItsItemAndGoesBack() {
        screen.openMenu(6);
        screen.skipAnimation();
        UiNode list = screen.getMenuRoot().findById(56);
        assertEquals(list.getChild(0), screen.getFocusedItem());
        // The key codes match those in support.Game: -2 down, -5 fire, -6 soft left. Fire on the
        // second item sends command 75.
        screen.press(-2);
        assertEquals(list.getChild(1), screen.getFocusedItem());
        screen.press(-5);
        assertEquals(new Integer(75), screen.commands.lastElement());
        // The parameter sits 10 bits up: type 17 with parameter 17 opens menu 17 as a child of 6.
        screen.handleCommand(17 | 17 << 10);
        assertEquals(17, screen.currentMenu());
        assertEquals(6, screen.parentMenuOf(17));
        screen.skipAnimation();
        // Soft left goes back to the parent, 6, and lastMenu remembers 17.
        screen.press(-6);
        assertEquals(6, screen.currentMenu());
        assertEquals(17, screen.lastMenu());
    }

    @Test
    public void conditionHidesItsItem() {
        screen.online = false;
        screen.openMenu(6);
        UiNode online = screen.getMenuRoot().findById(56).getChild(0);
        assertFalse(online.isVisible());
        // A hidden item cannot keep the focus.
        assertTrue(screen.getFocusedItem() != online);
        screen.online = true;
        // A frame checks conditions again, so the item shows as soon as the flag is back.
        screen.frame();
        assertTrue(online.isVisible());
    }

    @Test
    public void templateBuildsItsChildren() {
        UiNode row = new UiNode();
        // The template gives a 280 by 22 row with two children that lie inside it, side by side
        // without overlap.
        row.build(280, 22, 19);
        assertEquals(2, row.getChildCount());
        row.getChild(0).setTextId(502);
        row.getChild(1).setTextId(511);
        row.layout(0, 0, 320, 240);
        assertEquals(280, row.getRect().getWidth());
        assertEquals(22, row.getRect().getHeight());
        assertTrue(row.getChild(1).getRect().right <= 280);
        assertTrue(row.getChild(0).getRect().right <= row.getChild(1).getRect().left);
        assertNotNull(row.getChild(0).getParent());
    }

    @Test
    public void timerRunsOut() throws Exception {
        // Timer 1 runs 40 ms, so it is not yet done at once but is done after 60 ms.
        screen.startTimer(1, 40);
        assertFalse(screen.isTimerDone(1));
        Thread.sleep(60);
        assertTrue(screen.isTimerDone(1));
    }
}
