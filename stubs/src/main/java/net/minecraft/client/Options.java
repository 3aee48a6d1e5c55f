/* Stand-in of the host: the client's options, of which LongNight AC reads gamma. */
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> gamma;

    public Options(double gamma) {
        this.gamma = new OptionInstance<>(gamma);
    }

    /** gamma */
    public OptionInstance<Double> m_231927_() {
        return gamma;
    }
}
