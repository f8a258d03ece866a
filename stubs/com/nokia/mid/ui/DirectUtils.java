// Stand-in for the Nokia UI API's DirectUtils, which no registry serves, written on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /** A mutable image of the given size, filled with the colour unless it is fully transparent. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        // Unlike Nokia's, alpha is dropped; transparent stays white.
        if ((argb >>> 24) != 0) {
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
