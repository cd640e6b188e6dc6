import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet on the stand-in phone, headless, and presses its keys as a player would. */
public class Phone {
    public static final int BACK = -1, OK = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    public static GameCanvas canvas;
    public static int firstState;

    public interface Condition {
        boolean holds();
    }

    public static void start(String... options) {
        // Cleared so the wait below sees the newly started MIDlet and not one from an earlier
        // start.
        GameCanvas.midlet = null;
        String[] args = {"--usesystemclassloader", "--device", "siemens/device.xml", "main"};
        // Caller options go before the fixed arguments.
        String[] all = new String[options.length + args.length];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(args, 0, all, options.length, args.length);
        Headless.main(all);
        waitFor("the canvas", () -> GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() != null);
        // Read as soon as the canvas shows, before the game moves past its first state.
        firstState = GameCanvas.state;
        canvas = (GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent();
        // Returns only once the menu, state 10, has been reached.
        waitForState(10);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            // The key is held 150 ms so the game loop can see it. The 60 ms gap keeps repeated
            // presses apart.
            sleep(150);
            canvas.keyReleased(key);
            sleep(60);
        }
    }

    /** Presses a key and waits until the game has moved to the given state. */
    public static void step(int key, int state) {
        press(key);
        waitForState(state);
    }

    public static void waitFor(String what, Condition condition) {
        // Gives up after 20 s and fails, naming the current state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + "; state " + GameCanvas.state);
            }
            sleep(20);
        }
    }

    public static void waitForState(int state) {
        // The state alone changes before its transition ends. A transitionSpeed of 0 means the
        // transition is over.
        waitFor("state " + state, () -> GameCanvas.state == state && GameCanvas.transitionSpeed == 0);
    }

    /** Starts a new game from the main menu, through the first world's story and map, to level 1. */
    public static void toLevel() {
        if (GameCanvas.state != 10) {
            // From any other state, the menu is forced through nextState and a transition.
            GameCanvas.nextState = 10;
            GameCanvas.transitionSpeed = GameCanvas.MENU_DELAY;
            waitForState(10);
        }
        GameCanvas.menuIndex = 1;
        step(FIRE, 203);
        step(OK, 205);
        step(OK, 199);
    }

    /** The first ball in play. */
    public static int[] ball() {
        for (int[] object : GameCanvas.objects) {
            if (object[6] == 202) {
                return object;
            }
        }
        return null;
    }

    /** Drops every ball below the paddle until the game notices. */
    public static void loseBall(int nextState) {
        waitFor("state " + nextState, () -> {
            int[] ball = ball();
            if (ball != null) {
                // Kept at 140 px, below the paddle, on every poll until the state changes.
                ball[3] = 140 << 10;
            }
            return GameCanvas.state == nextState;
        });
    }

    /** Stops the game loop, so that a test alone moves the game on. */
    public static void stopLoop() {
        GameCanvas.gameThread = null;
        // Clearing gameThread ends the loop. The pause lets a frame already running finish.
        sleep(200);
    }

    /** Calls a private method of the game by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static method, invoked with a null receiver. The first declared
        // method with that name is taken, so overloads and inherited methods are not told apart.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
