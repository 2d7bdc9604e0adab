import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it makes the game canvas once, which loads the game and runs its frame loop. */
public final class Init extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the null check keeps a single canvas.
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
