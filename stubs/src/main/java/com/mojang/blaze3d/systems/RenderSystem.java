/* Stand-in of the host: the render thread is the client's game thread, as on the real client. */
package com.mojang.blaze3d.systems;

import net.minecraft.client.Minecraft;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void recordRenderCall(Runnable call) {
        Minecraft.m_91087_().execute(call);
    }
}
