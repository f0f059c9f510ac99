import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet that the phone starts: it shows the one GameScreen and hands pause, resume and destroy on to it. */
public final class BOND22MIDlet extends MIDlet {
    private GameScreen canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.notifyState(1);
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.notifyState(3);
    }
}
