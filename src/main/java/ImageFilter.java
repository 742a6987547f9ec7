/*
 * Copies an image with one given alpha on every pixel: it reads the ARGB pixels, rewrites each
 * alpha byte and builds a new image.
 */
import javax.microedition.lcdui.Image;

public class ImageFilter {

    /**
     * A copy whose pixels all take alpha, 0 (clear) to 255 (opaque).
     */
    public static Image apply(Image image, int alpha) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // The 0xFFFFFF mask drops the old alpha byte before the new one goes into the top byte;
        // alpha 64 becomes 0x40000000.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] & 0xFFFFFF | alpha << 24;
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }
}
