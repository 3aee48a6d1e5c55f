/* Stand-in of the host: a player, with its id, name, abilities and game mode. */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Player {
    private final UUID uuid;
    private final String name;
    private final Abilities abilities = new Abilities();
    public String gameMode = "survival";

    protected Player(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** isCreative */
    public boolean m_7500_() {
        return "creative".equals(gameMode);
    }

    /** isSpectator */
    public boolean m_5833_() {
        return "spectator".equals(gameMode);
    }
}
