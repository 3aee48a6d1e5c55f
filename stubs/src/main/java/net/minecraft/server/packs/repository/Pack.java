/* Stand-in of the host: a resource pack as the pack repository lists it. */
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public class Pack {
    private final String id;
    private final Component title;
    private final Component description;

    public Pack(String id, Component title, Component description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /** getId */
    public String m_10446_() {
        return id;
    }

    /** getTitle */
    public Component m_10429_() {
        return title;
    }

    /** getDescription */
    public Component m_10442_() {
        return description;
    }
}
