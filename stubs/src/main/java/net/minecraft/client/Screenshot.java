/* Stand-in of the host: Minecraft's Screenshot, copying the render target's frame. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

public class Screenshot {
    /** takeScreenshot */
    public static NativeImage m_92279_(RenderTarget target) {
        BufferedImage copy = new BufferedImage(target.frame.getWidth(), target.frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(target.frame, 0, 0, null);
        return new NativeImage(copy);
    }
}
