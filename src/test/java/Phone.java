import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the packaged MIDlet in MicroEmulator in this JVM, headless, from the JAD that
 * the build writes (system property jad.file), as the emulator's start command does. Keys go
 * through the emulator's device buttons, so the soft keys arrive as the canvas's Commands. Each
 * start loads the MIDlet through a new MIDlet class loader, so a restart has fresh static state;
 * record stores are files in a temporary home that lasts for the JVM.
 */
final class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int STAR = '*';
    static final int POUND = '#';

    private static final long TIMEOUT = 10000;
    private static volatile int paints;
    private static MIDlet midlet;

    private Phone() {
    }

    /** Starts the MIDlet from the JAD (the first call also starts the emulator). */
    static void start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
            String jad = new File(System.getProperty("jad.file", "target/pet-game.jad")).getAbsolutePath();
            Headless.main(new String[] {"--rms", "file", jad});
            DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    paints++;
                }
            });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDOGZ"), TIMEOUT);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Exits the MIDlet as the emulator does (destroyApp), unless it has ended by itself. */
    static void stop() throws Exception {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null && context.getMIDletAccess() != null) {
            context.getMIDletAccess().destroyApp(true);
        }
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, TIMEOUT);
        // The game thread leaves its loop and calls destroyApp (and notifyDestroyed) once more; the
        // emulator hands that to the current MIDlet, so the next start waits for the thread's end.
        waitUntil(() -> !gameThreadRunning(), TIMEOUT);
    }

    /** Whether the MIDlet has ended by itself: its game thread is gone and it is no longer current. */
    static boolean ended() {
        return !gameThreadRunning() && MIDletBridge.getCurrentMIDlet() != midlet;
    }

    private static boolean gameThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stops and starts the MIDlet again; the record stores stay. */
    static void restart() throws Exception {
        stop();
        start();
    }

    /** The phone pauses the MIDlet (pauseApp), as the emulator does when its window is minimised. */
    static void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The phone resumes the paused MIDlet (startApp again). */
    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    static void press(int keyCode) {
        J2SEButton button = button(keyCode);
        if (button != null) {
            inputMethod().buttonPressed(button, '\0');
        } else {
            display().keyPressed(keyCode);
        }
    }

    static void release(int keyCode) {
        J2SEButton button = button(keyCode);
        if (button != null) {
            inputMethod().buttonReleased(button, '\0');
        } else {
            display().keyReleased(keyCode);
        }
    }

    /** Presses a key for two frames, releases it and lets two more frames run. */
    static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        waitFrames(2);
        release(keyCode);
        waitFrames(2);
    }

    /** Left soft key: the emulator hands the canvas's CANCEL Command to its CommandListener. */
    static void softLeft() throws InterruptedException {
        tap(SOFT_LEFT);
    }

    /** Right soft key: the emulator hands the canvas's OK Command to its CommandListener. */
    static void softRight() throws InterruptedException {
        tap(SOFT_RIGHT);
    }

    /** Waits until the screen has been painted n more times (one paint a frame), at most 10 s. */
    static void waitFrames(int n) throws InterruptedException {
        final int target = paints + n;
        waitUntil(() -> paints >= target, TIMEOUT);
    }

    /** Waits until condition holds; returns false if it did not within timeout milliseconds. */
    static boolean waitUntil(BooleanSupplier condition, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** The screen the game shows (GameCanvas.screenId). */
    static int screen() throws Exception {
        return intField("GameCanvas", "screenId");
    }

    /** Waits up to 60 s (loading an area is slow on a busy machine) for the game to show screen id; returns whether it did. */
    static boolean reach(final int id) throws Exception {
        return waitUntil(() -> {
            try {
                return screen() == id;
            } catch (Exception e) {
                return false;
            }
        }, 60000);
    }

    /** Waits up to timeout ms for play (screen 33) or a message over it (34); returns whether it came. */
    static boolean reachPlay(long timeout) throws Exception {
        return waitUntil(() -> {
            try {
                return screen() == 33 || screen() == 34;
            } catch (Exception e) {
                return false;
            }
        }, timeout);
    }

    /** From a fresh start, goes through the sound prompt (yes) and the title to the main menu. */
    static void toMainMenu() throws Exception {
        reach(12);
        tap('5');
        reach(14);
        tap('5');
        reach(16);
    }

    /** A static field of a class of the running MIDlet, e.g. field("GameCanvas", "screenId"). */
    static Object field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Waits until the int field GameCanvas.name equals value; false if not within timeout ms. */
    static boolean becomes(String name, int value, long timeout) throws InterruptedException {
        return waitUntil(() -> {
            try {
                return intField("GameCanvas", name) == value;
            } catch (Exception e) {
                return false;
            }
        }, timeout);
    }

    static int intField(String className, String name) throws Exception {
        return ((Number) field(className, name)).intValue();
    }

    /** The bytes of record id of a record store, or null if the store or record is missing. */
    static byte[] record(String store, int id) throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(store)) {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                try {
                    return rs.getRecord(id);
                } catch (InvalidRecordIDException e) {
                    return null;
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return null;
    }

    /** Deletes every record store of the MIDlet suite (call while the MIDlet is stopped). */
    static void deleteRecordStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** A copy of what the canvas shows, canvas-sized, as the emulator last painted it. */
    static BufferedImage screenshot() {
        J2SEDeviceDisplay deviceDisplay = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) deviceDisplay.getDisplayImage()).getImage();
        Displayable current = display().getCurrent();
        Rectangle r = deviceDisplay.getDisplayRectangle();
        int x = 0;
        int y = 0;
        int w = r.width;
        int h = r.height;
        if (current instanceof Canvas && (((Canvas) current).getWidth() != w || ((Canvas) current).getHeight() != h)) {
            Rectangle p = deviceDisplay.getDisplayPaintable();
            x = p.x;
            y = p.y;
            w = ((Canvas) current).getWidth();
            h = ((Canvas) current).getHeight();
        }
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
        return copy;
    }

    /** The colour (0xRRGGBB) at x, y of the canvas. */
    static int pixel(int x, int y) {
        return screenshot().getRGB(x, y) & 0xffffff;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        return null;
    }
}
