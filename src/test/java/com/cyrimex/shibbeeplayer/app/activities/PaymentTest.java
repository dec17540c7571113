/*
 * Covers Home's payment flow: tapping a .spzip or .dszip analyzes its metadata into a payment
 * dialog, and a code typed there is checked against a payment server over HTTP. A confirmed
 * payment starts Movies with the archive and its details. A local PaymentServer answers these
 * checks; its address goes into the shibbeeplayer.paymentUrl system property before Home is built,
 * and each test registers which key and code count as paid. open() and confirm() drive the UI.
 * Network answers come over real sockets, so those checks wait with waitFor rather than a fixed
 * idle.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestArchives.*;
import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrimex.shibbeeplayer.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import payments.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private File root;
    private Home home;
    /**
     * Answers code checks on a local port for the whole test and is stopped in stopServer.
     */
    private PaymentServer paymentServer;

    @Before
    public void setUpDevice() throws Exception {
        paymentServer = new PaymentServer();
        // Set before Home is built. The no-JSON test points it elsewhere and then rebuilds Home so
        // the new address is used.
        System.setProperty("shibbeeplayer.paymentUrl", paymentServer.url());
        root = setUp(true);
        home = Robolectric.buildActivity(Home.class).setup().get();
        idle(0);
    }

    @After
    public void stopServer() {
        paymentServer.stop();
        // Cleared so that no later test reaches this server's address.
        System.clearProperty("shibbeeplayer.paymentUrl");
    }

    /**
     * Browses the volume, or refreshes it, and taps the named file, then waits out the analysis.
     * Returns the dialog shown last, the payment dialog once the archive is valid.
     */
    private Dialog open(String name) {
        ListView list = home.findViewById(R.id.listView);
        // The first call goes from the volume list into the root. Later calls refresh instead, so
        // archives written since the last listing show up.
        if (home.listingVolumes) {
            list.performItemClick(null, 0, 0);
        } else {
            home.findViewById(R.id.home_refresh_layout).performClick();
        }
        idle(0);
        // Rows are HashMaps keyed by absolutePath. Matching on a slash plus the name keeps
        // film.spzip from also matching a name such as xfilm.spzip.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            HashMap<?, ?> item = (HashMap<?, ?>) list.getAdapter().getItem(i);
            if (item.get("absolutePath").toString().endsWith("/" + name)) {
                list.performItemClick(null, i, i);
            }
        }
        // 1200 ms of idle time lets the analysis finish and its dialog or toast appear.
        idle(1200);
        return latestDialog();
    }

    private void confirm(Dialog paymentDialog, String code) {
        ((EditText) paymentDialog.findViewById(R.id.home_payment_edit_text)).setText(code);
        paymentDialog.findViewById(R.id.home_payment_confirm_button).performClick();
    }

    @Test
    public void anSpzipIsAnalyzedIntoThePaymentDialog() throws Exception {
        spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), video());
        open("film.spzip");
        assertEquals("The Film", dialogText(R.id.home_payment_movie_title));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void brokenArchivesAndKnownKeysGetNoPaymentDialog() throws Exception {
        // Plain text is not an archive, so the analysis fails with a toast.
        Files.write(new File(root, "noise.spzip").toPath(), "not an archive".getBytes());
        open("noise.spzip");
        assertEquals("An error has occurred while analyzing movie", latestToast());
        // Metadata that has a KEY but no TITLE.
        spzip(new File(root, "untitled.spzip"), "{\"KEYDATAS\":{\"KEY\":\"k\"}}", null, null);
        open("untitled.spzip");
        assertEquals("Invalid movie metadata", latestToast());
        // Metadata that has a TITLE but no KEY inside KEYDATAS.
        spzip(new File(root, "keyless.spzip"), "{\"TITLE\":\"T\",\"KEYDATAS\":{\"TYPE\":\"Movie\"}}", null, null);
        open("keyless.spzip");
        assertEquals("The movie key wasn't identified in the metadata", latestToast());
        // Recording k2 in movies_key makes an archive with that key count as already owned: it
        // gets a toast and no dialog, and the file is kept.
        app().getSharedPreferences("movies_key", Context.MODE_PRIVATE).edit().putString("k2", "{}").apply();
        spzip(new File(root, "known.spzip"), metadata("Known", "k2"), null, null);
        open("known.spzip");
        assertEquals("This movie already exists in your movie's list", latestToast());
        assertTrue(new File(root, "known.spzip").exists());
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void aDszipIsAnalyzedFromItsPlainDataJson() throws Exception {
        dszip(new File(root, "film.dszip"), metadata("Zipped Film", "z1"), video(), video(), "secret");
        // The title is read without giving the dszip password.
        open("film.dszip");
        assertEquals("Zipped Film", dialogText(R.id.home_payment_movie_title));
    }

    @Test
    public void anUnpaidCodeIsRefusedWithTheServersMessage() throws Exception {
        spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), video());
        Dialog payment = open("film.spzip");
        // The second confirm arrives while the first check is still pending, and it only shows
        // Please wait.....
        confirm(payment, "wrong");
        confirm(payment, "wrong");
        assertEquals("Please wait....", latestToast());
        // The answer comes over a real HTTP exchange, so the test waits for the toast to change.
        // The server's refusal is then shown and the dialog stays open.
        waitFor(() -> !latestToast().equals("Please wait...."));
        assertEquals("Invalid payment code", latestToast());
        assertTrue(payment.isShowing());
    }

    @Test
    public void aPaidCodeOpensMoviesWithThePaidArchive() throws Exception {
        // Key 1001 with code good is registered as paid, with no password.
        paymentServer.registerPaid("1001", "good", null);
        File archive = spzip(new File(root, "film.spzip"), metadata("The Film", "1001"), video(), video());
        Dialog payment = open("film.spzip");
        confirm(payment, "good");
        // Payment confirmed appears in an alert, and its positive button starts Movies.
        waitFor(() -> "Payment confirmed".equals(dialogText(R.id.alert_dialog_message)));
        click(R.id.alert_dialog_positive_button);
        Intent movies = nextStarted(home);
        assertEquals(Movies.class.getName(), movies.getComponent().getClassName());
        assertEquals("MOVIE-PAID", movies.getStringExtra("ma"));
        assertEquals("1001", movies.getStringExtra("key"));
        assertEquals(archive.getAbsolutePath(), movies.getStringExtra("realPath"));
        // A browsed file is passed with deleteRealPath No, so Movies keeps it.
        assertEquals("No", movies.getStringExtra("deleteRealPath"));
        assertEquals("spzip", movies.getStringExtra("extension"));
    }

    @Test
    public void aDszipPaymentCarriesItsPassword() throws Exception {
        // The password registered for z1 comes back with the payment and is passed on to Movies as
        // dszipPass.
        paymentServer.registerPaid("z1", "good", "secret");
        dszip(new File(root, "film.dszip"), metadata("Zipped Film", "z1"), video(), video(), "secret");
        Dialog payment = open("film.dszip");
        confirm(payment, "good");
        waitFor(() -> "Payment confirmed".equals(dialogText(R.id.alert_dialog_message)));
        click(R.id.alert_dialog_positive_button);
        assertEquals("secret", nextStarted(home).getStringExtra("dszipPass"));
    }

    @Test
    public void noNetworkOrAnAnswerThatIsNoJsonIsReported() throws Exception {
        // This server listens on a free loopback port and answers every path with 200 and the four
        // bytes oops, which are not JSON.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        notJson.start();
        System.setProperty("shibbeeplayer.paymentUrl", "http://127.0.0.1:" + notJson.getAddress().getPort() + "/");
        // Home is rebuilt so that it uses the new address.
        home = Robolectric.buildActivity(Home.class).setup().get();
        idle(0);
        spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), video());
        Dialog payment = open("film.spzip");
        confirm(payment, "any");
        waitFor(() -> latestToast().equals("Invalid response was received"));
        assertEquals("Invalid response was received", latestToast());
        notJson.stop(0);
        // With no active network the confirm reports it at once, without waiting on any request.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        confirm(payment, "any");
        assertEquals("You're not connected to the internet", latestToast());
    }

    @Test
    public void cancelDeletesAPickerCopyButNeverABrowsedFile() throws Exception {
        File browsed = spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), video(), video());
        open("film.spzip");
        // Cancel closes the dialog and leaves a file that was browsed to in place.
        latestDialog().findViewById(R.id.home_payment_cancel_button).performClick();
        assertFalse(latestDialog().isShowing());
        assertTrue(browsed.exists());

        Uri picked = Uri.parse("content://documents.test/document/film.spzip");
        // The picked document holds the browsed archive's bytes, so its analysis gives the same
        // title.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(browsed.toPath())));
        // Menu item 7 starts a chooser that wraps ACTION_OPEN_DOCUMENT, and the result below feeds
        // the picked URI back.
        shadowOf(home).clickMenuItem(7);
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // 500 ms covers the copy into the cache directory, then 1200 ms covers the analysis.
        idle(500);
        idle(1200);
        File[] copies = home.getCacheDir().listFiles((dir, name) -> name.endsWith(".spzip"));
        assertEquals(1, copies.length);
        // The copy's name is 20 letters or digits plus .spzip.
        assertTrue(copies[0].getName().matches("[A-Za-z0-9]{20}\\.spzip"));
        assertEquals("The Film", dialogText(R.id.home_payment_movie_title));
        latestDialog().findViewById(R.id.home_payment_cancel_button).performClick();
        // Cancel on a picker copy deletes that copy.
        assertFalse(copies[0].exists());
    }

    @Test
    public void aPickedFileOfAnotherKindOrThatCantBeCopiedIsRefused() throws Exception {
        Uri text = Uri.parse("content://documents.test/document/notes.txt");
        shadowOf(app().getContentResolver()).registerInputStream(text, new ByteArrayInputStream("notes".getBytes()));
        shadowOf(home).clickMenuItem(7);
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, new Intent().setData(text));
        idle(500);
        // A .txt pick is refused, and no copy of it is left in the cache.
        assertEquals("Not supported", latestToast());
        assertEquals(0, home.getCacheDir().listFiles((dir, name) -> name.endsWith(".txt")).length);
        shadowOf(home).clickMenuItem(7);
        // No stream is registered for gone.spzip, and picking it ends in this toast.
        shadowOf(home).receiveResult(nextStarted(home), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.test/document/gone.spzip")));
        idle(500);
        assertEquals("Unable to get selected file path", latestToast());
    }
}
