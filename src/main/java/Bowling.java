/*
 * Serves as the MIDlet entry point. The constructor stores the MIDlet and builds the GameCanvas in
 * static fields that other classes read, such as Sprite through Bowling.game; an exception there
 * is only printed, leaving game null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Bowling extends MIDlet {
    final long magic = 305419896L;
    static Bowling instance;
    public static GameCanvas game;
    public static boolean sound = true;
    public static boolean paused = false;

    public Bowling() {
        try {
            instance = this;
            game = new GameCanvas();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        this.notifyPaused();
    }

    protected void startApp() {
    }
}
