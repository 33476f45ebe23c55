/*
 * Starts the RF2 MIDlet once in MicroEmulator, sends key events through its display, and checks
 * GameEngine's fields by reflection. GameEngine is loaded through the MIDlet's own class loader,
 * so the fields read belong to the running game. Because the game loop runs on its own thread, the
 * checks poll until the loop has reacted instead of reading once. Each test starts from the state
 * the one before it left: the title, then play to a clear and back again, a pause and resume, and
 * finally quitting to the launcher.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;

/** RF2 in MicroEmulator, driven by its keys; the tests run in name order on one started MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RF2Test {
    /**
     * Codes passed to keyPressed for the device keys; digits and '*' and '#' are sent as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * With a width of 11, cell 12 is row 1, column 1, and the cell above it is a wall, as the UP
     * tap in c shows.
     */
    static final int START = 12; // the '@' cell of l.bin's 11-wide level
    static Class<?> engine;
    static Object display;
    static DisplayAccess keys;

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks every 10 ms for up to 5 seconds, and returns false on timeout rather than throwing,
     * so the caller's assertion reports the failure.
     */
    static boolean poll(Check check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
        return true;
    }

    /**
     * A Class reads a static field with a null receiver, and any other object reads an instance
     * field; only fields declared on that exact class are found.
     */
    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static int number(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static int view(String name) throws Exception {
        return number(display.getClass(), name);
    }

    /** Holds the key until the loop has seen it, then waits for the loop to see it released. */
    static void tap(int code) throws Exception {
        keys.keyPressed(code);
        // Waiting until the loop has copied the key into heldKeys proves an update saw it as a
        // fresh press before release.
        assertTrue(poll(() -> view("heldKeys") != 0));
        keys.keyReleased(code);
        // Waiting for the release to be seen means the next tap starts a new press edge.
        assertTrue(poll(() -> view("heldKeys") == 0));
    }

    @BeforeClass
    public static void startEmulator() throws Exception {
        Main.main(new String[] {"RF2"});
        assertTrue(poll(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RF2")));
        engine = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
        display = get(engine, "display");
        keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Test
    public void a_startShowsTheTitleWithTheLevelLoaded() throws Exception {
        assertTrue(poll(() -> keys.getCurrent() == display));
        assertEquals(1, number(engine, "state"));
        assertEquals(11, number(engine, "mapWidth"));
        assertEquals(5, number(get(engine, "pickups"), "size"));
    }

    @Test
    public void b_keyRules() throws Exception {
        keys.keyPressed('*');
        // keyState changes at once inside keyPressed, so these checks need no polling: '*' sets
        // 8388608, '#' sets 4194304, and both together give 12582912.
        assertEquals(8388608, view("keyState"));
        keys.keyPressed('#');
        assertEquals(8388608 | 4194304, view("keyState"));
        keys.keyReleased('*');
        assertEquals(4194304, view("keyState"));
        keys.keyPressed(LEFT);
        assertEquals(1, view("keyState"));
        // An unmapped code leaves keyState unchanged in both directions.
        keys.keyPressed(-10);
        keys.keyReleased(-10);
        assertEquals(1, view("keyState"));
        keys.keyReleased(LEFT);
        assertEquals(0, view("keyState"));
    }

    @Test
    public void c_playTheLevelToItsClearAndAgain() throws Exception {
        tap('5');
        assertEquals(4, number(engine, "state"));
        assertEquals(START, number(engine, "playerCell"));
        tap(UP);
        assertEquals(START, number(engine, "playerCell"));
        tap(RIGHT);
        assertEquals(START + 1, number(engine, "playerCell"));
        // This route from START + 1 walks over all five pickups; changing the level in l.bin would
        // need a new route.
        for (char move : "DDLDDDDRDRDDRRRRRUULUUUUUU".toCharArray()) {
            tap(move == 'L' ? LEFT : move == 'R' ? RIGHT : move == 'U' ? UP : DOWN);
        }
        assertEquals(5, number(engine, "taken"));
        assertEquals(34, number(engine, "subState"));
        tap(FIRE);
        assertEquals(0, number(engine, "subState"));
        assertEquals(0, number(engine, "taken"));
        assertEquals(START, number(engine, "playerCell"));
        byte[] map = (byte[]) get(engine, "map");
        short[] pickups = (short[]) get(get(engine, "pickups"), "items");
        for (int i = 0; i < 5; i++) {
            // Restart must put back every pickup that stepGame overwrote with '.'.
            assertEquals('o', map[pickups[i]]);
        }
    }

    @Test
    public void d_pauseAppOpensThePauseMenuAndOneLoopGoesOnAfterIt() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        Thread loop = (Thread) get(display, "thread");
        // pauseApp runs on the test thread, so subState is already 9 when it returns.
        access.pauseApp();
        assertEquals(9, number(engine, "subState"));
        keys.keyPressed(RIGHT);
        // A fixed wait rather than tap, because tap's polls depend on the loop seeing the key.
        Thread.sleep(200);
        keys.keyReleased(RIGHT);
        assertEquals(START, number(engine, "playerCell"));
        access.startApp();
        // After startApp, the loop thread that was running before the pause must end.
        loop.join(2000);
        assertFalse(loop.isAlive());
        tap(LEFT_SOFT);
        assertEquals(0, number(engine, "subState"));
        tap(RIGHT);
        assertEquals(START + 1, number(engine, "playerCell"));
    }

    @Test
    public void e_rightSoftKeyInThePauseMenuQuits() throws Exception {
        tap(LEFT_SOFT);
        assertEquals(9, number(engine, "subState"));
        Thread loop = (Thread) get(display, "thread");
        // Not tapped, because after the quit no loop runs to see a release.
        keys.keyPressed(RIGHT_SOFT);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue(poll(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher));
    }
}
