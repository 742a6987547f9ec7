import javax.microedition.lcdui.Image;

public class ImageScaler {

    /**
     * A new image of the given size, each pixel taken from the nearest one of the source.
     */
    public static Image scale(Image image, int width, int height) {
        int[] source = new int[image.getWidth() * image.getHeight()];
        image.getRGB(source, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                scaled[y * width + x] = source[y * image.getHeight() / height * image.getWidth()
                        + x * image.getWidth() / width];
        return Image.createRGBImage(scaled, width, height, true);
    }
}
