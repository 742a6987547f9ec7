import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Starting it sets up ArkanoidCanvas as its class comment asks, shows it and starts
 * the game thread.
 */
public class FW extends MIDlet {

    public static FW midlet;

    /**
     * Runs once: a later start, after a pause, finds the game already running.
     */
    public void startApp() {
        if (midlet != null)
            return;
        midlet = this;
        ArkanoidCanvas.instance = new ArkanoidCanvas();
        ArkanoidCanvas.screenImage = Image.createImage(ArkanoidCanvas.instance.getWidth(),
                ArkanoidCanvas.instance.getHeight());
        ArkanoidCanvas.graphics = ArkanoidCanvas.screenImage.getGraphics();
        Display.getDisplay(this).setCurrent(ArkanoidCanvas.instance);
        new Thread(ArkanoidCanvas.instance).start();
    }

    public void pauseApp() {
    }

    /**
     * Ends the MIDlet, so the emulator closes it.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
