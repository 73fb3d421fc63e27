/*
 * Stand-in for the native layer of android-gif-drawable 1.2.19: the native methods of
 * pl.droidsonroids.gif.GifInfoHandle and the loading of the library's .so in its static
 * initializer. The .so files are built for Android and cannot load on the JVM, so under Robolectric
 * this shadow (registered for every test and the start runner in robolectric.properties) decodes the
 * GIF with the JDK's javax.imageio GIF reader instead: it composites every frame up front (frame
 * offsets, transparency and disposal methods applied) and renderFrame copies the next frame into the
 * drawable's frame bitmap and answers the delay until the one after, or -1 once the animation is over.
 * Only what GifDrawable's constructors, start(), draw(), setAlpha() and recycle() reach is here.
 */
package com.garderia.invitekaro.shadows;

import android.graphics.Bitmap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.NodeList;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    /** The open GIFs by the handle the library keeps in gifInfoPtr (0 means recycled). */
    private static final Map<Long, Gif> OPEN = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first handle 1, so 0 is never issued and keeps its meaning of
     * "recycled".
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    /** Nothing to load: the decoding is done here. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static long openByteArray(byte[] bytes) throws IOException {
        return open(bytes);
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        return open(Files.readAllBytes(Paths.get(path)));
    }

    /** Resources and assets arrive as a descriptor with the GIF starting at offset. */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        // Positional reads start at offset and leave the channel's own position alone. Each pass
        // advances by the bytes just read and clears the buffer. The loop stops when read returns
        // -1 at end of file, or 0.
        for (long position = offset; channel.read(buffer, position) > 0; position += buffer.position(), buffer.clear()) {
            out.write(buffer.array(), 0, buffer.position());
        }
        // Closing the channel also releases the descriptor, so it only happens when the caller
        // gave it up.
        if (closeOriginalDescriptor) channel.close();
        return open(out.toByteArray());
    }

    @Implementation
    protected static long renderFrame(long handle, Bitmap frameBuffer) {
        return gif(handle).renderNext(frameBuffer);
    }

    @Implementation
    protected static void free(long handle) {
        // Later calls with this handle fail in gif(). A second free of the same handle does
        // nothing.
        OPEN.remove(handle);
    }

    /** No remainder is ever saved (stop() is not used): start() renders the next frame at once. */
    @Implementation
    protected static long restoreRemainder(long handle) {
        return -1;
    }

    @Implementation
    protected static int getWidth(long handle) {
        return gif(handle).width;
    }

    @Implementation
    protected static int getHeight(long handle) {
        return gif(handle).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return gif(handle).frames.length;
    }

    @Implementation
    protected static int getDuration(long handle) {
        int total = 0;
        // Per-frame delays are already in ms. Three frames of 10 cs each give 300.
        for (int delay : gif(handle).delays) total += delay;
        return total;
    }

    @Implementation
    protected static boolean isOpaque(long handle) {
        return gif(handle).opaque;
    }

    @Implementation
    protected static int getLoopCount(long handle) {
        return gif(handle).loopCount;
    }

    @Implementation
    protected static int getCurrentLoop(long handle) {
        return gif(handle).currentLoop;
    }

    @Implementation
    protected static int getCurrentFrameIndex(long handle) {
        return gif(handle).current;
    }

    private static Gif gif(long handle) {
        Gif gif = OPEN.get(handle);
        // A freed or never-issued handle fails loudly here, instead of drawing nothing.
        if (gif == null) throw new IllegalStateException("GIF handle " + handle + " is not open");
        return gif;
    }

    private static long open(byte[] bytes) throws IOException {
        Gif gif;
        try {
            gif = new Gif(bytes);
        } catch (IOException | RuntimeException e) {
            throw gifError("NOT_GIF_FILE", e.getMessage());
        }
        long handle = NEXT_HANDLE.incrementAndGet();
        OPEN.put(handle, gif);
        return handle;
    }

    /** The library's own exception (its constructor takes a GifError code and is package-private). */
    private static IOException gifError(String reason, String message) {
        try {
            Class<?> errors = Class.forName("pl.droidsonroids.gif.GifError");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object error = Enum.valueOf((Class) errors, reason);
            // The numeric code comes from the enum constant named by reason, and the exception is
            // built from that code and the message.
            int code = ReflectionHelpers.getField(error, "errorCode");
            return ReflectionHelpers.callConstructor(Class.forName("pl.droidsonroids.gif.GifIOException").asSubclass(IOException.class),
                    ClassParameter.from(int.class, code), ClassParameter.from(String.class, message));
        } catch (ClassNotFoundException e) {
            // Here the library classes are absent from the classpath. That is a setup failure, not
            // a bad GIF.
            throw new IllegalStateException(e);
        }
    }

    /** One decoded GIF: its composited frames as ARGB pixels, their delays and the play position. */
    private static final class Gif {
        final int width, height;
        final int[][] frames;
        final int[] delays;
        final int loopCount;
        final boolean opaque;
        /**
         * current starts at -1, so the first renderNext shows frame 0; currentLoop counts
         * completed passes.
         */
        int current = -1, currentLoop;

        Gif(byte[] bytes) throws IOException {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
                reader.setInput(in);
                // With allowSearch true the reader walks the whole stream to count the frames, so
                // a file with no frames is rejected before any compositing.
                int count = reader.getNumImages(true);
                if (count < 1) throw new IOException("no frames");
                // Frames are composited on the logical screen size, not the first frame's size,
                // because later frames may be smaller and offset.
                IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
                height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
                frames = new int[count][];
                delays = new int[count];
                int loops = 1;   // played once unless a NETSCAPE extension says otherwise (0: for ever)
                boolean allOpaque = true;
                BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < count; i++) {
                    IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    IIOMetadataNode descriptor = child(meta, "ImageDescriptor");
                    IIOMetadataNode control = child(meta, "GraphicControlExtension");
                    IIOMetadataNode netscape = child(child(meta, "ApplicationExtensions"), "ApplicationExtension");
                    if (netscape != null && "NETSCAPE".equals(netscape.getAttribute("applicationID"))) {
                        byte[] data = (byte[]) netscape.getUserObject();
                        // Little-endian count in bytes 1 and 2, after the sub-block id in byte 0:
                        // 0x03, 0x00 gives 3. A later frame's extension overrides an earlier one.
                        loops = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    }
                    int x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                    int y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                    String disposal = control != null ? control.getAttribute("disposalMethod") : "none";
                    // delayTime is in hundredths of a second: 5 becomes 50 ms below, while 0 and 1
                    // both become 100 ms.
                    int centiseconds = control != null ? Integer.parseInt(control.getAttribute("delayTime")) : 0;
                    delays[i] = centiseconds <= 1 ? 100 : centiseconds * 10;   // no delay given: 100 ms, as browsers do

                    // The copy has to be taken before drawing, since restoreToPrevious brings back
                    // the canvas as it was before this frame.
                    BufferedImage before = "restoreToPrevious".equals(disposal) ? copy(canvas) : null;
                    BufferedImage image = reader.read(i);
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(image, x, y, null);
                    g.dispose();
                    // The snapshot is taken before disposal, which only changes what the next
                    // frame is drawn on.
                    frames[i] = canvas.getRGB(0, 0, width, height, null, 0, width);
                    // A single pixel with alpha below 0xff in any frame makes the whole GIF
                    // non-opaque.
                    for (int pixel : frames[i]) allOpaque &= pixel >>> 24 == 0xff;
                    if ("restoreToBackgroundColor".equals(disposal)) {
                        g = canvas.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        // Only this frame's rectangle is cleared to transparent, not the whole
                        // canvas.
                        g.fillRect(x, y, image.getWidth(), image.getHeight());
                        g.dispose();
                    } else if (before != null) {
                        // before is a separate copy, so this frame's pixels are dropped from the
                        // canvas.
                        canvas = before;
                    }
                }
                loopCount = loops;
                opaque = allOpaque;
            } finally {
                reader.dispose();
            }
        }

        /** Draws the frame after the current one; answers its delay, or -1 when nothing follows. */
        synchronized long renderNext(Bitmap frameBuffer) {
            // With loopCount 0 (for ever), completed never becomes true.
            boolean completed = loopCount != 0 && currentLoop >= loopCount;
            if (!completed) current = (current + 1) % frames.length;
            // Once completed, the last shown frame is drawn again instead of advancing.
            frameBuffer.setPixels(frames[current], 0, width, 0, 0, width, height);
            if (completed || frames.length == 1) return -1;
            // With 3 frames and loopCount 2, frame 2 of the first pass makes currentLoop 1 and
            // answers its delay. On the second pass it makes it 2 and answers -1.
            if (current == frames.length - 1 && ++currentLoop == loopCount) return -1;   // loopCount 0: for ever
            return delays[current];
        }

        private static BufferedImage copy(BufferedImage image) {
            BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            // The copy goes through an ARGB int array, so it shares no pixels with the canvas.
            copy.setRGB(0, 0, image.getWidth(), image.getHeight(), image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), 0, image.getWidth());
            return copy;
        }

        private static IIOMetadataNode child(org.w3c.dom.Node parent, String name) {
            // A missing parent answers null, so the chained ApplicationExtensions lookup yields
            // null instead of throwing.
            if (parent == null) return null;
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i).getNodeName().equals(name)) return (IIOMetadataNode) children.item(i);
            }
            return null;
        }
    }
}
