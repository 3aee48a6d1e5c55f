/* Stand-in of the host: a render target holding the last frame the host drew. */
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public final BufferedImage frame;

    public RenderTarget(int width, int height) {
        this.frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
