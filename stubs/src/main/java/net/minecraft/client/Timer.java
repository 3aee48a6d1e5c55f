/* Stand-in of the host: the client's tick timer. */
package net.minecraft.client;

public class Timer {
    /** msPerTick, 50 in vanilla */
    private final float f_92521_;

    public Timer(float msPerTick) {
        this.f_92521_ = msPerTick;
    }
}
