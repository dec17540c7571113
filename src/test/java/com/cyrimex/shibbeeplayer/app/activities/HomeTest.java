/*
 * Drives the Home activity under Robolectric on a test device whose root holds a fixed tree: a
 * directory with one file and one subfolder, a 1536-byte archive, and two three-byte files, one
 * with an upper-case archive extension. Each test starts at the volume list and taps into rows
 * through the helpers. It then checks the path header, the item count, the row texts, toasts,
 * dialogs and started intents. idle is called after each UI action so posted work runs before the
 * asserts read the views, and the manager_cache preferences are read directly to see what Home
 * caches per path.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.shibbeeplayer.app.R;
import com.cyrimex.shibbeeplayer.app.services.Background;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private File root;
    private ActivityController<Home> controller;
    private Home home;

    @Before
    public void setUpDevice() throws Exception {
        root = setUp(true);
        new File(root, "b-dir/inner").mkdirs();
        Files.write(new File(root, "b-dir/one.txt").toPath(), new byte[10]);
        // 1536 bytes is exactly 1.5 × 1024, which both the listing and the delete notice show as
        // 1.5 KB.
        Files.write(new File(root, "A-Film.spzip").toPath(), new byte[1536]);
        Files.write(new File(root, "c.txt").toPath(), new byte[3]);
        // This file has the same extension as A-Film but in upper case. It is listed with its
        // extension and a tap reports it as unsupported, so only the lower-case form counts as an
        // archive here.
        Files.write(new File(root, "x.SPZIP").toPath(), new byte[3]);
        // setup() runs the activity through create, start and resume, so later broadcasts reach a
        // resumed activity until controller.pause() is called.
        controller = Robolectric.buildActivity(Home.class).setup();
        home = controller.get();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for a fresh view with no convertView, so the row text comes from the data
     * even when the ListView has not laid out that position.
     */
    private View row(int position) {
        ListView list = home.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * performItemClick goes through the list's item-click listener with a null view, and idle(0)
     * then runs what the click posted, such as a new listing.
     */
    private void tap(int position) {
        ListView list = home.findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        idle(0);
    }

    @Test
    public void volumesAreListedWithTheirLabels() {
        // The card directory is made after the volume is registered. The refresh click then
        // relists the volumes, and the bracketed label shown for the card is the last argument
        // given here.
        addVolume(new File(root.getParentFile(), "card"), "", false, true, false, "1234-ABCD");
        new File(root.getParentFile(), "card").mkdirs();
        home.findViewById(R.id.home_refresh_layout).performClick();
        idle(0);
        assertEquals("Storage volumes", text(R.id.home_nav_path));
        assertEquals("2 Storage volume's", text(R.id.home_items_count));
        assertEquals("Primary Storage", rowText(0, R.id.home_list_name));
        assertEquals("External Storage (1234-ABCD)", rowText(1, R.id.home_list_name));
    }

    @Test
    public void browsingListsDirectoriesFirstThenNames() {
        // Row 0 of the volume list is the primary volume, which is the root.
        tap(0);
        assertEquals(root.getAbsolutePath(), text(R.id.home_nav_path));
        // The count includes the directory: b-dir, A-Film, c.txt and x.SPZIP make 4.
        assertEquals("4 File's", text(R.id.home_items_count));
        assertEquals("b-dir", rowText(0, R.id.home_list_name));
        // b-dir holds one.txt and the folder inner, yet it shows 1 Files, so subfolders are left
        // out of the count.
        assertEquals("1 Files", rowText(0, R.id.home_list_details));
        // The directory sorts ahead of the files even though A comes before b. The archive is
        // shown without its .spzip extension and with its size instead of a file count.
        assertEquals("A-Film", rowText(1, R.id.home_list_name));
        assertEquals("1.5 KB", rowText(1, R.id.home_list_details));
        assertEquals("c.txt", rowText(2, R.id.home_list_name));
        assertEquals("x.SPZIP", rowText(3, R.id.home_list_name));
        tap(0);
        assertEquals(new File(root, "b-dir").getAbsolutePath(), text(R.id.home_nav_path));
        assertEquals("inner", rowText(0, R.id.home_list_name));
    }

    @Test
    public void anArchiveOver2GBShowsItsReadableSize() throws Exception {
        new File(root, "Films").mkdirs();
        try (RandomAccessFile film = new RandomAccessFile(new File(root, "Films/Long Film.spzip"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, which is past Integer.MAX_VALUE, and the row must
            // still read 3 GB.
            film.setLength(3L << 30);
        }
        Files.write(new File(root, "Films/small.txt").toPath(), new byte[3]);
        // b-dir and Films both sort first. tap(1) lands in Films, which puts b-dir ahead of Films,
        // so directory names compare without regard to case.
        tap(0);
        tap(1);
        assertEquals("Long Film", rowText(0, R.id.home_list_name));
        assertEquals("3 GB", rowText(0, R.id.home_list_details));
    }

    @Test
    public void backWalksUpThenAsksTwiceToExit() {
        tap(0);
        tap(0);
        // Inside a folder, back goes to the parent: from b-dir to the root, then from the root to
        // the volume list.
        home.onBackPressed();
        idle(0);
        assertEquals(root.getAbsolutePath(), text(R.id.home_nav_path));
        home.onBackPressed();
        idle(0);
        assertEquals("Storage volumes", text(R.id.home_nav_path));
        // At the volume list the first back only shows a toast and arms the exit prompt.
        home.onBackPressed();
        assertEquals("Touch again to exit", latestToast());
        // After idle(1600) that press has lapsed, so the next back only toasts again and no dialog
        // appears.
        idle(1600);
        home.onBackPressed();
        assertNull(latestDialog());
        // A second back inside the window opens the confirm dialog. Its negative button keeps the
        // activity; its positive button finishes it.
        home.onBackPressed();
        assertEquals("Confirm exit", dialogText(R.id.alert_dialog_title));
        click(R.id.alert_dialog_negative_button);
        assertFalse(home.isFinishing());
        // Repeats the sequence: a press that lapses, a fresh press, then the prompt, this time
        // accepted.
        home.onBackPressed();
        idle(1600);
        home.onBackPressed();
        home.onBackPressed();
        click(R.id.alert_dialog_positive_button);
        assertTrue(home.isFinishing());
    }

    /**
     * showContextMenuForChild returns false when no menu is offered for that row, and the helper
     * then returns null. getChildAt counts laid-out children, so position matches the row only
     * while the list starts at row 0.
     */
    private AlertDialog longPress(int position) {
        ListView list = home.findViewById(R.id.listView);
        return list.showContextMenuForChild(list.getChildAt(position)) ? (AlertDialog) latestDialog() : null;
    }

    @Test
    public void longPressOnAnArchiveSharesOrDeletesIt() {
        tap(0);
        File archive = new File(root, "A-Film.spzip");
        SharedPreferences cache = app().getSharedPreferences("manager_cache", Context.MODE_PRIVATE);
        // A stale size entry is planted under the archive's path so the test can see the delete
        // drop it.
        cache.edit().putString("size:" + archive.getAbsolutePath(), "old").apply();
        // Directories get no long-press menu.
        assertNull(longPress(0));
        AlertDialog menu = longPress(1);
        assertEquals("SHARE >> A-Film", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        idle(0);
        // Share starts a chooser. The ACTION_SEND intent it wraps carries the file as a content
        // URI under the provider authority checked below.
        Intent send = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cyrimex.shibbeeplayer.app.FileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/A-Film.spzip"));

        menu = longPress(1);
        assertEquals("DELETE >> A-Film", menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        idle(0);
        assertEquals("Delete notice", dialogText(R.id.alert_dialog_title));
        // The notice reads its size from the same 1536 bytes, shown as 1.5 KB.
        assertTrue(dialogText(R.id.alert_dialog_message).contains("(1.5 KB)"));
        click(R.id.alert_dialog_positive_button);
        // idle(200) lets the delete and the relisting that follows it run before the checks.
        idle(200);
        assertFalse(archive.exists());
        assertFalse(cache.contains("size:" + archive.getAbsolutePath()));
        assertEquals("Successfully deleted: A-Film.spzip", latestToast());
        assertEquals("3 File's", text(R.id.home_items_count));
    }

    @Test
    public void tapOnAnUnsupportedFileKeepsItsCase() {
        tap(0);
        // Row 3 is x.SPZIP and row 2 is c.txt, and each toast quotes the extension exactly as it
        // is written.
        tap(3);
        assertEquals("Unsupported extension (SPZIP)", latestToast());
        tap(2);
        assertEquals("Unsupported extension (txt)", latestToast());
    }

    @Test
    public void refreshAndClearingTheCacheRelist() throws Exception {
        tap(0);
        // This file is written after the listing, so only the refresh picks it up and the 4
        // entries become 5.
        Files.write(new File(root, "d.txt").toPath(), new byte[1]);
        home.findViewById(R.id.home_refresh_layout).performClick();
        idle(0);
        assertEquals("5 File's", text(R.id.home_items_count));
        SharedPreferences cache = app().getSharedPreferences("manager_cache", Context.MODE_PRIVATE);
        // The b-dir details string is cached under dirFilesCount: plus the path.
        assertEquals("1 Files", cache.getString("dirFilesCount:" + new File(root, "b-dir").getAbsolutePath(), null));
        Files.write(new File(root, "b-dir/two.txt").toPath(), new byte[1]);
        // Menu item 5 clears the cache. b-dir is then recounted with two.txt included and reads 2
        // Files instead of the cached 1 Files.
        shadowOf(home).clickMenuItem(5);
        idle(0);
        assertEquals("Cache cleared successfully", latestToast());
        assertEquals("2 Files", rowText(0, R.id.home_list_details));
    }

    @Test
    public void storageChangesRelistTheVolumesWhileResumed() {
        tap(0);
        // A mount broadcast while Home is resumed sends it back to the volume list and starts the
        // Background service.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root));
        app().sendBroadcast(mounted);
        idle(0);
        assertEquals("Storage volumes", text(R.id.home_nav_path));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(Background.class.getName(), started.getComponent().getClassName());
        tap(0);
        // Once Home is paused the same broadcast changes nothing, so the browsed root stays on
        // screen.
        controller.pause();
        app().sendBroadcast(mounted);
        idle(0);
        assertEquals(root.getAbsolutePath(), text(R.id.home_nav_path));
    }

    @Test
    public void linkButtonsOpenTheirLinks() {
        // Each link button shows a toast and then starts an ACTION_VIEW intent for its address.
        home.findViewById(R.id.home_local_grocery_layout).performClick();
        assertEquals("Opening link...", latestToast());
        Intent grocery = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, grocery.getAction());
        assertEquals("https://buy.shop.example", grocery.getDataString());
        home.findViewById(R.id.home_movie_download_layout).performClick();
        assertEquals("https://android.downloads.example", nextStarted(home).getDataString());
    }
}
