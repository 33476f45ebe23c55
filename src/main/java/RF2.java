/*
 * MIDlet that forwards each lifecycle call to GameEngine and shows its display when started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RF2 extends MIDlet {
    /**
     * Set in the constructor to the running MIDlet.
     */
    static RF2 instance;

    public RF2() {
        instance = this;
        GameEngine.init();
    }

    protected final void destroyApp(boolean unconditional) {
        GameEngine.shutdown();
    }

    final void quit() {
        // Runs the shutdown before telling the platform the MIDlet is finished.
        destroyApp(false);
        notifyDestroyed();
    }

    protected final void startApp() throws MIDletStateChangeException {
        GameEngine.start();
        Display.getDisplay(this).setCurrent(GameEngine.display);
    }

    protected final void pauseApp() {
        GameEngine.pause();
    }
}
