import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts WaterWorld in-process (RMS in memory) and drives it through its canvas's key handlers.
class GameHelper {
    static WaterWorld game;
    static GameScreen screen;

    static void start() throws Exception {
        // The system class loader makes the casts below see the game's own classes. RMS in memory
        // leaves nothing behind between runs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "WaterWorld"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof WaterWorld
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        game = (WaterWorld)MIDletBridge.getCurrentMIDlet();
        screen = (GameScreen)Display.getDisplay(game).getCurrent();
    }

    static void key(int code) throws Exception {
        screen.keyPressed(code);
        // The key is held 60 ms, so the game's frame loop can see the press.
        Thread.sleep(60);
        screen.keyReleased(code);
        // a press that the game latches is taken by its next frame: wait for that, so that two presses never fall in one frame
        waitFor(() -> !(Boolean)get(game, "moveUpHeld") && !(Boolean)get(game, "moveDownHeld") && !(Boolean)get(game, "fireHeld"));
        Thread.sleep(60);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 8 s; exceptions from the condition pass straight out.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field.
        Class<?> type = target instanceof Class ? (Class<?>)target : target.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // The superclasses are searched too. A name no class declares ends in a
                // NullPointerException once the walk passes Object.
                type = type.getSuperclass();
            }
        }
    }

    static int num(Object target, String name) throws Exception {
        return ((Number)get(target, name)).intValue();
    }

    /**
     * Unlike get, this takes only an instance and cannot reach a static field.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    // the game screen's state (WaterWorld.gameState), once its loading steps are done
    static void waitForState(int state) throws Exception {
        waitFor(() -> num(game, "gameState") == state);
    }

    // first start: first language, sound off, splash skipped; ends in the main menu
    static void firstStart() throws Exception {
        waitFor(() -> num(game, "menuState") == 1 && (Boolean)get(game, "listBuilt"));
        // -6 takes the highlighted first language, and -7 answers the sound question with no.
        key(-6);
        waitFor(() -> (Boolean)get(game, "optionsBuilt"));
        key(-7);
        waitFor(() -> num(game, "menuState") == 3);
        // Phases 0 and 1 are the splashes, each skipped with 5.
        waitFor(() -> num(game, "phase") == 0);
        key(53);
        waitFor(() -> num(game, "phase") == 1);
        key(53);
        waitFor(() -> get(game, "currentScreen") == game.navigator);
    }
}
