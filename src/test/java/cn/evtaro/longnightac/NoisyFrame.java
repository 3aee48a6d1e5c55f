package cn.evtaro.longnightac;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Random;

/** Test helper: a 1920x1080 frame of random pixels, whose JPEG spans several 24 KiB chunks. */
public final class NoisyFrame {
    private NoisyFrame() {
    }

    public static RenderTarget draw() {
        RenderTarget target = new RenderTarget(1920, 1080);
        Random random = new Random(1);
        for (int y = 0; y < 1080; y++) {
            for (int x = 0; x < 1920; x++) {
                target.frame.setRGB(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        return target;
    }
}
