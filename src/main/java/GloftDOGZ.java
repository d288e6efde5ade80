/*
 * Ties the MIDlet lifecycle to one shared GameCanvas. The first startApp creates the display and
 * canvas and starts the canvas thread. Later startApp calls show and resume that same canvas.
 * pauseApp suspends it, and destroyApp stops it before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDOGZ extends MIDlet {

    /**
     * Set in the constructor so other code can reach the running MIDlet statically.
     */
    static GloftDOGZ instance;
    static GameCanvas canvas = null;
    static Display display = null;

    public GloftDOGZ() {
        System.out.println("cMIDlet::cMIDlet");
        instance = this;
    }

    public final void startApp() {
        System.out.println("cMIDlet::startApp");

        if (display == null) {
            display = Display.getDisplay(this);
        }

        if (canvas == null) {
            // First launch: create the canvas and start its game loop thread
            canvas = new GameCanvas();

            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // The canvas already exists after a pause, so it is reshown and resumed instead of
            // starting a second thread.
            display.setCurrent(canvas);
            canvas.resume();
        }
    }

    public final void pauseApp() {
        System.out.println("cMIDlet::pauseApp");

        canvas.suspend();
    }

    public final void destroyApp(boolean unconditional) {
        System.out.println("cMIDlet::destroyApp");

        // The canvas is null if startApp never ran.
        if (canvas != null) {
            canvas.stop();
        }
        super.notifyDestroyed();
    }
}
