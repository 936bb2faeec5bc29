/*
 * Builds an icon file by rendering OmegaIcon at each listed size and encoding every image as PNG
 * in memory. It then writes a six-byte header, one sixteen-byte directory entry per image and the
 * PNG data in the same order. All PNGs are produced before the file is opened, because each
 * directory entry needs its image's length and offset. main writes to the path given as the first
 * argument, or to a default name, and prints the path, byte count and number of sizes.
 */
package ftp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes a multi-resolution .ico (16/24/32/48/64/128/256 px) rendered from
 * {@link OmegaIcon}. Images are embedded as PNG streams.
 *
 * <p>Usage: {@code java ftp.IcoWriter [output.ico]}
 */
public final class IcoWriter {

    /**
     * Pixel sizes, written in this order both in the directory and as data; 256 does not fit the
     * one-byte width field.
     */
    private static final int[] SIZES = {16, 24, 32, 48, 64, 128, 256};

    private IcoWriter() {
    }

    public static void main(String[] args) throws IOException {
        File output = new File(args.length > 0 ? args[0] : "Omega-FTP.ico");
        write(output);
        System.out.println("Icone gravado: " + output.getAbsolutePath()
                + " (" + output.length() + " bytes, " + SIZES.length + " tamanhos)");
    }

    public static void write(File output) throws IOException {
        List<byte[]> pngs = new ArrayList<>();
        for (int size : SIZES) {
            BufferedImage image = OmegaIcon.render(size);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            pngs.add(png.toByteArray());
        }

        OutputStream raw = new FileOutputStream(output);
        try {
            DataOutputStream out = new DataOutputStream(raw);
            // ICONDIR: reserved=0, type=1 (icon), count
            writeShortLE(out, 0);
            writeShortLE(out, 1);
            writeShortLE(out, SIZES.length);

            // The first image starts right after the header and directory, at 6 + 16 * 7 = 118
            // bytes; each later offset adds the previous PNG's length, so a 500-byte first image
            // puts the second at 618.
            int offset = 6 + 16 * SIZES.length; // directory entries + header
            for (int i = 0; i < SIZES.length; i++) {
                int size = SIZES[i];
                // In the ICO format a width or height byte of 0 stands for 256, so sizes of 256
                // and up are written as 0.
                out.writeByte(size >= 256 ? 0 : size); // width
                out.writeByte(size >= 256 ? 0 : size); // height
                out.writeByte(0);                       // palette colours (none)
                out.writeByte(0);                       // reserved
                writeShortLE(out, 1);                   // colour planes
                writeShortLE(out, 32);                  // bits per pixel
                writeIntLE(out, pngs.get(i).length);    // image data size
                writeIntLE(out, offset);                // image data offset
                offset += pngs.get(i).length;
            }
            for (byte[] png : pngs) {
                out.write(png);
            }
            out.flush();
        } finally {
            // raw is closed even if a write fails midway; out only wraps raw and needs no separate
            // close.
            raw.close();
        }
    }

    /**
     * ICO fields are little-endian while DataOutputStream writes big-endian, so the low byte goes
     * first: 0x0102 becomes 02 01.
     */
    private static void writeShortLE(DataOutputStream out, int value) throws IOException {
        out.writeByte(value & 0xFF);
        out.writeByte((value >> 8) & 0xFF);
    }

    private static void writeIntLE(DataOutputStream out, int value) throws IOException {
        out.writeByte(value & 0xFF);
        out.writeByte((value >> 8) & 0xFF);
        out.writeByte((value >> 16) & 0xFF);
        out.writeByte((value >> 24) & 0xFF);
    }
}
