/*
 * Stand-in for the app's media hosts: makes the small placeholder files that the asset URLs of
 * the server stand-in (StubServer) point at. Images are solid shapes in a colour taken from the
 * media id, frame packs are zips of PNG frames, and videos and tracks are the small clip.mp4 and
 * tone.mp3 kept beside the seed (made once with Debian's ffmpeg).
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Assets {

    private final File dir;
    private final Map<String, byte[]> made = new HashMap<>();

    Assets(File dir) {
        this.dir = dir;
    }

    static String contentType(String ext) {
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    /** The file for one media id in one format, or null for a format the server does not make. */
    synchronized byte[] get(String id, String ext, int width, int height) throws IOException {
        String key = id + "." + ext + "." + width + "x" + height;
        byte[] bytes = made.get(key);
        if (bytes == null) {
            switch (ext) {
                case "mp4": case "mp3":
                    bytes = Files.readAllBytes(new File(dir, ext.equals("mp4") ? "clip.mp4" : "tone.mp3").toPath());
                    break;
                case "png": case "jpg": case "jpeg": case "gif":
                    bytes = image(colourOf(id), width, height, ext.equals("jpg") ? "jpeg" : ext);
                    break;
                case "zip":
                    bytes = framePack();
                    break;
                default:
                    return null;
            }
            made.put(key, bytes);
        }
        return bytes;
    }

    private static Color colourOf(String id) {
        return Color.getHSBColor((id.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f);
    }

    /** A solid card-coloured image with a darker inner panel. */
    private static byte[] image(Color colour, int width, int height, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.darker());
        g.fillRect(width / 8, height / 8, width * 3 / 4, height * 3 / 4);
        g.dispose();
        return encode(img, format);
    }

    /** Three transparent 90x160 frames with a square moving down, named 001.png to 003.png. */
    private static byte[] framePack() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 1; i <= 3; i++) {
                BufferedImage img = new BufferedImage(90, 160, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(0xE0, 0x40, 0x70, 0xC0));
                g.fillRect(30, 40 * i - 20, 30, 30);
                g.dispose();
                ZipEntry entry = new ZipEntry(String.format("%03d.png", i));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(encode(img, "png"));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, format, out)) throw new IOException("no image writer for " + format);
        return out.toByteArray();
    }
}
