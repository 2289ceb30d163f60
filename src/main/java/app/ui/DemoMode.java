package app.ui;

import core.Assets;
import core.Engine;
import core.Screen;
import platform.midlet.AppProperties;
import text.ResourceUtil;

// The product's variant, from the JAD: "Demo: true" makes a demo copy (offline only, the first
// table, five games); "Buy-URL" is the purchase page and "Upsell-URL" the upsell offer.
public final class DemoMode {
    // Games a demo copy may play, counted in record 5.
    private static final int GAME_LIMIT = 5;
    private static final int UPSELL_TEXT = 513;
    private static final int EXIT_TEXT = 514;
    private static final int DEMO_EXIT_TEXT = 515;

    private static boolean demo;
    private static String buyUrl;
    private static String upsellUrl;

    private DemoMode() {
    }

    public static void init() {
        // Only a "Demo" value of "true", in any case, makes a demo copy; an absent property gives
        // a full copy.
        demo = "true".equalsIgnoreCase(AppProperties.get("Demo"));
        // Either address stays null when the JAD leaves it out, which turns off the buy and upsell
        // entries.
        buyUrl = AppProperties.get("Buy-URL");
        upsellUrl = AppProperties.get("Upsell-URL");
    }

    public static boolean isDemo() {
        return demo;
    }

    public static boolean isExpired() {
        // The first value of record 5 is the number of games played; a missing or empty record
        // counts as none.
        int[] played = Assets.loadRecord(5);
        // A full copy never expires, whatever record 5 holds.
        return demo && played != null && played[0] >= GAME_LIMIT;
    }

    public static boolean isTrial() {
        // True only while a demo copy still has games left.
        return demo && !isExpired();
    }

    // True when this copy may go online.
    public static boolean isOfflineOnly() {
        return !demo;
    }

    public static boolean hasUpsell() {
        return upsellUrl != null;
    }

    // Fills the address in; the menu is laid out again when that changes the text.
    public static void showUpsell() {
        // Kept so that the menu is laid out again only when filling in the address changed the
        // text.
        String shown = ResourceUtil.getText(UPSELL_TEXT);
        ResourceUtil.setValue(UPSELL_TEXT, upsellUrl);
        if (!ResourceUtil.getText(UPSELL_TEXT).equals(shown)) {
            GameScreen.getInstance().layoutMenu();
        }
    }

    public static void showLimit() {
        // The menu telling the player that the demo's game limit is reached.
        GameScreen.getInstance().pushMenu(16);
    }

    public static void openBuyPage() {
        // With no Buy-URL in the JAD this does nothing.
        if (buyUrl != null) {
            ((Screen) Engine.getInstance()).openUrl(buyUrl);
        }
    }

    // 68 goes on to the game; 69 declines, and the caller then quits.
    public static boolean handleCommand(int cmd) {
        // Only the type bits count, as in Command.typeOf, so any parameter is ignored.
        if ((cmd & 0x3FF) == 68) {
            // Returning true tells the caller the command was taken here.
            GameScreen.getInstance().handleCommand(70);
            return true;
        }
        return false;
    }

    // 20: a purchase page is there to open; 21: an upsell is on offer.
    public static boolean checkCondition(int c) {
        // Any other condition is false.
        return c == 20 ? buyUrl != null : c == 21 && upsellUrl != null;
    }

    public static void onMenuOpened(int menu) {
        // The texts are set again whenever a menu opens, whichever menu it is.
        reloadTexts();
    }

    public static void reloadTexts() {
        if (demo) {
            // A demo copy shows its own exit text in place of the usual one.
            ResourceUtil.copyText(EXIT_TEXT, DEMO_EXIT_TEXT);
        }
    }
}
