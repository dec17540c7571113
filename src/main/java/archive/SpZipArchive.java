/*
 * Reads a single-file container in two steps: readBlocks records where each named block's bytes
 * lie, and extract copies one block out by seeking to that position. readBlocks must run before
 * extract, since extract answers only from the index it fills. Each extract opens its own handle
 * on the file, so the only shared state is the name-to-position map.
 */
package archive;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The app's own movie container, ".spzip": the ASCII magic "SPZIP", then blocks, each its name
 * (DataOutputStream.writeUTF), its length (writeLong) and its bytes. The blocks are DATA (the
 * metadata JSON), TRAILER, MOVIE and IMAGE.
 */
public class SpZipArchive {
    private static final byte[] MAGIC = "SPZIP".getBytes(StandardCharsets.US_ASCII);
    private final String path;
    /**
     * Block name to {offset of its bytes, length}, filled by readBlocks.
     */
    private final HashMap<String, long[]> blocks = new HashMap<>();

    public SpZipArchive(String path) {
        this.path = path;
    }

    /**
     * Indexes the blocks. False when the file can't be read, is not an spzip or is cut short; the
     * blocks read before a cut stay indexed.
     */
    public boolean readBlocks() {
        // Clearing first means a second call never keeps blocks from an earlier read of a changed
        // file.
        blocks.clear();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            byte[] magic = new byte[MAGIC.length];
            // A file shorter than the five magic bytes throws EOFException here, which ends in
            // false.
            file.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                return false;
            }
            while (file.getFilePointer() < file.length()) {
                // readUTF takes a two-byte length and then the name, and readLong takes eight more
                // bytes. For a first block named DATA that is 5 + 2 + 4 + 8, so its bytes start at
                // offset 19.
                String name = file.readUTF();
                long length = file.readLong();
                long offset = file.getFilePointer();
                // A negative length, or one running past the end, marks the file as cut short or
                // damaged.
                if (length < 0 || offset + length > file.length()) {
                    return false;
                }
                // A repeated name overwrites the earlier entry, so the last block of that name
                // wins.
                blocks.put(name, new long[]{offset, length});
                file.seek(offset + length);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the named block to outPath. False, and no file, when readBlocks found no such block.
     */
    public boolean extract(String name, String outPath) {
        // Checking before opening keeps a missing block from creating or truncating outPath.
        if (!blocks.containsKey(name)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(outPath)) {
            return extract(name, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the block's bytes into out without closing it, so the caller keeps ownership of the
     * stream; false when the block isn't indexed or the file ends early.
     */
    public boolean extract(String name, OutputStream out) {
        long[] block = blocks.get(name);
        if (block == null) {
            return false;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(block[0]);
            byte[] buffer = new byte[8192];
            for (long left = block[1]; left > 0; ) {
                // The cast cannot overflow because the count never exceeds the 8192-byte buffer;
                // near the end it shrinks to what is left of the block.
                int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                // Reaching end of file before the indexed length means the file got shorter after
                // readBlocks ran.
                if (read < 0) {
                    return false;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
