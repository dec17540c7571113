/*
 * Builds test files in the two movie archive formats the app reads, around the tiny video
 * resource: a sequential SPZIP stream of named blocks and a password-protected ZIP. metadata gives
 * the JSON text both formats carry.
 */
package com.cyrimex.shibbeeplayer.app;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Movie archives as the app's movie makers write them, around a tiny real video.
 */
public final class TestArchives {

    private TestArchives() {
    }

    public static byte[] video() throws IOException {
        // Loads /tiny.mp4 from the test classpath into memory; the try block closes the stream.
        try (InputStream in = TestArchives.class.getResourceAsStream("/tiny.mp4")) {
            return in.readAllBytes();
        }
    }

    public static String metadata(String title, String key) {
        return "{\"TITLE\":\"" + title + "\",\"KEYDATAS\":{\"KEY\":\"" + key + "\",\"TYPE\":\"Movie\"},\"IMAGEDATAS\":{\"EXT\":\"png\"},"
                + "\"TRAILERDATAS\":{\"EXT\":\"mp4\"},\"MOVIEDATAS\":{\"EXT\":\"mp4\"}}";
    }

    /**
     * "SPZIP", then each block as name, length and bytes; a null block is left out.
     */
    public static File spzip(File file, String data, byte[] trailer, byte[] movie) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // writeBytes writes one byte per char, so the tag takes exactly five bytes.
            out.writeBytes("SPZIP");
            String[] names = {"DATA", "TRAILER", "MOVIE"};
            byte[][] blocks = {data == null ? null : data.getBytes(StandardCharsets.UTF_8), trailer, movie};
            for (int i = 0; i < names.length; i++) {
                if (blocks[i] != null) {
                    // Each block is writeUTF's two-byte length and the name, an eight-byte
                    // big-endian length, then the bytes; a 10-byte DATA block takes 2 + 4 + 8 + 10
                    // = 24 bytes, and a skipped block leaves no header at all.
                    out.writeUTF(names[i]);
                    out.writeLong(blocks[i].length);
                    out.write(blocks[i]);
                }
            }
        }
        return file;
    }

    /**
     * A ZIP of data.json and TRAILER stored plainly, and MOVIE encrypted with the password.
     */
    public static File dszip(File file, String data, byte[] trailer, byte[] movie, String password) throws IOException {
        // The password given to ZipFile applies only to entries added with encryption on.
        try (ZipFile zip = new ZipFile(file, password.toCharArray())) {
            add(zip, "data.json", data.getBytes(StandardCharsets.UTF_8), false);
            add(zip, "TRAILER", trailer, false);
            add(zip, "MOVIE", movie, true);
        }
        return file;
    }

    private static void add(ZipFile zip, String name, byte[] content, boolean encrypt) throws IOException {
        ZipParameters parameters = new ZipParameters();
        // A stream has no file name, so the entry name is set explicitly; AES is chosen only when
        // encrypting.
        parameters.setFileNameInZip(name);
        parameters.setEncryptFiles(encrypt);
        parameters.setEncryptionMethod(encrypt ? EncryptionMethod.AES : EncryptionMethod.NONE);
        zip.addStream(new ByteArrayInputStream(content), parameters);
    }
}
