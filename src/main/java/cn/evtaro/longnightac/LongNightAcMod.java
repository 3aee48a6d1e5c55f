/*
 * Mod entry point. The constructor registers the network channel first. It then reflectively calls
 * the static init of the server bootstrap and, only on the client distribution, the client
 * bootstrap. Looking modules up by name lets either one be absent. A missing class is skipped
 * silently; any other failure during lookup or init is logged and swallowed so mod loading
 * continues.
 */
package cn.evtaro.longnightac;

import cn.evtaro.longnightac.net.AcNetwork;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LongNightAcMod.MOD_ID)
public final class LongNightAcMod {
    public static final String MOD_ID = "longnightanticheat";
    public static final String VERSION = "1.0.0";
    public static final Logger LOGGER = LoggerFactory.getLogger("LongNightAC");

    public LongNightAcMod() {
        AcNetwork.init();
        invokeOptional("cn.evtaro.longnightac.server.ServerAcBootstrap");
        if (FMLEnvironment.dist == Dist.CLIENT) {
            invokeOptional("cn.evtaro.longnightac.client.ClientAcBootstrap");
        }
    }

    private static void invokeOptional(String className) {
        try {
            // Passing false defers static initialization until init is invoked, so errors thrown
            // by a static initializer surface inside this try and are logged.
            Class<?> target = Class.forName(className, false, LongNightAcMod.class.getClassLoader());
            target.getMethod("init").invoke(null);
        } catch (ClassNotFoundException ignored) {
            // 可选模块不存在时直接跳过。
        } catch (Throwable throwable) {
            LOGGER.error("Failed to initialize anti-cheat module {}", className, throwable);
        }
    }
}
