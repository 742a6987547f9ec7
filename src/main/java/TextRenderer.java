import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text into ArkanoidCanvas.graphics in the colour set there, with the device font nearest
 * to the one the game names.
 */
public class TextRenderer {

    private static int style;
    private static Font font;

    /**
     * Starts with the default font in plain style. fonts is how many fonts the game loads; device
     * fonts need no room of their own, so it is not used.
     */
    public static void init(int fonts) {
        style = Font.STYLE_PLAIN;
        font = Font.getDefaultFont();
    }

    /**
     * Sets the Font.STYLE_* bits that loadFont uses.
     */
    public static void setStyle(int fontStyle) {
        style = fontStyle;
    }

    /**
     * The name is a face and a height, as in Arial_9. The phone has no such face, so this takes
     * the proportional device font whose height is nearest.
     */
    public static void loadFont(String name) {
        int height = Integer.parseInt(name.substring(name.indexOf('_') + 1));
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, sizes[0]);
        for (int i = 1; i < sizes.length; i++) {
            Font next = Font.getFont(Font.FACE_PROPORTIONAL, style, sizes[i]);
            if (Math.abs(next.getHeight() - height) < Math.abs(font.getHeight() - height))
                font = next;
        }
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * x and y are the top left of the text.
     */
    public static void drawString(String text, int x, int y) {
        ArkanoidCanvas.graphics.setFont(font);
        ArkanoidCanvas.graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
