/*
 * Holds static state and helpers used across activities: the phone-state receiver fields that
 * Watch sets, the null marker and equality test for StateHolder, and the spzip metadata reads that
 * Movies uses. The class is never instantiated and every member is static, so the receiver fields
 * live for the whole process and are shared by every activity.
 */
package common;

import android.content.BroadcastReceiver;

import archive.SpZipArchive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Process-wide pieces shared by the activities: the start-up hook, the one phone-state receiver
 * that Watch registers, the spzip metadata reads, and the value rules StateHolder relies on.
 */
public final class AppBootstrap {
    /**
     * Stands for null in StateHolder, so its state is never null.
     */
    public static final Object NULL_VALUE = new Object();

    /**
     * The PhoneState receiver of the Watch that registered it, and whether it is registered.
     */
    public static BroadcastReceiver phoneStateReceiver;
    public static boolean phoneStateReceiverRegistered;

    private AppBootstrap() {
    }

    /**
     * Called first by every activity's onCreate. Nothing process-wide needs preparing before a
     * layout is inflated, so it does nothing yet.
     */
    public static void initialize() {
    }

    /**
     * Null-safe: two nulls are equal, and NULL_VALUE equals only itself, so isSame(NULL_VALUE,
     * null) is false.
     */
    public static boolean isSame(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * True for a readable spzip that holds a DATA block.
     */
    public static boolean isValidSpzip(String path) {
        // Reads the whole DATA block just to test that it exists.
        return readSpzipData(path) != null;
    }

    /**
     * The DATA block (the metadata JSON) as UTF-8 text, or null when there is none.
     */
    public static String readSpzipData(String path) {
        // Uses a fresh archive per call. readBlocks must succeed before extract, and the ||
        // returns null without extracting when it fails.
        SpZipArchive archive = new SpZipArchive(path);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (!archive.readBlocks() || !archive.extract("DATA", data)) {
            return null;
        }
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }
}
