/* Stand-in of the host: what Forge tells of one mod. */
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    Object getVersion();

    IModFileInfo getOwningFile();
}
