/* Stand-in of the host: a namespaced id. */
package net.minecraft.resources;

/**
 * Unlike Minecraft, which throws ResourceLocationException on invalid characters, this stub
 * accepts any namespace and path.
 */
public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
