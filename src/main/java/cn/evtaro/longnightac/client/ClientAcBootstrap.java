/*
 * Client side of the attestation handshake. init binds the challenge and screenshot handlers into
 * AcNetwork, registers a logout listener, and warms the HWID and mod-list caches on a single
 * daemon worker. Each challenge is answered in two stages: ability flags, timer rate, gamma and,
 * if requested, selected pack ids are read on the calling thread; scans, MAC computation and
 * packet assembly then run on the worker, and the send is posted back to the Minecraft thread. The
 * mayfly fields are fed by onServerAbilitiesPacket and cleared on logout, and they give a grace
 * window after flight is revoked.
 */
package cn.evtaro.longnightac.client;

import cn.evtaro.longnightac.net.AcNetwork;
import cn.evtaro.longnightac.net.C2SAttestationPacket;
import cn.evtaro.longnightac.net.ModEntryInfo;
import cn.evtaro.longnightac.net.S2CChallengePacket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ClientAcBootstrap {
    /**
     * One daemon thread runs all scans in submission order, so a slow scan delays later challenges
     * instead of running beside them, and the thread never keeps the JVM alive.
     */
    private static final ExecutorService SCAN_WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LongNightAC-IntegrityScanner");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Both stay null if reflection fails, and readTimerMsPerTick then reports its 50 ms default.
     */
    private static Field minecraftTimerField;
    private static Field timerMsPerTickField;
    private static boolean initialized;
    /**
     * Volatile so values written by onServerAbilitiesPacket and the logout handler are visible to
     * onChallenge without taking the class lock.
     */
    private static volatile boolean serverAuthorizedMayfly;
    private static volatile long lastServerMayflyRevokedAtMillis;

    private ClientAcBootstrap() {
    }

    /**
     * Synchronized together with the initialized flag, so repeated calls bind the handlers and
     * register the listener only once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        resolveMinecraftTimerFields();
        AcNetwork.bindClientHandlers(ClientAcBootstrap::onChallenge, ClientScreenshotResponder::handleRequest);
        MinecraftForge.EVENT_BUS.register(new ClientAcBootstrap());
        // 在后台线程预先采集 HWID 和已加载模组列表。
        SCAN_WORKER.submit(() -> {
            ClientHwidCollector.collect();
            RuntimeInjectionScanner.collectLoadedMods();
        });
    }

    private static void resolveMinecraftTimerFields() {
        try {
            minecraftTimerField = Minecraft.class.getDeclaredField("f_90991_");
            minecraftTimerField.setAccessible(true);
            timerMsPerTickField = Timer.class.getDeclaredField("f_92521_");
            timerMsPerTickField.setAccessible(true);
        } catch (Throwable ignored) {
            // 字段不可用时计时器读数回退为默认值。
        }
    }

    public static void onServerAbilitiesPacket(boolean allowFlying) {
        // 只有飞行从允许切到拒绝时才记录撤销时间。
        if (serverAuthorizedMayfly && !allowFlying) {
            lastServerMayflyRevokedAtMillis = System.currentTimeMillis();
        }
        serverAuthorizedMayfly = allowFlying;
    }

    @SubscribeEvent
    public void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        serverAuthorizedMayfly = false;
        // Resetting to zero makes elapsedSinceRevoke in onChallenge equal the current epoch
        // millis, far above 4000, so no grace window carries over into the next session.
        lastServerMayflyRevokedAtMillis = 0L;
    }

    private static void onChallenge(S2CChallengePacket challenge) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft == null ? null : minecraft.f_91074_;
        boolean clientAllowFlying = player != null && player.m_150110_().f_35936_;
        boolean clientFlying = player != null && player.m_150110_().f_35935_;
        // 飞行许可被撤销后的 4 秒内仍按服务端许可处理。
        long elapsedSinceRevoke = System.currentTimeMillis() - lastServerMayflyRevokedAtMillis;
        // Example: with flight revoked at t=10000 ms and a challenge at t=12500, elapsed is 2500 <
        // 4000, so serverAllowFlying stays true. At t=15000 it is false unless one of the two
        // player checks holds.
        boolean serverAllowFlying = serverAuthorizedMayfly
                || elapsedSinceRevoke < 4000L
                || (player != null && (player.m_7500_() || player.m_5833_()));
        float timerMsPerTick = readTimerMsPerTick(minecraft);
        double gamma = readGamma(minecraft);
        // Pack ids are read here before the hand-off, while the mod list and the injection scan
        // are read on the worker.
        List<String> selectedPacks = (challenge.flags() & S2CChallengePacket.FLAG_INCLUDE_PACKS) != 0
                ? RuntimeInjectionScanner.collectSelectedPackIds()
                : List.of();
        SCAN_WORKER.submit(() -> {
            // 后台完成扫描和签名，再回到主线程发送应答。
            ClientHwidCollector.HwidSnapshot hwid = ClientHwidCollector.collect();
            List<String> findings = RuntimeInjectionScanner.scanInjectionAndMemory(
                    (challenge.flags() & S2CChallengePacket.FLAG_DEEP_SCAN) != 0);
            List<String> xray = RuntimeInjectionScanner.scanXrayResourcePacks();
            List<ModEntryInfo> mods = (challenge.flags() & S2CChallengePacket.FLAG_INCLUDE_MODS) != 0
                    ? RuntimeInjectionScanner.collectLoadedMods() : List.of();
            // The MAC takes the mod count rather than the mod list, and it leaves out HWID
            // components, the quarantine id, gamma and pack ids. Only the listed fields are bound
            // to the session id and nonce.
            byte[] mac = AcNetwork.computeAttestationMac(
                    challenge.sessionId(), challenge.nonce(), hwid.primaryHwid(), findings, xray,
                    clientAllowFlying, clientFlying, serverAllowFlying, timerMsPerTick, mods.size());
            C2SAttestationPacket response = new C2SAttestationPacket(
                    challenge.sessionId(), challenge.nonce(), hwid.primaryHwid(), hwid.components(),
                    hwid.quarantineDeviceId(), findings, xray, clientAllowFlying, clientFlying,
                    serverAllowFlying, timerMsPerTick, gamma, mods, selectedPacks, mac);
            if (minecraft != null) {
                // The send is posted to the client thread via execute. If minecraft was null, the
                // finished response is dropped.
                minecraft.execute(() -> AcNetwork.sendToServer(response));
            }
        });
    }

    private static float readTimerMsPerTick(Minecraft minecraft) {
        if (minecraft == null || minecraftTimerField == null || timerMsPerTickField == null) {
            // 50 ms per tick is returned whenever minecraft is null, field lookup failed, the
            // timer is null, or reading throws.
            return 50.0F;
        }
        try {
            Object timer = minecraftTimerField.get(minecraft);
            return timer == null ? 50.0F : timerMsPerTickField.getFloat(timer);
        } catch (Throwable ignored) {
            return 50.0F;
        }
    }

    private static double readGamma(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91066_ == null) {
            // Falls back to 1.0 when the options object is missing, the value is null, or reading
            // throws.
            return 1.0D;
        }
        try {
            Double gamma = minecraft.f_91066_.m_231927_().m_231551_();
            return gamma == null ? 1.0D : gamma;
        } catch (Throwable ignored) {
            return 1.0D;
        }
    }
}
