/*
 * Checks each menu's layout against EXPECTED. For each entry it opens the menu, gathers the kind
 * and command of every node in its tree, and asserts that each wanted token is present. Id and
 * paint type tokens are found by searching the tree, while kind and command tokens are matched
 * against the gathered list.
 */
package screen;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import core.Command;
import support.Emu;
import widget.UiNode;

public class MenusTest {
    // menu: what the code reads in it or sends from it: #id, k kind, t paint type, c command.
    private static final String[] EXPECTED = {
        "4: c15", "5: c14:1 c14", "6: c72 c75 c10:16", "7: c74 c76 c73", "8: c80", "9: c79 c78",
        "10: c35 c36 c38 c39 c40 c47 c88 c95 c94 c46", "11: c88 c89 c90 c91 c65 c66", "13: c29", "16: c106",
        "17: c18", "18: c53 c54", "20: c14:1 c14 c26", "21: #56", "22: #56", "23: #8 #56", "31: #56",
        "32: #56", "33: #56", "34: #27", "36: t17 c107 c108", "37: #56 t9 t10 k40 c29", "40: c102",
        "41: c102", "42: c102", "44: #21 k45 k44 k46 k47 c30 c32 c34", "45: #55 k40 c42", "46: #55 k40 c42",
        "47: #27 c45", "48: #52 t11 c57 c58", "49: #52 #58 t11 t13 c57 c60 c100", "50: #56 c60", "51: c27:1 c18", "52: c81 c18",
        "54: t16 c64 c64:1 c64:2 c86", "56: #56 t9 t10", "57: #56 t9 t10", "58: c83 c84",
        "60: c18", "61: c67 c69 c70", "63: c110", "64: c110"};

    private static MenuTest.TestScreen screen;

    @BeforeClass
    public static void setUp() {
        Emu.device();
        screen = new MenuTest.TestScreen();
        screen.frame();
        screen.loadLayout();
    }

    private static void collect(UiNode node, Vector out) {
        out.addElement("k" + node.getKind());
        if (node.getCommand() != 0) {
            int cmd = node.getCommand();
            // ":param" is added only when the parameter is nonzero, so "c14" matches only
            // parameter 0 and never "c14:1".
            out.addElement("c" + Command.typeOf(cmd) + (Command.paramOf(cmd) != 0 ? ":" + Command.paramOf(cmd) : ""));
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), out);
        }
    }

    @Test
    public void everyMenuHoldsWhatTheCodeReads() {
        for (int m = 0; m < EXPECTED.length; m++) {
            String spec = EXPECTED[m];
            int menu = Integer.parseInt(spec.substring(0, spec.indexOf(':')));
            screen.openMenu(menu);
            UiNode root = screen.getMenuRoot();
            Vector found = new Vector();
            collect(root, found);
            // The + 2 skips the colon and the space after the menu number.
            String[] wants = spec.substring(spec.indexOf(':') + 2).split(" ");
            for (int i = 0; i < wants.length; i++) {
                String w = wants[i];
                boolean ok = w.startsWith("#") ? root.findById(Integer.parseInt(w.substring(1))) != null
                        : w.startsWith("t") ? root.findByType(Integer.parseInt(w.substring(1))) != null
                        : found.contains(w);
                assertTrue("menu " + menu + " lacks " + w, ok);
            }
        }
    }
}
