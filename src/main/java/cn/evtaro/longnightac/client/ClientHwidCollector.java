/*
 * Builds a hardware fingerprint once per JVM and caches it. collect reads a registry machine id,
 * the system volume serial, a CPU string, the first physical-looking NIC MAC and an optional
 * device-id file. Each reader returns an empty string on any failure. Non-empty values become
 * truncated SHA-256 component tags, and the machine id, volume serial and CPU string are hashed
 * together into the primary id. The snapshot is published through a volatile field with
 * double-checked locking, so the startup warm-up and later challenges share one result.
 */
package cn.evtaro.longnightac.client;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ClientHwidCollector {
    /**
     * Null until the first collect finishes and never replaced afterwards, so hardware changes are
     * not seen until restart.
     */
    private static volatile HwidSnapshot cached;

    private ClientHwidCollector() {
    }

    public static HwidSnapshot collect() {
        // Lock-free fast path; the second check inside the lock stops two concurrent first callers
        // from collecting twice.
        if (cached != null) {
            return cached;
        }
        synchronized (ClientHwidCollector.class) {
            if (cached != null) {
                return cached;
            }
            List<String> components = new ArrayList<>();
            // 各硬件组件只以 SHA-256 摘要形式上报。
            String machineGuid = readMachineGuid();
            String volumeSerial = readSystemVolumeSerial();
            String cpu = readCpuSignature();
            String mac = readPrimaryMac();
            String quarantineDeviceId = readQuarantineDeviceId();
            // Each tag is a prefix plus the first 16 hex digits of SHA-256. Empty readings are
            // left out, so the list holds between one and four entries, since the CPU string is
            // never empty.
            if (!machineGuid.isEmpty()) {
                components.add("MG:" + sha16(machineGuid));
            }
            if (!volumeSerial.isEmpty()) {
                components.add("VS:" + sha16(volumeSerial));
            }
            if (!cpu.isEmpty()) {
                components.add("CPU:" + sha16(cpu));
            }
            if (!mac.isEmpty()) {
                components.add("MAC:" + sha16(mac));
            }
            // All three values go in even when empty, joined by pipes in fixed positions. The MAC
            // and quarantine id are not part of the input, so changing network cards leaves
            // primaryHwid the same.
            String primaryHwid = sha256Hex("LNAC-V1|" + machineGuid + "|" + volumeSerial + "|" + cpu);
            cached = new HwidSnapshot(primaryHwid, Collections.unmodifiableList(components), quarantineDeviceId);
            return cached;
        }
    }

    /**
     * Tries the 64-bit registry view first, so a 32-bit JVM reads the same key. A blank value or a
     * failure there falls through to the default view.
     */
    private static String readMachineGuid() {
        try {
            String value = Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography",
                    "MachineGuid",
                    WinNT.KEY_WOW64_64KEY
            );
            if (value != null && !value.isBlank()) {
                return value.trim().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
            // 64 位视图读取失败时改用默认视图。
        }
        try {
            String value = Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography",
                    "MachineGuid"
            );
            return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT);
        } catch (Throwable ignoredAgain) {
            return "";
        }
    }

    private static String readSystemVolumeSerial() {
        try {
            String systemDrive = System.getenv("SystemDrive");
            // Uses the first two characters of SystemDrive, so D: gives D:\; an unset or
            // one-character value defaults to C:\.
            String root = systemDrive != null && systemDrive.length() >= 2 ? systemDrive.substring(0, 2) + "\\" : "C:\\";
            char[] volumeName = new char[256];
            IntByReference serial = new IntByReference();
            IntByReference maxComponentLength = new IntByReference();
            IntByReference fileSystemFlags = new IntByReference();
            char[] fileSystemName = new char[256];
            boolean ok = Kernel32.INSTANCE.GetVolumeInformation(
                    root,
                    volumeName,
                    volumeName.length,
                    serial,
                    maxComponentLength,
                    fileSystemFlags,
                    fileSystemName,
                    fileSystemName.length
            );
            // A zero serial counts as unavailable. The serial is a signed int, so toHexString
            // prints its unsigned bit pattern, for example -1 becomes ffffffff.
            if (!ok || serial.getValue() == 0) {
                return "";
            }
            return Integer.toHexString(serial.getValue()).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String readCpuSignature() {
        String processor = System.getenv("PROCESSOR_IDENTIFIER");
        String arch = System.getProperty("os.arch", "");
        int cores = Runtime.getRuntime().availableProcessors();
        // Never empty: with no environment value it still yields the separator, arch and core
        // count, for example |amd64|8.
        return (processor == null ? "" : processor.trim()) + "|" + arch + "|" + cores;
    }

    private static String readPrimaryMac() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface nic = interfaces.nextElement();
                // Skips loopback, virtual and down interfaces, then adapters whose display name
                // contains any listed substring. The first remaining interface, in enumeration
                // order, with at least 6 address bytes wins.
                if (nic.isLoopback() || nic.isVirtual() || !nic.isUp()) {
                    continue;
                }
                String display = String.valueOf(nic.getDisplayName()).toLowerCase(Locale.ROOT);
                if (display.contains("virtual") || display.contains("vmware") || display.contains("hyper-v")
                        || display.contains("tap") || display.contains("tun") || display.contains("vpn")) {
                    continue;
                }
                byte[] address = nic.getHardwareAddress();
                if (address != null && address.length >= 6) {
                    StringBuilder builder = new StringBuilder();
                    for (byte value : address) {
                        // %02x gives exactly two hex digits per byte, even for negative bytes;
                        // (byte)0xAB formats as ab.
                        builder.append(String.format("%02x", value));
                    }
                    return builder.toString();
                }
            }
        } catch (Throwable ignored) {
            // 读取 MAC 失败时返回空串。
        }
        return "";
    }

    private static String readQuarantineDeviceId() {
        // 从游戏目录读取 quarantinelogin 设备 ID 文件。
        try {
            Path gameDir = FMLPaths.GAMEDIR.get();
            String[] candidates = {
                    "config/quarantinelogin-device.id",
                    "local/quarantinelogin-device.id",
                    ".quarantinelogin-device"
            };
            for (String candidate : candidates) {
                Path path = gameDir.resolve(candidate);
                // Candidates are tried in order. The first regular file under 256 bytes is
                // returned trimmed; larger files are skipped, not truncated.
                if (Files.isRegularFile(path) && Files.size(path) < 256L) {
                    return Files.readString(path, StandardCharsets.UTF_8).trim();
                }
            }
        } catch (Throwable ignored) {
            // 读取失败时留空。
        }
        return "";
    }

    private static String sha16(String value) {
        // Keeps the first 16 of the 64 hex characters, i.e. the first 8 digest bytes.
        return sha256Hex(value).substring(0, 16);
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string if the SHA-256 provider cannot be
     * obtained.
     */
    public static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * components are in MG, VS, CPU, MAC order with absent ones skipped. quarantineDeviceId is the
     * raw trimmed file text, or empty when no candidate file qualifies.
     */
    public record HwidSnapshot(String primaryHwid, List<String> components, String quarantineDeviceId) {
    }
}
