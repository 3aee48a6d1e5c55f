/* Stand-in of the host: a chat component, of which only literal text is used. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** literal */
    static Component m_237113_(String text) {
        return () -> text;
    }
}
