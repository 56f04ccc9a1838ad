// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: own code
// worked out from the game's calls, with only the members that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    /** Decodes the image data into a mutable image of the same size. */
    public static Image createImage(byte[] data, int offset, int length) {
        Image decoded = Image.createImage(data, offset, length);
        Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
        image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /** A DirectGraphics that draws through the MIDP Graphics, with the matching Sprite transform. */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case 270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                    case 0x2000:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 0x2000 + 270:
                        transform = Sprite.TRANS_MIRROR_ROT270;
                        break;
                    // Other values, such as 0x4000 or a flip with 90 or 180, are drawn unturned
                    // here, unlike Nokia's API.
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
