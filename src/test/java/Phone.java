import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the MIDlet Bowling in MicroEmulator's headless mode inside the test's JVM and reaches
 * the game that it runs by reflection, since its classes belong to the MIDlet class loader.
 */
class Phone {
    /**
     * 52, 53 and 54 are Canvas.KEY_NUM4 to KEY_NUM6. The soft keys and arrows use negative codes.
     */
    static final int NO = -6, YES = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FOUR = 52, FIVE = 53, SIX = 54;
    /**
     * This is the MIDlet of the previous start, so started() waits for a new instance and never
     * hands back the old one.
     */
    private static Object last;
    final Object midlet;
    final Object game;

    private Phone(Object midlet, Object game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** A fresh start of the MIDlet in a new emulator, waited for until its data is loaded. */
    static Phone start() throws Exception {
        // Runs the Bowling class from target/classes with no window.
        org.microemu.app.Headless.main(new String[] {"--appclasspath", "target/classes", "Bowling"});
        return started();
    }

    /** The next start of the MIDlet in the same emulator, which keeps its record stores. */
    static Phone restart() throws Exception {
        Object common = field(org.microemu.app.Common.class, "instance");
        common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        return started();
    }

    private static Phone started() throws Exception {
        // Allows up to 500 × 20 ms = 10 s for the game to exist and finish loading.
        for (int i = 0; i < 500; i++) {
            Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
            if (m != null && m != last) {
                Object game = field(m.getClass(), "game");
                if (game != null && Boolean.TRUE.equals(field(game, "loaded"))) {
                    last = m;
                    return new Phone(m, game);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** From the start to the main menu, with sound on. */
    static Phone atMenu() throws Exception {
        Phone p = start();
        // Yes skips the logo, Yes turns sound on, and Yes leaves the title.
        p.press(YES);
        p.press(YES);
        p.press(YES);
        p.await("state", 2, 2);
        return p;
    }

    /** From the main menu, New Game and the level (0 the Tutorial) started, up to its first throw. */
    void play(int level) throws Exception {
        // 5 opens Select Level, which works only while the menu cursor is on New Game.
        press(FIVE);
        while (num("selectedLevel") != level) {
            press(num("selectedLevel") < level ? RIGHT : LEFT);
        }
        press(FIVE);
        long end = System.currentTimeMillis() + 20000;
        // The Tutorial waits for its first throw in state 101 and the other levels in 114. Each
        // opening screen (103) is passed with 5.
        while (num("state") != (level == 0 ? 101 : 114) || num("bowler.state") != 1) {
            if (num("state") == 103) {
                press(FIVE);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("level " + level + " stays in state " + num("state"));
            }
            Thread.sleep(10);
        }
    }

    /** The value of a field of the game, or of an object that a dotted path leads to. */
    Object get(String path) throws Exception {
        Object o = game;
        // split takes a regex, hence the escaped dot.
        for (String name : path.split("\\.")) {
            o = field(o, name);
        }
        return o;
    }

    int num(String path) throws Exception {
        Object v = get(path);
        // Booleans read as 1 or 0. A field of any other non-numeric type throws
        // ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    Object call(String name, Object... args) throws Exception {
        return call(game, name, args);
    }

    /** A new object of one of the game's classes, made by the MIDlet class loader. */
    Object make(String className) throws Exception {
        Constructor<?> c = game.getClass().getClassLoader().loadClass(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** A key held for two frames, as a thumb holds it, then released. */
    void press(int key) throws Exception {
        call("keyPressed", key);
        // Holding for 160 ms covers two frames, so a frame is taken to be at most 80 ms.
        Thread.sleep(160);
        call("keyReleased", key);
        Thread.sleep(100);
    }

    /** One throw: 5 on the position, then 5 as the spin, direction and power gauges show the values. */
    void bowl(int spin, int aim, int power) throws Exception {
        String[] gauges = {"bowler.state", "bowler.spin", "bowler.aim", "bowler.power"};
        // Step 0 checks bowler.state itself against 1, so 5 goes in as soon as the bowler stands
        // ready.
        int[] states = {1, 2, 6, 3};
        int[] values = {1, spin, aim, power};
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; i < 4; ) {
            // nextState equal to state means no switch is under way, so the press lands on this
            // gauge.
            if (num("bowler.state") == states[i] && num("bowler.nextState") == states[i]
                    && num(gauges[i]) == values[i]) {
                call("keyPressed", FIVE);
                Thread.sleep(120);
                call("keyReleased", FIVE);
                // The step advances only once the press changed nextState. A missed press is
                // repeated the next time the gauge shows the value.
                if (num("bowler.nextState") != states[i]) {
                    i++;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(gauges[i] + " never showed " + values[i]);
            }
            // Polls every 2 ms, since a gauge value may show only briefly.
            Thread.sleep(2);
        }
    }

    /** Waits for the game's state, or another numeric field, to reach the value. */
    void await(String path, int value, int seconds) throws Exception {
        awaitThat(path, value, seconds, false);
    }

    /** Waits for a counter of the game to reach the value or pass it. */
    void awaitCount(String path, int value, int seconds) throws Exception {
        awaitThat(path, value, seconds, true);
    }

    private void awaitThat(String path, int value, int seconds, boolean orMore) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // With orMore, a counter that passed the value between two reads still ends the wait.
        while (num(path) != value && !(orMore && num(path) > value)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(path + " is " + num(path) + ", not " + value);
            }
            Thread.sleep(10);
        }
    }

    /** The colour of a pixel of the phone's screen, read until two reads 20 ms apart agree, as a frame may be half painted. */
    static int pixel(int x, int y) throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        javax.microedition.lcdui.Image screen =
                (javax.microedition.lcdui.Image) display.getClass().getMethod("getDisplayImage").invoke(display);
        int[] rgb = new int[1];
        int read;
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        do {
            read = rgb[0];
            Thread.sleep(20);
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        } while (rgb[0] != read);
        // The alpha byte is dropped so colours compare as 0xRRGGBB.
        return read & 0xFFFFFF;
    }

    /** Ends the game's loop, as the Exit confirm screen does, so that the next test starts clean. */
    void stop() throws Exception {
        set("state", (byte) 125);
        // Gives the loop 200 ms to see the state and end.
        Thread.sleep(200);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // A Class as target means a static method, invoked with a null receiver.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins, so overloads of the
                // same count are not told apart. Method.invoke does not narrow boxed values, hence
                // the (short) and (byte) casts at callers.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object o, String name) throws Exception {
        return find(o, name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        find(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Field find(Object o, String name) throws NoSuchFieldException {
        // Walks up the superclasses, because getDeclaredField sees only one class's own fields.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
