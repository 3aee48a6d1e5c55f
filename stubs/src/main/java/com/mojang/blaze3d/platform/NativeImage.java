/* Stand-in of the host: Minecraft's NativeImage, held in a java.awt image and read and written through ImageIO. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage pixels;

    public NativeImage(BufferedImage pixels) {
        this.pixels = pixels;
    }

    /** read: decodes a PNG */
    public static NativeImage m_85058_(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) {
            throw new IOException("Could not load image");
        }
        return new NativeImage(image);
    }

    /** asByteArray: encodes as PNG */
    public byte[] m_85121_() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(), "png", out);
        return out.toByteArray();
    }

    /** getWidth */
    public int m_84982_() {
        return image().getWidth();
    }

    /** getHeight */
    public int m_85084_() {
        return image().getHeight();
    }

    /** getPixelRGBA: ABGR, alpha in bits 24-31 */
    public int m_84985_(int x, int y) {
        int argb = image().getRGB(x, y);
        return argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private BufferedImage image() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        return pixels;
    }
}
