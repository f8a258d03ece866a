// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws flipped images
// through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Flips 8192 horizontal and 16384 vertical, alone or together. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Unlike Nokia's class, this ignores rotation values.
        int transform = Sprite.TRANS_NONE;
        boolean horizontal = (manipulation & 8192) != 0;
        boolean vertical = (manipulation & 16384) != 0;
        if (horizontal && vertical) {
            transform = Sprite.TRANS_ROT180;
        } else if (horizontal) {
            transform = Sprite.TRANS_MIRROR;
        } else if (vertical) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
