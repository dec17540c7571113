/*
 * Lists the movies saved in the "movies_key" preferences and, when asked to save a paid one, first
 * copies its MOVIE entry into app storage. onCreate reads the intent extras and strips them. Every
 * onResume then checks the package name, saves the pending movie once and rebuilds listsData. The
 * adapter, the tap handler and the context menu all index listsData by list position. Saving reads
 * the archive's metadata for TITLE and MOVIEDATAS.EXT, extracts MOVIE to files/Movie<key>.<ext>,
 * and only then writes a JSON record of title, file and type under the movie's key.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import common.AppBootstrap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.classes.statics.StaticLogClass;
import com.cyrimex.senestro.core.utils.StorageUtils;
import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.shibbeeplayer.app.R;

import archive.DsZipArchive;
import archive.SpZipArchive;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The local movies list. Opened with "ma" "MOVIE-PAID", it first takes the paid archive's MOVIE
 * into the app's files directory and records it under its key in "movies_key" as its title, file
 * and type. A tap plays a movie in Watch, a long press offers DELETE, and Back returns to Home at
 * the folder it came from.
 */
public class Movies extends AppCompatActivity {
    private boolean activityCreated;
    private String packageId = "";
    private String actualPackageId = "";
    private String currentPath = "";
    private String internalFilesPath = "";
    private String internalCachePath = "";
    private ListView listView;
    private ToastAlert toast;
    private SharedPreferences moviesKeySharedPreference;
    /**
     * Rebuilt from the preferences by listMovies. The adapter holds this same list, and positions
     * from taps and context menus index into it, so it must match the rows shown.
     */
    private final ArrayList<HashMap<String, Object>> listsData = new ArrayList<>();
    /**
     * Only "MOVIE-PAID" triggers a save; packageIdVerified clears it so the save runs on the first
     * resume only.
     */
    private String movieAction = "";
    /**
     * Used as the preference key of the movie and as part of both its saved file name and its
     * temporary data.json name.
     */
    private String movieKey = "";
    private String movieType = "";
    private String movieExtension = "";
    private String realPath = "";
    /**
     * True only when the "deleteRealPath" extra is exactly "Yes"; then the source archive is
     * removed after a successful save.
     */
    private boolean deleteRealPath = false;
    /**
     * Password for the dszip's MOVIE entry; null when the extra is absent.
     */
    private String dszipPass = null;

    /**
     * Order matters: views come first so setEvents can register the list, and initVariables builds
     * the preferences and toast before anything uses them. FLAG_SECURE keeps the window out of
     * screenshots and non-secure displays.
     */
    private void activityCreated() {
        initViews();
        initVariables();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setVariables();
        setEvents();
        activityCreated = true;
    }

    private void errorSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.error_sound);
        // Releasing on completion frees the player once the sound ends, since nothing else keeps a
        // reference to it.
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    private void errorToast(String message) {
        toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#F44336"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    /**
     * Gson returns null for null input. Nested JSON objects come back as Gson's own map type, not
     * HashMap, and numbers come back as Double.
     */
    private HashMap<String, Object> fromJsonToHashMap(String json) {
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {
        }.getType());
    }

    private String getCurrentPath() {
        // Guards against a null currentPath, which happens when the extra exists but holds null.
        return currentPath == null ? "" : currentPath;
    }

    private void initVariables() {
        actualPackageId = getApplicationContext().getPackageName();
        // Compared with the real package name on every resume; any other name closes the activity
        // instead of listing.
        packageId = "com.cyrimex.shibbeeplayer.app";
        StorageUtils storageUtils = new StorageUtils(getApplicationContext());
        internalFilesPath = storageUtils.getInternalApplicationFilesDirectory();
        internalCachePath = storageUtils.getInternalApplicationCacheDirectory();
        // Created up front so later extractions into these directories have a parent to write to.
        StaticFileUtils.createDirectory(internalFilesPath);
        StaticFileUtils.createDirectory(internalCachePath);
        moviesKeySharedPreference = getApplicationContext().getSharedPreferences("movies_key", Activity.MODE_PRIVATE);
        toast = new ToastAlert(getApplicationContext(), this);
    }

    private void initViews() {
        listView = findViewById(R.id.movies_list_view);
    }

    private void listClicked(int position) {
        HashMap<String, Object> movie = listsData.get(position);
        Intent intent = new Intent(Movies.this, Watch.class);
        intent.putExtra("currentPath", getCurrentPath());
        // Rows come from saveMovie records plus the key added by listMovies, so title and file are
        // present; requireNonNull throws if a record lacks one.
        intent.putExtra("key", Objects.requireNonNull(movie.get("key")).toString());
        intent.putExtra("realPath", Objects.requireNonNull(movie.get("file")).toString());
        intent.putExtra("title", Objects.requireNonNull(movie.get("title")).toString());
        // The saved movie is the user's own copy, so Watch must never delete it.
        intent.putExtra("deleteRealPath", "No");
        intent.putExtra("ma", "WATCH-MOVIE");
        // CLEAR_TOP closes any activities above an existing Watch in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The recorded movies, by title.
     */
    private void listMovies() {
        // Clearing first keeps repeated resumes from duplicating rows. Each preference value is a
        // JSON record, and its preference key is added as "key" because the record itself does not
        // hold it.
        listsData.clear();
        for (Map.Entry<String, ?> entry : moviesKeySharedPreference.getAll().entrySet()) {
            HashMap<String, Object> movie = fromJsonToHashMap(String.valueOf(entry.getValue()));
            movie.put("key", entry.getKey());
            listsData.add(movie);
        }
        // Sorts case-insensitively by title, so "alpha" comes before "Beta"; a missing title sorts
        // as "null".
        listsData.sort((first, second) -> String.valueOf(first.get("title")).compareToIgnoreCase(String.valueOf(second.get("title"))));
        listView.setAdapter(new ListViewAdapter(listsData));
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        // Home gets the folder path back so it reopens there, and finish drops Movies so Back does
        // not return to it.
        Intent intent = new Intent(getApplicationContext(), Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("currentPath", getCurrentPath());
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        super.onContextItemSelected(item);
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // Only item 1, the DELETE entry added in onCreateContextMenu, is handled, and only for
        // list rows; returning false lets other handlers try.
        if (item.getItemId() != 1 || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return false;
        }
        HashMap<String, Object> movie = listsData.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // The file goes first, then its record. listMovies runs last so positions match the shown
        // rows again.
        StaticFileUtils.delete(String.valueOf(movie.get("file")));
        moviesKeySharedPreference.edit().remove(String.valueOf(movie.get("key"))).apply();
        successToast("Successfully deleted: " + movie.get("title"));
        listMovies();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Movies.class", "onCreate");
        AppBootstrap.initialize();
        StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
        setContentView(R.layout.movies_activity);
        activityCreated();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            HashMap<String, Object> movie = listsData.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            // Item id 1 is what onContextItemSelected checks for.
            menu.add(0, 1, 0, "DELETE >> " + movie.get("title"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Movies.class", "onResume");
        // Saving and relisting run here, after the package check, so they happen on the first
        // resume after onCreate and again each time the activity returns.
        verifyPackageId();
    }

    private void packageIdVerified() {
        this.activityCreated = false;
        // The paid movie is saved once; movieAction is cleared so a later resume only relists.
        if (movieAction.equals("MOVIE-PAID")) {
            movieAction = "";
            saveMovie();
        }
        listMovies();
    }

    /**
     * The archive's metadata JSON: the DATA block of an spzip, the plain data.json of a dszip.
     */
    private String readMetadata() {
        // movieExtension decides the format: "spzip" reads the DATA block, and anything else is
        // treated as a dszip.
        if (movieExtension.equals("spzip")) {
            return AppBootstrap.readSpzipData(realPath);
        }
        // Named with movieKey, for example data42.json in the cache for key 42, so different
        // movies do not share the temporary file. It is deleted whether or not extraction
        // succeeded, and null is returned on failure.
        String dataPath = internalCachePath + File.separator + "data" + movieKey + ".json";
        String data = new DsZipArchive().extract(realPath, "data.json", dataPath, null) ? StaticFileUtils.getFileContent(dataPath) : null;
        StaticFileUtils.delete(dataPath);
        return data;
    }

    /**
     * Nothing is recorded unless the MOVIE is extracted, so a wrong password or a missing MOVIE
     * leaves the movie unpaid in Home. The archive is deleted only after a save, and only when
     * deleteRealPath is set.
     */
    private void saveMovie() {
        try {
            // A null metadata leaves datas null, so the next line throws and the catch shows the
            // error toast instead of saving.
            HashMap<String, Object> datas = fromJsonToHashMap(readMetadata());
            String title = Objects.requireNonNull(datas.get("TITLE")).toString();
            // Gson parses MOVIEDATAS into its own map type, not a HashMap, so it is written back
            // to JSON and read again to get one.
            HashMap<String, Object> movieDatas = fromJsonToHashMap(new Gson().toJson(datas.get("MOVIEDATAS")));
            // For key 42 and EXT "mp4" this is <files>/Movie42.mp4; a missing EXT throws into the
            // catch.
            String moviePath = internalFilesPath + File.separator + "Movie" + movieKey + "." + Objects.requireNonNull(movieDatas.get("EXT"));
            boolean extracted;
            if (movieExtension.equals("spzip")) {
                SpZipArchive spzip = new SpZipArchive(realPath);
                // readBlocks must succeed before extract, and && skips extraction when it fails.
                extracted = spzip.readBlocks() && spzip.extract("MOVIE", moviePath);
            } else {
                extracted = new DsZipArchive().extract(realPath, "MOVIE", moviePath, dszipPass);
            }
            if (!extracted) {
                errorSound();
                errorToast("Unable to save the movie");
                return;
            }
            HashMap<String, Object> movie = new HashMap<>();
            movie.put("title", title);
            movie.put("file", moviePath);
            movie.put("type", movieType);
            // listMovies reads this JSON record back and adds the key to it.
            moviesKeySharedPreference.edit().putString(movieKey, new Gson().toJson(movie)).apply();
            if (deleteRealPath) {
                StaticFileUtils.delete(realPath);
            }
            successToast("Movie saved: " + title);
        } catch (Throwable e) {
            errorToast("An error has occurred while saving movie");
            StaticLogClass.error(e.getMessage(), e);
        }
    }

    private void setEvents() {
        registerForContextMenu(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> listClicked(position));
    }

    /**
     * Each extra is removed once read, as in Watch.
     */
    private void setVariables() {
        Intent intent = getIntent();
        currentPath = intent.hasExtra("currentPath") ? intent.getStringExtra("currentPath") : "";
        movieAction = intent.hasExtra("ma") ? intent.getStringExtra("ma") : "";
        movieKey = intent.hasExtra("key") ? intent.getStringExtra("key") : "";
        movieType = intent.hasExtra("type") ? intent.getStringExtra("type") : "";
        movieExtension = intent.hasExtra("extension") ? intent.getStringExtra("extension") : "";
        realPath = intent.hasExtra("realPath") ? intent.getStringExtra("realPath") : "";
        deleteRealPath = Objects.equals(intent.getStringExtra("deleteRealPath"), "Yes");
        dszipPass = intent.getStringExtra("dszipPass");
        // Removing them from the activity's intent keeps later reads of getIntent from seeing the
        // save request again.
        for (String extra : new String[]{"currentPath", "ma", "key", "type", "extension", "realPath", "deleteRealPath", "dszipPass"}) {
            intent.removeExtra(extra);
        }
    }

    private void successToast(String message) {
        toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#28802B"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    private void verifyPackageId() {
        if (!actualPackageId.equals(packageId)) {
            // finishAffinity closes this activity and those below it that share its affinity.
            finishAffinity();
        } else {
            packageIdVerified();
        }
    }

    /**
     * Wraps the same list object as listsData, so rows follow its contents; getItemId is just the
     * position.
     */
    public class ListViewAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> data;

        public ListViewAdapter(ArrayList<HashMap<String, Object>> listsData) {
            this.data = listsData;
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public HashMap<String, Object> getItem(int index) {
            return this.data.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row showing the app icon, the title and the type.
            View view = getLayoutInflater().inflate(R.layout.home_list, null);
            ((ImageView) view.findViewById(R.id.home_list_icon)).setImageResource(R.drawable.app_icon);
            ((TextView) view.findViewById(R.id.home_list_name)).setText(String.valueOf(this.data.get(position).get("title")));
            ((TextView) view.findViewById(R.id.home_list_details)).setText(String.valueOf(this.data.get(position).get("type")));
            return view;
        }
    }
}
