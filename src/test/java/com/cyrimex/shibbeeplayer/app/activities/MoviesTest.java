/*
 * Checks the Movies activity, which takes a paid archive, saves its movie into the app files,
 * records it in the movies_key preferences and lists it. It also checks the hand-offs to Watch and
 * back to Home. paid() builds the same MOVIE-PAID intent Home sends after a payment, so each test
 * starts Movies straight from an archive made by TestArchives. The movies_key preferences are read
 * directly: a key recorded there makes Home refuse the archive, and removing the key lets Home
 * offer it again.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import static com.cyrimex.shibbeeplayer.app.TestArchives.*;
import static com.cyrimex.shibbeeplayer.app.TestDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrimex.shibbeeplayer.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoviesTest {
    private File root;
    /**
     * Preferences in which Movies records each saved movie under its key.
     */
    private SharedPreferences moviesKey;

    @Before
    public void setUpDevice() {
        root = setUp(true);
        moviesKey = app().getSharedPreferences("movies_key", Context.MODE_PRIVATE);
    }

    /**
     * deleteRealPath, Yes or No, decides whether the source archive is removed after a successful
     * save. password carries the dszip password and is null in the spzip tests.
     */
    private Movies paid(File archive, String key, String extension, String deleteRealPath, String password) {
        Intent intent = new Intent(app(), Movies.class).putExtra("ma", "MOVIE-PAID").putExtra("key", key).putExtra("realPath", archive.getAbsolutePath())
                .putExtra("deleteRealPath", deleteRealPath).putExtra("type", "Movie").putExtra("extension", extension)
                .putExtra("dszipPass", password).putExtra("currentPath", root.getAbsolutePath());
        return Robolectric.buildActivity(Movies.class, intent).setup().get();
    }

    /**
     * Reads the title from a freshly built row view of the movies list.
     */
    private String title(Movies movies, int position) {
        ListView list = movies.findViewById(R.id.movies_list_view);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.home_list_name)).getText().toString();
    }

    @Test
    public void aPaidSpzipIsSavedRecordedAndListed() throws Exception {
        File archive = spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), new byte[]{1}, video());
        Movies movies = paid(archive, "k1", "spzip", "Yes", null);
        // The saved file's name joins Movie and the key, so k1 gives Moviek1.mp4 in the app's
        // files directory.
        File saved = new File(app().getFilesDir(), "Moviek1.mp4");
        assertArrayEquals(video(), Files.readAllBytes(saved.toPath()));
        // The record stored under k1 holds the saved file's path.
        assertTrue(moviesKey.getString("k1", "").contains(saved.getAbsolutePath()));
        // With Yes the archive is removed once the save has succeeded.
        assertFalse(archive.exists());
        assertEquals("The Film", title(movies, 0));
    }

    @Test
    public void aDszipMovieNeedsTheRightPassword() throws Exception {
        File archive = dszip(new File(root, "film.dszip"), metadata("Zipped Film", "z1"), new byte[]{1}, video(), "secret");
        // A wrong password saves nothing and leaves no record. A second attempt with the right
        // password then succeeds.
        paid(archive, "z1", "dszip", "No", "wrong");
        assertEquals("Unable to save the movie", latestToast());
        assertFalse(moviesKey.contains("z1"));
        Movies movies = paid(archive, "z1", "dszip", "No", "secret");
        assertArrayEquals(video(), Files.readAllBytes(new File(app().getFilesDir(), "Moviez1.mp4").toPath()));
        // With No the dszip stays where it was.
        assertTrue(archive.exists());
        assertEquals("Zipped Film", title(movies, 0));
    }

    @Test
    public void anSpzipWithoutMovieRecordsNothing() throws Exception {
        // An archive with no movie fails the save. Even with Yes the archive is kept, so removal
        // only follows a successful save.
        paid(spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), new byte[]{1}, null), "k1", "spzip", "Yes", null);
        assertEquals("Unable to save the movie", latestToast());
        assertFalse(moviesKey.contains("k1"));
        assertTrue(new File(root, "film.spzip").exists());
    }

    @Test
    public void aTapPlaysTheMovieAndDeleteLetsHomeOfferItAgain() throws Exception {
        File archive = spzip(new File(root, "film.spzip"), metadata("The Film", "k1"), new byte[]{1}, video());
        Movies movies = paid(archive, "k1", "spzip", "No", null);
        ListView list = movies.findViewById(R.id.movies_list_view);
        // A tap hands the saved file to Watch, passing through the key, the title and
        // deleteRealPath.
        list.performItemClick(null, 0, 0);
        Intent watch = nextStarted(movies);
        assertEquals(Watch.class.getName(), watch.getComponent().getClassName());
        assertEquals("WATCH-MOVIE", watch.getStringExtra("ma"));
        assertEquals("k1", watch.getStringExtra("key"));
        assertEquals("The Film", watch.getStringExtra("title"));
        assertEquals("No", watch.getStringExtra("deleteRealPath"));
        File saved = new File(watch.getStringExtra("realPath"));
        assertTrue(saved.exists());

        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        AlertDialog menu = (AlertDialog) latestDialog();
        assertEquals("DELETE >> The Film", menu.getListView().getAdapter().getItem(0).toString());
        // Deleting from the menu removes the saved file and its record, and empties the list.
        shadowOf(menu).clickOnItem(0);
        idle(0);
        assertFalse(saved.exists());
        assertFalse(moviesKey.contains("k1"));
        assertEquals(0, list.getAdapter().getCount());

        // The archive is still on disk because deleteRealPath was No. With k1 no longer recorded,
        // Home analyzes the archive again and shows the payment dialog after 1200 ms of idle time.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle(0);
        ListView files = home.findViewById(R.id.listView);
        files.performItemClick(null, 0, 0);
        idle(0);
        files.performItemClick(null, 0, 0);
        idle(1200);
        assertEquals("The Film", dialogText(R.id.home_payment_movie_title));
    }

    @Test
    public void homeOpensMoviesAndBackReturnsToTheSameFolder() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        idle(0);
        ((ListView) home.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        idle(0);
        // The movies button passes the folder currently being browsed as currentPath.
        home.findViewById(R.id.home_local_movies_layout).performClick();
        Intent intent = nextStarted(home);
        assertEquals(root.getAbsolutePath(), intent.getStringExtra("currentPath"));
        Movies movies = Robolectric.buildActivity(Movies.class, intent).setup().get();
        // Back on Movies starts Home with an intent that brings it back to the same folder.
        movies.onBackPressed();
        Intent back = nextStarted(movies);
        assertEquals(Home.class.getName(), back.getComponent().getClassName());
        Home again = Robolectric.buildActivity(Home.class, back).setup().get();
        idle(0);
        assertEquals(root.getAbsolutePath(), ((TextView) again.findViewById(R.id.home_nav_path)).getText().toString());
    }
}
