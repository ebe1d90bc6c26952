package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics works
 * through MIDP 2.0: a horizontal flip is drawn with drawRegion, and pixels in format 4444 are read
 * from the screen image behind the Graphics and drawn back with drawRGB.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Other manipulation bits, such as rotation, are ignored, unlike the real
                // DirectGraphics.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y,
                            anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
                    int height, int format) {
                // Format is ignored; output is always ARGB 4444.
                int[] argb = new int[width * height];
                screen(g).getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12
                                | ((p >> 20) & 0xF) << 8 | ((p >> 12) & 0xF) << 4 | ((p >> 4) & 0xF));
                    }
                }
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                    int y, int width, int height, int manipulation, int format) {
                // Manipulation and format are ignored here.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12) & 0xF : 0xF;
                        // Each 4-bit channel c becomes the 8-bit c * 17 (0xF gives 0xFF).
                        argb[row * width + col] = a * 17 << 24 | ((p >> 8) & 0xF) * 17 << 16
                                | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }

    /** The image that the host's Graphics draws on; the host makes it public as getImage(). */
    static Image screen(Graphics g) {
        try {
            return (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new IllegalStateException("no screen image behind " + g);
        }
    }
}
