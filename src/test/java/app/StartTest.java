package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ui.GameScreen;
import support.Game;

public class StartTest {
    // The first start: splash, loading, the language list, the intro and the sound question, then
    // the main menu, moved through with the keys.
    @Test
    public void startsThroughTheMidletToTheMainMenu() {
        GameScreen screen = Game.start("src/test/resources/full.jad");
        Game.toMainMenu();
        // A first start keeps setting 3 at 0.
        assertEquals(0, screen.getSetting(3));
        // Down then fire opens menu 7, and the left soft key there goes back to menu 6, the main
        // menu.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.until(7, 3000);
        Game.key(Game.SOFT_LEFT);
        Game.until(6, 3000);
    }
}
