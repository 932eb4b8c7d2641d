import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by resource id. No art exists, so each image is a blank placeholder: a plain box of a
 * fixed size.
 */
public final class SpriteData {

    /**
     * scale is 16.16, 65536 being the image's own size.
     */
    public static Image loadImage(int id, int frame, int scale) {
        int width = (96 + (id % 3 << 4)) * scale >> 16;
        int height = (48 + (id % 2 << 4)) * scale >> 16;
        Image image = Image.createImage(Math.max(1, width), Math.max(1, height));
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xd8d8e0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x909098);
        graphics.drawRect(0, 0, width - 1, height - 1);
        return image;
    }
}
