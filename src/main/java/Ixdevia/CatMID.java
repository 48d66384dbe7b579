/*
 * MIDlet entry point that builds one GameCanvas, shows it whenever the application manager starts
 * the app, and keeps the constructed instance in a static field so the static exit() can end the
 * app.
 */
package Ixdevia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    private static CatMID instance;
    private GameCanvas canvas = new GameCanvas(this);

    public CatMID() {
        instance = this;
    }

    public void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
