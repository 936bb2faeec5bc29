/*
 * Writes an icon with IcoWriter and checks its layout: the header, seven directory entries, images
 * packed back to back, and each image decodable by ImageIO at the width its entry gives.
 */
package ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class IcoWriterTest {

    @Test
    void directoryPointsAtPngsOfTheRightWidth() throws Exception {
        File ico = new File(FtpTestServer.freshDir("target/ico"), "Omega-FTP.ico");
        IcoWriter.write(ico);
        byte[] bytes = Files.readAllBytes(ico.toPath());
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian header: reserved 0, type 1 for icon, then the image count.
        assertEquals(0, buf.getShort(0));
        assertEquals(1, buf.getShort(2));
        assertEquals(7, buf.getShort(4));
        // The first image starts right after the directory, at 6 + 16 × 7 = 118.
        int end = 6 + 16 * 7;
        for (int i = 0; i < 7; i++) {
            int entry = 6 + 16 * i;
            int width = bytes[entry] & 0xFF;
            int size = buf.getInt(entry + 8);
            int offset = buf.getInt(entry + 12);
            assertEquals(end, offset, "imagens em sequência");
            end = offset + size;
            int shown = ImageIO.read(new ByteArrayInputStream(bytes, offset, size)).getWidth();
            // In ICO a width byte of 0 means 256.
            assertEquals(width == 0 ? 256 : width, shown);
        }
        // No bytes follow the last image.
        assertEquals(bytes.length, end);
    }
}
