/*
 * Answers server screenshot requests. The frame is grabbed from the main render target on the
 * render thread and turned into bytes there. A single daemon worker then decodes it, downscales it
 * to the requested width, re-encodes it as JPEG and splits it into chunks. Each chunk goes out
 * from the Minecraft thread as its own packet carrying the request id, index, total and final
 * dimensions, so the server can reassemble by request id. Requests without a client or render
 * target, failed captures and empty or oversized encodings are dropped without any reply.
 */
package cn.evtaro.longnightac.client;

import cn.evtaro.longnightac.LongNightAcMod;
import cn.evtaro.longnightac.net.AcNetwork;
import cn.evtaro.longnightac.net.C2SScreenshotChunkPacket;
import cn.evtaro.longnightac.net.S2CScreenshotRequestPacket;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class ClientScreenshotResponder {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LongNightAC-ScreenEncoder");
        thread.setDaemon(true);
        return thread;
    });

    private ClientScreenshotResponder() {
    }

    public static void handleRequest(S2CScreenshotRequestPacket request) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.m_91385_() == null) {
            return;
        }
        // 在渲染线程抓帧；worker 负责 PNG 解码、缩放、JPEG 编码和分片发送。
        RenderSystem.recordRenderCall(() -> {
            // try-with-resources frees the native image as soon as its bytes are copied out,
            // before the worker runs, so the worker only ever touches the byte array.
            try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
                byte[] png = image.m_85121_();
                WORKER.submit(() -> encodeAndUpload(request.requestId(), png, request.maxWidth(), request.jpegQuality()));
            } catch (Throwable throwable) {
                LongNightAcMod.LOGGER.warn("Failed to capture render target", throwable);
            }
        });
    }

    private static void encodeAndUpload(UUID requestId, byte[] png, int maxWidth, int quality) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(png));
            if (source == null) {
                return;
            }
            int width = source.getWidth();
            int height = source.getHeight();
            // Only downscales: a maxWidth of 160 or less, or one not smaller than the frame, keeps
            // the original width. Example: 1920x1080 with maxWidth 960 gives 960 wide; with
            // maxWidth 100 it stays 1920.
            int targetWidth = maxWidth > 160 && width > maxWidth ? maxWidth : width;
            // Height keeps the aspect ratio, rounded and at least 1; 1080 * 960 / 1920 gives 540.
            int targetHeight = Math.max(1, (int) Math.round((double) height * targetWidth / width));
            // An RGB buffer without alpha, so the drawn frame can be written as JPEG.
            BufferedImage output = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = output.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
            graphics.dispose();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream(64 * 1024);
            // 优先用 JPEG writer 按指定质量编码，没有可用 writer 时退回 ImageIO.write。
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (writers.hasNext()) {
                ImageWriter writer = writers.next();
                try (MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(encoded)) {
                    writer.setOutput(imageOutput);
                    ImageWriteParam params = writer.getDefaultWriteParam();
                    if (params.canWriteCompressed()) {
                        params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        // The quality percent is clamped to 0.35 through 0.92: 20 becomes 0.35, 80
                        // stays 0.80, 100 becomes 0.92.
                        params.setCompressionQuality(Math.max(0.35F, Math.min(0.92F, quality / 100.0F)));
                    }
                    writer.write(null, new IIOImage(output, null, null), params);
                } finally {
                    // The writer is disposed even when write throws; the output stream has already
                    // been closed by then.
                    writer.dispose();
                }
            } else {
                ImageIO.write(output, "jpg", encoded);
            }
            byte[] jpeg = encoded.toByteArray();
            // Empty results and results over 2 MiB send no chunks at all, so the server receives
            // nothing for that request.
            if (jpeg.length == 0 || jpeg.length > 2 * 1024 * 1024) {
                return;
            }
            int chunkSize = C2SScreenshotChunkPacket.MAX_CHUNK_BYTES;
            // Ceiling division: a 60000-byte JPEG with 24576-byte chunks gives 3 chunks of 24576,
            // 24576 and 10848 bytes.
            int total = (jpeg.length + chunkSize - 1) / chunkSize;
            Minecraft target = Minecraft.m_91087_();
            for (int index = 0; index < total; index++) {
                int from = index * chunkSize;
                byte[] slice = Arrays.copyOfRange(jpeg, from, Math.min(jpeg.length, from + chunkSize));
                // An effectively final copy is needed because the lambda runs later on the client
                // thread. Every chunk carries the same total and dimensions.
                int chunkIndex = index;
                // With no client instance, every chunk is skipped silently.
                if (target != null) {
                    target.execute(() -> AcNetwork.sendToServer(new C2SScreenshotChunkPacket(
                            requestId, chunkIndex, total, targetWidth, targetHeight, slice)));
                }
            }
        } catch (Throwable throwable) {
            LongNightAcMod.LOGGER.warn("Failed to encode screenshot response", throwable);
        }
    }
}
