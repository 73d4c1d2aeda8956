package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MicroEmulator environment for tests run by {@link MidletRunner}: the device of
 * org.microemu.app.Headless (no window, 240x320 resizable device, record stores in memory), a MIDlet
 * started from the test's own class loader (so the test sees the same classes and statics), keys and
 * painting.
 */
public final class Emulator {
    private static Common common;

    private Emulator() {
    }

    /** Sets up the device once; after it Images, Fonts and RecordStores work. */
    public static synchronized void boot() {
        // Synchronized and run only once, so later calls reuse the same device.
        if (common != null) {
            return;
        }
        try {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, so it is read by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(headless);
            // The loader that MidletRunner set is saved and put back after initParams, so
            // resources keep coming from the test's loader.
            ClassLoader loader = MIDletResourceLoader.classLoader;
            common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            MIDletResourceLoader.classLoader = loader;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Boots if needed and starts the MIDlet class (e.g. "basic.BeginMidlet"): constructor, then startApp. */
    public static MIDlet start(String midletClass) {
        boot();
        try {
            // Emulator's own loader is the test's loader under MidletRunner, so the MIDlet shares
            // the test's classes and statics.
            Class<?> type = Class.forName(midletClass, true, Emulator.class.getClassLoader());
            // startMidlet is private in Common and is reached by reflection.
            Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            startMidlet.setAccessible(true);
            MIDletContext context = (MIDletContext) startMidlet.invoke(common, type, MIDletBridge.getMIDletAccess());
            if (context == null) {
                throw new IllegalStateException("MIDlet did not start: " + midletClass);
            }
            // Events queued by startApp have been handled before the MIDlet is returned.
            sync();
            return context.getMIDlet();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * A key press and release, as the phone sends it, on the shown Displayable; returns once the
     * emulator's event thread has delivered both.
     */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits (at most 5 s) until the emulator's event thread has handled every event queued so far. */
    public static void sync() {
        // The one-element array is both the flag the Runnable sets and the lock the two threads
        // share.
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            // After 5 s this returns without any error even if the event was never run; the 50 ms
            // wait rechecks the deadline.
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the shown Canvas. */
    public static int key(int gameAction) {
        // This throws ClassCastException when the Displayable shown is not a Canvas.
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** The device's soft keys. */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /** Paints the shown Displayable into a new 240x320 image and returns it. */
    public static Image paint() {
        // 240x320 matches the device size given in boot.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        display().paint(g);
        return image;
    }
}
