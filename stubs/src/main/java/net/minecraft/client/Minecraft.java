/*
 * Stand-in of the host: the Minecraft client. The thread that creates it is the game thread; execute
 * queues work that runUntil, the host's loop, runs there. connection is the loopback to the
 * integrated server while a player is logged in.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    private static volatile Minecraft instance;

    public final LocalPlayer f_91074_;
    public final Options f_91066_;
    private final Timer f_90991_;
    private final RenderTarget mainRenderTarget;
    private final PackRepository resourcePackRepository;
    private final Thread gameThread = Thread.currentThread();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    public volatile ServerGamePacketListenerImpl connection;

    public Minecraft(LocalPlayer player, Options options, Timer timer, RenderTarget mainRenderTarget,
                     PackRepository resourcePackRepository) {
        this.f_91074_ = player;
        this.f_91066_ = options;
        this.f_90991_ = timer;
        this.mainRenderTarget = mainRenderTarget;
        this.resourcePackRepository = resourcePackRepository;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getResourcePackRepository */
    public PackRepository m_91099_() {
        return resourcePackRepository;
    }

    /** The host's loop: runs queued work on the game thread until done holds or the time is up. */
    public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            Runnable task = tasks.poll(left, TimeUnit.MILLISECONDS);
            if (task != null) {
                task.run();
            }
        }
        return true;
    }
}
