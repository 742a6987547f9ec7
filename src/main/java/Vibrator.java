import javax.microedition.lcdui.Display;

public class Vibrator {

    /**
     * Through the MIDlet's Display; a phone with no vibrator ignores it.
     */
    public static void vibrate(int milliseconds) {
        Display.getDisplay(FW.midlet).vibrate(milliseconds);
    }
}
