/* Stand-in of the host: the client's resource pack repository, holding the selected packs in order. */
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    private final List<Pack> selected;

    public PackRepository(List<Pack> selected) {
        this.selected = List.copyOf(selected);
    }

    /** getSelectedPacks */
    public Collection<Pack> m_10524_() {
        return selected;
    }
}
