/*
 * Runs the main screen: a browser of storage volumes and folders that finds movie archives with
 * the spzip or dszip extension, reads their JSON metadata and asks a payment server to unlock
 * them. On each resume the package name is checked and, if storage permission is granted, the list
 * is rebuilt from the volumes or from the last folder. Tapping a row or picking a file starts a
 * background analysis that fills movieTitle, movieKey, movieType, realPath, deleteRealPath and
 * movieExtension. The payment dialog, the network listener and the hand-off to Movies or Watch all
 * read those fields, and clearNecessaryVars empties them when a flow ends. listingVolumes tells
 * every handler and the adapter which kind of rows listsData holds. In-app update checks use the
 * Play Core API, and the results of the three started activities come back through
 * onActivityResult by request code.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import common.AppBootstrap;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrimex.senestro.core.DialogAlert;
import com.cyrimex.senestro.core.StorageManager;
import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.classes.statics.StaticCacheClass;
import com.cyrimex.senestro.core.classes.statics.StaticLogClass;
import com.cyrimex.senestro.core.networks.classes.RequestNetwork;
import com.cyrimex.senestro.core.utils.ClearCacheUtils;
import com.cyrimex.senestro.core.utils.ClearRecentUtils;
import com.cyrimex.senestro.core.utils.KeyboardUtils;
import com.cyrimex.senestro.core.utils.PermissionUtils;
import com.cyrimex.senestro.core.utils.StorageUtils;
import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.senestro.core.utils.statics.StaticTimer;
import com.cyrimex.shibbeeplayer.app.R;
import com.cyrimex.shibbeeplayer.app.services.Background;
import com.cyrimex.shibbeeplayer.app.services.Foreground;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * All browsing and purchase state lives in instance fields shared by list handlers, dialogs and
 * network callbacks. Each flow below depends on those fields being set before the next step reads
 * them.
 */
public class Home extends AppCompatActivity {
    /**
     * True while listsData holds volume rows, each keyed "data" with a StorageManager.Storage.
     * False while it holds file rows keyed "absolutePath" and "size". It starts false, so a first
     * resume with a non-empty currentPath lists that folder directly instead of the volumes.
     */
    public boolean listingVolumes;
    /**
     * Root directory of the volume being browsed. It is set only when a volume row is opened, and
     * the adapter resets it to empty whenever it draws a volume row. onBackPressed stops climbing
     * parents once currentPath equals this value.
     */
    public String currentVolumeRealPath = "";
    /**
     * Expected package name, compared in verifyPackageId with actualPackageId, the name the
     * running app reports; a mismatch closes the app.
     */
    private String packageId = "";
    private String actualPackageId = "";
    private String internalFilesPath = "";
    private String internalCachePath = "";
    private String requestUrl = "";
    private Toolbar toolbar;
    private TextView navPath;
    private TextView itemsCountText;
    private ListView listView;
    private LinearLayout layout_local_movies;
    private LinearLayout layout_local_grocery;
    private LinearLayout layout_movie_download;
    private LinearLayout layout_refresh;
    private PermissionUtils permissionUtils;
    private StorageManager storageManager;
    private StorageUtils storageUtils;
    private ToastAlert toast;
    private KeyboardUtils keyboardUtils;
    private SharedPreferences moviesKeySharedPreference;
    private RequestNetwork requestNetwork;
    private RequestNetwork.RequestListener networkListener;
    /**
     * Rows shown by listView. listStorage and listVolumes replace it with a new list before
     * filling it, and each ListViewAdapter keeps the list it was built with.
     */
    private ArrayList<HashMap<String, Object>> listsData;
    /**
     * Filled in initVariables with "spzip" and "dszip", written without a dot; validFileExtension
     * matches against these exact strings.
     */
    private final ArrayList<String> searchExtensions = new ArrayList<>();
    /**
     * Only used by clearListsHandler, which drops pending callbacks of any handler stored here
     * before the list is rebuilt.
     */
    private final ArrayList<Handler> listsHandler = new ArrayList<>();
    private String currentPath = "";
    /**
     * Saved by onCreateContextMenu so onContextItemSelected can find the long-pressed row; it is
     * cleared after one use.
     */
    private ContextMenu.ContextMenuInfo contextMenuInfo;
    /**
     * Purchase state for the archive being handled. validateDataContent fills it, the payment and
     * trailer paths read it, and clearNecessaryVars empties it.
     */
    private String movieTitle = "";
    private String movieKey = "";
    private String movieType = "";
    private String realPath = "";
    /**
     * True only for copies made from the file picker, so a cancel or failure deletes the private
     * copy and never a file the user browsed to.
     */
    private boolean deleteRealPath = false;
    private String movieExtension = "";
    private ProgressDialog deleteProgressDialog;
    private ProgressDialog analyzeProgressDialog;
    private ProgressDialog paymentProgressDialog;
    /**
     * 1 for the 1500 delay after a first back press on the volume list, otherwise 0.
     */
    private int backPressCount = 0;
    private AlertDialog paymentDialog = null;
    /**
     * True once the payment dialog has been left through cancel, trailer or success. It is reset
     * to false when a new dialog is shown, and the network listener ignores responses while it is
     * true.
     */
    private boolean paymentDialogIsCanceled;
    /**
     * Set when a payment request is sent and cleared by every branch of the listener that handles
     * its response; it blocks a second submit while a request is pending.
     */
    private boolean moviePaymentIsRequesting;
    private Foreground foreground;
    private Background background;
    private boolean activityCreated;
    /**
     * Request codes passed to startActivityForResult or the update flow and matched in
     * onActivityResult; the three values must stay distinct.
     */
    private final int batteryOptimizationRequestCode = 1;
    private final int filePickerRequestCode = 2;
    private final int checkUpdatesRequestCode = 3;
    /**
     * Latches to true once an update check finds nothing to install immediately, after which the
     * "Check update" item answers without querying again.
     */
    private boolean usingAppLatestVersion = false;
    /**
     * Keeps showAppUpdateDialog from stacking a second update dialog while one is open.
     */
    private boolean showingAppUpdateDialog = false;

    /**
     * The order matters. initViews must run before anything touches toolbar or the list, and
     * setSupportActionBar before getSupportActionBar, which would otherwise return null and make
     * requireNonNull throw.
     */
    private void activityCreated() {
        initViews();
        initVariables();
        setSupportActionBar(toolbar);
        Objects.requireNonNull(toolbar.getOverflowIcon()).setColorFilter(getResources().getColor(R.color.overflowColor), PorterDuff.Mode.SRC_ATOP);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Manager");
        // FLAG_SECURE blocks screenshots of this window and hides its content in the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Must follow initVariables. initVariables sets currentPath to "" and setVariables may
        // then replace it with the path passed in the intent; in the opposite order the passed
        // path would be lost.
        setVariables();
        setDesigns();
        // Runs last because it assigns networkListener, which paymentDialogValidation passes to
        // every payment request.
        setEvents();
        activityCreated = true;
    }

    /**
     * Called from onDestroy, so cached files are cleared each time this activity is destroyed.
     */
    private void clearAppCache() {
        ClearCacheUtils clearCacheUtils = new ClearCacheUtils(getApplicationContext());
        clearCacheUtils.clearInternalCache();
        clearCacheUtils.clearExternalCache();
    }

    private void clearAppFromRecents() {
        ClearRecentUtils clearRecentUtils = new ClearRecentUtils(getApplicationContext());
        clearRecentUtils.clearAppFromRecent();
    }

    private void clearListsHandler() {
        for (Handler handler : listsHandler) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Clears the whole "manager_cache" preference file, which holds the cached "size" and
     * "dirFilesCount" entries for every path shown.
     */
    private void clearManagerCache() {
        getApplicationContext().getSharedPreferences("manager_cache", Activity.MODE_PRIVATE).edit().clear().apply();
        successToast("Cache cleared successfully");
        // A folder listing is rebuilt so its rows recount their files instead of showing values
        // that were just cleared; the volume list has nothing cached and is left as is.
        if (!this.listingVolumes && !getCurrentPath().isEmpty()) {
            listStorage(getCurrentPath(), false);
        }
    }

    /**
     * Only resets fields. A picked copy at realPath stays on disk, so callers that need it gone
     * call deleteRealPath or deletePath first.
     */
    private void clearNecessaryVars() {
        movieTitle = "";
        movieKey = "";
        movieType = "";
        movieExtension = "";
        realPath = "";
        deleteRealPath = false;
    }

    /**
     * Asks before deleting a row chosen from the context menu; "Yes" passes the same path to
     * deleteItem.
     */
    private void confirmDelete(String absolutePath) {
        final DialogAlert dialogAlert = new DialogAlert(getApplicationContext(), this);
        dialogAlert.setTitle("Delete notice");
        // The message is picked by kind: for a directory it names the folder and warns that its
        // contents go too, and for a file it names the file and gives its readable size.
        if (StaticFileUtils.isDirectory(absolutePath)) {
            dialogAlert.setMessage("Deleting this directory (" + Uri.parse(absolutePath).getLastPathSegment() + ") will delete every file's and directory's in it. ");
        } else {
            dialogAlert.setMessage("Deleting this file (" + Uri.parse(absolutePath).getLastPathSegment() + ") will free up (" + StaticMiscUtils.readableSize(absolutePath) + ") of disk space. ");
        }
        dialogAlert.setCancelable(false);
        dialogAlert.setPositiveButton("Yes");
        dialogAlert.setNegativeButton("No");
        dialogAlert.setButtonsClickCallback(new DialogAlert.ButtonsClickCallback() {
            @Override
            public void negativeButtonClick() {
                dialogAlert.dismiss();
            }

            @Override
            public void positiveButtonClick() {
                dialogAlert.dismiss();
                deleteItem(absolutePath);
            }
        });
        dialogAlert.show();
    }

    private void confirmExit() {
        final DialogAlert dialogAlert = new DialogAlert(getApplicationContext(), this);
        dialogAlert.setTitle("Confirm exit");
        dialogAlert.setMessage("Are you sure you want to exit?");
        dialogAlert.setCancelable(false);
        dialogAlert.setPositiveButton("Yes");
        dialogAlert.setNegativeButton("No");
        dialogAlert.setButtonsClickCallback(new DialogAlert.ButtonsClickCallback() {
            @Override
            public void negativeButtonClick() {
                dialogAlert.dismiss();
            }

            @Override
            public void positiveButtonClick() {
                dialogAlert.dismiss();
                finishAffinity();
            }
        });
        dialogAlert.show();
    }

    private void deleteCachePreference(SharedPreferences storage, String directory, String path) {
        StaticCacheClass.deleteCacheInSharedPreference(getApplicationContext(), storage, directory, path);
    }

    /**
     * Shows a progress dialog that the user cannot cancel, then does the deletion in the timer
     * callback after a 200 delay. The callback dismisses the dialog on both outcomes.
     */
    private void deleteItem(final String absolutePath) {
        deleteProgressDialog = new ProgressDialog(Home.this);
        deleteProgressDialog.setMessage("Deleting...");
        deleteProgressDialog.setCanceledOnTouchOutside(false);
        deleteProgressDialog.setCancelable(false);
        deleteProgressDialog.setMax(100);
        deleteProgressDialog.setProgress(0);
        deleteProgressDialog.show();
        StaticTimer.schedule(new StaticTimer.OnTimerListener() {
            @Override
            public void onRun() {
                // Cache entries are removed before the delete because isDirectory can only answer
                // while the path still exists; only directories have a "dirFilesCount" entry.
                deleteCachePreference(getApplicationContext().getSharedPreferences("manager_cache", Activity.MODE_PRIVATE), "size", absolutePath);
                if (StaticFileUtils.isDirectory(absolutePath)) {
                    deleteCachePreference(getApplicationContext().getSharedPreferences("manager_cache", Activity.MODE_PRIVATE), "dirFilesCount", absolutePath);
                }
                StaticFileUtils.delete(absolutePath);
                // Success is judged by whether the path still exists afterwards, not by a result
                // from StaticFileUtils.delete.
                if (StaticFileUtils.isExist(absolutePath)) {
                    errorToast("Something went wrong. Unable to delete: " + Uri.parse(absolutePath).getLastPathSegment());
                } else {
                    successToast("Successfully deleted: " + Uri.parse(absolutePath).getLastPathSegment());
                    // The current folder is relisted so the deleted row disappears and the counts
                    // update.
                    listStorage(currentPath, false);
                }
                deleteProgressDialog.dismiss();
            }
        }, 200);
    }

    /**
     * Deletes only when delete is true and the path is an existing file or directory; the callers
     * pass deleteAbsolutePath, which is true only for picker copies.
     */
    private void deletePath(String path, boolean delete) {
        if (delete) {
            if (StaticFileUtils.isFile(path) || StaticFileUtils.isDirectory(path)) {
                StaticFileUtils.delete(path);
            }
        }
    }

    /**
     * Same rule as deletePath but reads realPath and deleteRealPath, which validateDataContent set
     * for the movie currently in the payment dialog.
     */
    private void deleteRealPath() {
        if (deleteRealPath) {
            if (StaticFileUtils.isFile(realPath) || StaticFileUtils.isDirectory(realPath)) {
                StaticFileUtils.delete(realPath);
            }
        }
    }

    /**
     * With exitApp true, pressing OK closes every activity of the task; packageIdVerified uses
     * this when storage permission is missing.
     */
    private void dialogMessage(String message, boolean touchToDismiss, final boolean exitApp) {
        final DialogAlert dialogAlert = new DialogAlert(getApplicationContext(), this);
        dialogAlert.setTitle("Message");
        dialogAlert.setMessage(message);
        dialogAlert.setCancelable(touchToDismiss);
        dialogAlert.setPositiveButton("OK");
        dialogAlert.setButtonsClickCallback(new DialogAlert.SimpleButtonsClickCallback() {
            @Override
            public void positiveButtonClick() {
                super.positiveButtonClick();
                dialogAlert.dismiss();
                if (exitApp) {
                    finishAffinity();
                }
            }
        });
        dialogAlert.show();
    }

    /**
     * Reads the text of the "data.json" entry from a dszip archive. onRun fills builder, and
     * onDone forwards a non-empty result to validateDataContent or reports an error and removes a
     * picker copy.
     */
    private void dszipAnalyzeAndValidateDataContent(final String absolutePath, final String extension, final boolean deleteAbsolutePath) {
        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            final StringBuilder builder = new StringBuilder();

            @Override
            public void onDone() {
                String data = builder.toString();
                // An archive without a "data.json" entry, an unreadable file or an empty entry all
                // leave builder empty and land in the error branch.
                if (!data.isEmpty()) {
                    validateDataContent(absolutePath, data, extension, deleteAbsolutePath);
                } else {
                    analyzeProgressDialog.dismiss();
                    errorToast("An error has occurred while analyzing movie");
                    deletePath(absolutePath, deleteAbsolutePath);
                }
            }

            @Override
            public void onRun() {
                // Open the zip file as a ZipInputStream, closed even when reading throws
                try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(absolutePath))) {
                    ZipEntry zipEntry;
                    String fileName = "data.json";
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        // Only the data.json entry is read
                        if (!zipEntry.getName().equals(fileName)) {
                            continue;
                        }
                        InputStreamReader reader = new InputStreamReader(zipInputStream, StandardCharsets.UTF_8);
                        char[] content = new char[1024];
                        int bytesRead;
                        // Each read fills at most 1024 characters, decoded as UTF-8 across reads,
                        // and every chunk is appended as a String in turn.
                        while ((bytesRead = reader.read(content)) > 0) {
                            builder.append(new String(content, 0, bytesRead));
                        }
                        // Reading stops at the first "data.json" entry; any later entry with the
                        // same name is ignored.
                        break;
                    }

                    // Close the current entry
                    zipInputStream.closeEntry();
                } catch (Throwable e) {
                    // A failure midway keeps whatever was already appended, and
                    // validateDataContent's JSON check then decides whether that text is usable.
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Each call creates its own MediaPlayer and releases it when playback completes, so
     * overlapping sounds do not share a player.
     */
    private void errorSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.error_sound);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    /**
     * Shared style for failures: white text on a red background, shown for the long toast
     * duration. infoToast and successToast differ only in the background color.
     */
    private void errorToast(String infoMessage) {
        toast.createToast(infoMessage, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#F44336"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    /**
     * Works only for file rows. Volume rows have no "absolutePath" key, so requireNonNull would
     * throw, which is why callers check listingVolumes first.
     */
    @NonNull
    private String getAbsolutePathFromListData(int position) {
        return Objects.requireNonNull(listsData.get(position).get("absolutePath")).toString();
    }

    /**
     * Returns "" in place of null so callers can use isEmpty and equals without a null check.
     */
    private String getCurrentPath() {
        return currentPath == null ? "" : currentPath;
    }

    /**
     * Parses a JSON object with Gson into a map of Object values. Gson then produces nested
     * objects as maps, arrays as lists and every number as a Double, so {"KEY":5} gives the string
     * "5.0" through toString.
     */
    private HashMap<String, Object> GsonFromJsonToHashMap(String json) {
        java.lang.reflect.Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        return new Gson().fromJson(json, type);
    }

    /**
     * Cache values are stored per directory name and path in the given preferences; "size" and
     * "dirFilesCount" are the two directory names used in this file.
     */
    private String getSizeCachePreferenceValue(SharedPreferences storage, String directory, String path) {
        return StaticCacheClass.getCacheInSharedPreference(getApplicationContext(), storage, directory, path);
    }

    private boolean inSizeCachePreference(SharedPreferences storage, String directory, String path) {
        return StaticCacheClass.isCacheInSharedPreference(getApplicationContext(), storage, directory, path);
    }

    private void infoToast(String infoMessage) {
        toast.createToast(infoMessage, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#2196F3"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    /**
     * Runs once from activityCreated, before any list, toast or network call, since those helpers
     * and paths are created here.
     */
    private void initVariables() {
        actualPackageId = getApplicationContext().getPackageName();
        packageId = "com.cyrimex.shibbeeplayer.app";
        // The payment server; the "shibbeeplayer.paymentUrl" system property points it elsewhere.
        requestUrl = System.getProperty("shibbeeplayer.paymentUrl", "https://api.payments.example/secured-movie/payments/v1/");
        // Holds movie keys as preference keys. validateDataContent treats a key that is present as
        // a movie already in the user's list.
        moviesKeySharedPreference = getApplicationContext().getSharedPreferences("movies_key", Activity.MODE_PRIVATE);
        requestNetwork = new RequestNetwork(this);
        storageUtils = new StorageUtils(getApplicationContext());
        storageManager = new StorageManager(getApplicationContext());
        permissionUtils = new PermissionUtils(getApplicationContext(), this);
        keyboardUtils = new KeyboardUtils(getApplicationContext());
        toast = new ToastAlert(getApplicationContext(), this);
        listsData = new ArrayList<>();
        internalFilesPath = storageUtils.getInternalApplicationFilesDirectory();
        internalCachePath = storageUtils.getInternalApplicationCacheDirectory();
        // Creates the private files and cache directories up front; selectedFromFilePicker copies
        // picked files into internalCachePath.
        StaticFileUtils.createDirectory(internalFilesPath);
        StaticFileUtils.createDirectory(this.internalCachePath);
        searchExtensions.add("spzip");
        searchExtensions.add("dszip");
        currentPath = "";
        foreground = new Foreground(getApplicationContext());
        background = new Background(getApplicationContext());
    }

    private void initViews() {
        toolbar = findViewById(R.id.home_toolbar);
        navPath = findViewById(R.id.home_nav_path);
        itemsCountText = findViewById(R.id.home_items_count);
        listView = findViewById(R.id.listView);
        layout_local_movies = findViewById(R.id.home_local_movies_layout);
        layout_local_grocery = findViewById(R.id.home_local_grocery_layout);
        layout_movie_download = findViewById(R.id.home_movie_download_layout);
        layout_refresh = findViewById(R.id.home_refresh_layout);
    }

    /**
     * On the volume list a tap opens that volume's root and records it as the volume root. On a
     * folder list a directory is opened, a supported file is analyzed, and anything else gives a
     * toast with its extension.
     */
    private void listClicked(int position) {
        if (listingVolumes) {
            StorageManager.Storage storage = (StorageManager.Storage) listsData.get(position).get("data");
            if (storage != null) {
                // assignAsVolumePath is true only here, so only opening a volume row sets
                // currentVolumeRealPath.
                listStorage(storage.getDirectory().getAbsolutePath(), true);
            } else {
                errorToast("Invalid storage");
            }
        } else {
            String absolutePath = getAbsolutePathFromListData(position);
            if (StaticFileUtils.isDirectory(absolutePath)) {
                listStorage(absolutePath, false);
            } else {
                String extension = getFileExtension(absolutePath);
                if (StaticFileUtils.isFile(absolutePath) && validFileExtension(extension)) {
                    // deleteAbsolutePath is false because the file belongs to the user's storage
                    // and must survive a cancel or a failure.
                    validFileClicked(absolutePath, extension, false);
                } else {
                    infoToast("Unsupported extension (" + extension + ")");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Home.class", "onActivityResult");
        if (requestCode == this.batteryOptimizationRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                successToast("Battery optimization has been activated successfully");
            } else {
                normalToast("Failed to activate battery optimization");
            }
        } else if (requestCode == this.filePickerRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A picker that returns OK without data is ignored silently.
                if (data != null) {
                    selectedFromFilePicker(data.getData());
                }
            }
        } else if (requestCode == this.checkUpdatesRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                errorToast("App update failed.");
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onBackPressed() {
        Log.d("Home.class", "onBackPressed");
        if (listingVolumes) {
            // On the volume list, two presses within 1500 ms open the exit confirmation. A single
            // press arms backPressCount, and the timer disarms it.
            if (backPressCount == 1) {
                confirmExit();
            } else {
                normalToast("Touch again to exit");
                backPressCount = 1;
                StaticTimer.schedule(new StaticTimer.OnTimerListener() {
                    @Override
                    public void onRun() {
                        backPressCount = 0;
                    }
                }, 1500);
            }
        } else {
            // For example, with volume root /storage/emulated/0 and current folder
            // /storage/emulated/0/Movies, back lists /storage/emulated/0; from the root itself, or
            // when no root was recorded because the folder came from an intent extra, back goes to
            // the volume list.
            if (currentVolumeRealPath != null && !currentVolumeRealPath.isEmpty() && !getCurrentPath().equals(currentVolumeRealPath)) {
                if (!getCurrentPath().isEmpty()) {
                    String parentPath = Objects.requireNonNull(new File(getCurrentPath()).getParentFile()).getAbsolutePath();
                    if (!parentPath.isEmpty()) {
                        listStorage(parentPath, false);
                    } else {
                        errorToast("Couldn't get the parent directory.");
                        listVolumes();
                    }
                } else {
                    errorToast("Something went wrong, the current path is empty.");
                    listVolumes();
                }
            } else {
                listVolumes();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        super.onContextItemSelected(item);
        Log.d("Home.class", "onContextItemSelected");
        ContextMenu.ContextMenuInfo itemInfo = this.contextMenuInfo;
        // Returns false for volume rows or missing info, so no action runs on a list that has no
        // file paths.
        if (listingVolumes || !(itemInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return false;
        }
        int listPosition = ((AdapterView.AdapterContextMenuInfo) itemInfo).position;
        // Cleared before acting so a later menu cannot reuse the position of an earlier row.
        this.contextMenuInfo = null;
        if (item.getItemId() == 1) {
            shareFile(getAbsolutePathFromListData(listPosition));
        } else if (item.getItemId() == 2) {
            confirmDelete(getAbsolutePathFromListData(listPosition));
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Home.class", "onCreate");
        AppBootstrap.initialize();
        StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
        setContentView(R.layout.home_activity);
        activityCreated();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, v, contextMenuInfo);
        Log.d("Home.class", "onCreateContextMenu");
        if (listingVolumes || !(contextMenuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }
        // Stored before the file check, so a long press on a folder still replaces any earlier
        // stored position.
        this.contextMenuInfo = contextMenuInfo;
        int listPosition = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        String absolutePath = getAbsolutePathFromListData(listPosition);
        if (!StaticFileUtils.isFile(absolutePath) || !validFileExtension(getFileExtension(absolutePath))) {
            return;
        }
        String name = Uri.parse(absolutePath).getLastPathSegment();
        // Ids 1 and 2 must match the branches in onContextItemSelected.
        menu.add(0, 1, 0, "SHARE >> " + StaticMiscUtils.removeFileExtension(name));
        menu.add(0, 2, 0, "DELETE >> " + StaticMiscUtils.removeFileExtension(name));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d("Home.class", "onCreateOptionsMenu");
        menu.clear();
        menu.add(0, 1, 0, "Contact us");
        menu.add(0, 2, 0, "About us");
        menu.add(0, 3, 0, "Help");

        // The battery item appears only while the app is not exempt from battery optimizations,
        // and the file picker only on Android 10 (API 29) or later.
        if (notIgnoringBatteryOptimizations()) {
            menu.add(0, 4, 0, "Enable battery optimisation");
        }
        menu.add(0, 5, 0, "Clear manager cache");
        menu.add(0, 6, 0, "Check update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menu.add(0, 7, 0, "File picker");
        }
        menu.add(0, 8, 0, "Exit");
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Home.class", "onDestroy");
        clearAppCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Log.d("Home.class", "onOptionsItemSelected");
        if (item.getItemId() == 1) {
            Intent intent = new Intent(getApplicationContext(), Contact.class);
            intent.putExtra("currentPath", getCurrentPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 2) {
            Intent intent = new Intent(getApplicationContext(), About.class);
            intent.putExtra("currentPath", getCurrentPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 3) {
            Intent intent = new Intent(getApplicationContext(), Help.class);
            intent.putExtra("currentPath", getCurrentPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (item.getItemId() == 4) {
            // Checked again here because the exemption may have changed since the menu was built.
            if (notIgnoringBatteryOptimizations()) {
                requestBatteryOptimization();
            } else {
                infoToast("Battery optimization is active");
            }
        } else if (item.getItemId() == 5) {
            clearManagerCache();
        } else if (item.getItemId() == 6) {
            // Asks Play only with a network connection and only until an earlier check has found
            // nothing to install.
            if (StaticMiscUtils.isNetworkConnected(getApplicationContext())) {
                if (!this.usingAppLatestVersion) {
                    checkForAppUpdate();
                } else {
                    successToast("You are using the latest version");
                }
            } else {
                infoToast("You are not connected");
            }
        } else if (item.getItemId() == 7) {
            startFilePicker();
        } else if (item.getItemId() == 8) {
            confirmExit();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        storageManager.unregisterCallback();
        Log.d("Home.class", "onPause");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("Home.class", "onRequestPermissionsResult");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Home.class", "onResume");
        verifyPackageId();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("Home.class", "onSaveInstanceState");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Home.class", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("Home.class", "onStop");
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d("Home.class", "onUserLeaveHint");
    }

    @SuppressLint("SetTextI18n")
    private void listStorage(String path, boolean assignAsVolumePath) {
        System.out.println("Listing storage: " + path);
        itemsCountText.setText("Loading...");
        if (StaticFileUtils.isDirectory(path)) {
            // Only a volume opened from the volume list sets the root that onBackPressed climbs
            // to.
            if (assignAsVolumePath) {
                this.currentVolumeRealPath = path;
            }
            clearListsHandler();
            this.listsData = new ArrayList<>();
            runOnUiThread(new Runnable() {
                @SuppressLint("DefaultLocale")
                @Override
                public void run() {
                    // Each row copies only "absolutePath" and "size"; getView later parses "size"
                    // as a long.
                    for (HashMap<String, Object> item : StaticMiscUtils.listDir(new File(path), false)) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("absolutePath", item.get("absolutePath"));
                        map.put("size", item.get("size"));
                        listsData.add(map);
                    }
                    // Row kind, path and currentPath change together with the new adapter, so
                    // handlers never see file rows while listingVolumes is still true.
                    listingVolumes = false;
                    navPath.setText(path);
                    itemsCountText.setText(String.format("%d File's", listsData.size()));
                    currentPath = path;
                    listView.setAdapter(new ListViewAdapter(listsData));
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    // Any relist drops pending movie state, so a movie opened before a refresh has
                    // to be analyzed again.
                    clearNecessaryVars();
                }
            });
        } else {
            errorToast("Not a valid directory");
        }
    }

    @SuppressLint("SetTextI18n")
    private void listVolumes() {
        System.out.println("Listing volumes");
        clearListsHandler();
        itemsCountText.setText("Loading...");
        listsData = new ArrayList<>();
        listingVolumes = true;
        runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                List<StorageManager.Storage> storages = storageManager.listStorages();
                for (StorageManager.Storage storage : storages) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("data", storage);
                    listsData.add(map);
                }
                navPath.setText(R.string.home_listing_volumes_default_title);
                // For example, two mounted volumes give the text "2 Storage volume's".
                itemsCountText.setText(String.format("%d Storage volume's", listsData.size()));
                listView.setAdapter(new ListViewAdapter(listsData));
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                clearNecessaryVars();
            }
        });
    }

    private void local_groceryClicked() {
        normalToast("Opening link...");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://buy.shop.example")));
    }

    /**
     * Opens Movies with currentPath so that screen can pass the folder back when it returns here.
     */
    private void local_moviesClicked() {
        Intent intent = new Intent(this, Movies.class);
        intent.putExtra("currentPath", getCurrentPath());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void movie_downloadClicked() {
        normalToast("Opening link...");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://android.downloads.example")));
    }

    private void normalToast(String infoMessage) {
        toast.createToast(infoMessage, Color.BLACK, 14, Color.LTGRAY, 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    /**
     * Below Android 6 (API 23) there are no battery optimizations, so it returns false and the
     * menu offers no battery item.
     */
    private boolean notIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            return !powerManager.isIgnoringBatteryOptimizations(packageName);
        }
        return false;
    }

    /**
     * Runs on each resume after the package check. Without storage permission it shows a dialog
     * whose OK closes the app; with permission it restores the folder or the volume list.
     */
    private void packageIdVerified() {
        this.activityCreated = false;
        if (permissionUtils.storagePermissionIsNotGranted()) {
            dialogMessage("Storage permission must be granted", false, true);
        } else {
            // The folder is restored only if it was the last thing listed; otherwise the volumes
            // are shown.
            if (!this.listingVolumes && !getCurrentPath().isEmpty()) {
                listStorage(getCurrentPath(), false);
            } else {
                listVolumes();
            }
            this.background.startService();
            // Any mounted-storage change from StorageManager sends the screen back to the volume
            // list, even while a folder is open.
            StorageManager.Callback callback = new StorageManager.Callback() {
                @Override
                public void onList(List<StorageManager.Storage> mountedStorages) {
                    listVolumes();
                }
            };
            storageManager.registerCallback(callback);
        }
    }

    /**
     * Sends the entered code with the movie key as a JSON POST to requestUrl. The reply arrives in
     * networkListener, which closes the progress dialog.
     */
    private void paymentDialogValidation(EditText editText) {
        if (!StaticMiscUtils.isNetworkConnected(getApplicationContext())) {
            infoToast("You're not connected to the internet");
        } else {
            // Blocks a second submit until the listener has handled the first response.
            if (this.moviePaymentIsRequesting) {
                infoToast("Please wait....");
            } else {
                keyboardUtils.hideViewKeyboard(editText);
                HashMap<String, Object> header = new HashMap<>();
                HashMap<String, Object> body = new HashMap<>();
                header.put("Accept", "application/json");
                header.put("Content-Type", "application/json");
                // The body is {"key": movieKey, "code": the text typed in the dialog}, for example
                // {"key":"k1","code":"1234"}.
                body.put("key", this.movieKey);
                body.put("code", editText.getText().toString());
                requestNetwork.setHeaders(header);
                requestNetwork.setParams(body, 0);
                requestNetwork.startRequestNetwork("POST", requestUrl, "", networkListener);
                paymentProgressDialog = new ProgressDialog(Home.this);
                paymentProgressDialog.setMessage("Validating...");
                paymentProgressDialog.setMax(100);
                paymentProgressDialog.setCancelable(false);
                paymentProgressDialog.setCanceledOnTouchOutside(false);
                paymentProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                paymentProgressDialog.show();
                // Set after the request starts; every response branch in networkListener sets it
                // back to false.
                this.moviePaymentIsRequesting = true;
                header.clear();
                body.clear();
            }
        }
    }

    /**
     * Called only from networkListener after a successful reply. It closes the payment dialog and
     * shows the server message, and "Continue" opens Movies with the unlocked movie.
     */
    private void paymentSuccessful(String message, String fileExtension, String dszipPassword) {
        paymentDialog.dismiss();
        successSound();
        final Intent intent = new Intent(Home.this, Movies.class);
        final DialogAlert dialogAlert = new DialogAlert(getApplicationContext(), Home.this);
        dialogAlert.setMessage(message);
        dialogAlert.setCancelable(false);
        dialogAlert.setPositiveButton("Continue");
        dialogAlert.setButtonsClickCallback(new DialogAlert.SimpleButtonsClickCallback() {
            @Override
            public void positiveButtonClick() {
                super.positiveButtonClick();
                dialogAlert.dismiss();
                // The extras read the fields when Continue is pressed, not when the dialog is
                // built, so nothing may clear them between the reply and that press.
                intent.putExtra("currentPath", getCurrentPath());
                intent.putExtra("key", movieKey);
                intent.putExtra("realPath", realPath);
                intent.putExtra("deleteRealPath", deleteRealPath ? "Yes" : "No");
                intent.putExtra("type", movieType);
                intent.putExtra("extension", fileExtension);
                intent.putExtra("dszipPass", dszipPassword);
                // Movies receives "MOVIE-PAID" as "ma", while watchTrailer sends Watch a different
                // value.
                intent.putExtra("ma", "MOVIE-PAID");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Marks the payment dialog as finished so a late network reply is ignored;
                // clearNecessaryVars must come after the putExtra calls that read the fields.
                paymentDialogIsCanceled = true;
                clearNecessaryVars();
                startActivity(intent);
            }
        });
        dialogAlert.show();
    }

    /**
     * Reloads the volume list or the current folder. A missing or deleted current folder only
     * shows an error, and the old rows stay.
     */
    private void refreshClicked() {
        if (listingVolumes) {
            listVolumes();
        } else {
            if (this.currentPath != null && !this.currentPath.isEmpty() && StaticFileUtils.isDirectory(this.currentPath)) {
                listStorage(this.currentPath, false);
            } else {
                errorToast("Something went wrong.");
            }
        }
    }

    @SuppressLint("BatteryLife")
    private void requestBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, this.batteryOptimizationRequestCode);
        }
    }

    private void saveCachePreference(SharedPreferences storage, String directory, String path, String value) {
        StaticCacheClass.saveCacheInSharedPreference(getApplicationContext(), storage, directory, path, value);
    }

    private void scheduleAppUpdateCheck() {
        // The check in onDone is scheduled 10 * 60 * 1000 = 600000 later, ten minutes when read in
        // the same unit as the 1500 back-press delay; "Remind me later" uses it.
        StaticTimer.scheduleInBackground(new StaticTimer.SimpleOnTimerBackgroundListener() {
            @Override
            public void onDone() {
                super.onDone();
                checkForAppUpdate();
            }
        }, 10 * 60 * 1000);
    }

    /**
     * Copies the picked document into the private cache, then analyzes the copy with
     * deleteAbsolutePath true, so every failure or cancel later removes it.
     */
    private void selectedFromFilePicker(Uri pickedFileUri) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait..");
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            private String absolutePath = null;

            @Override
            public void onRun() {
                try {
                    // The copy gets a random 20-character name and keeps the picked file's
                    // extension; for example, picking film.spzip gives cache/<20 random
                    // characters>.spzip, so validFileExtension still sees "spzip".
                    this.absolutePath = internalCachePath + File.separator + StaticMiscUtils.generateRandomText(20) + "." + StaticMiscUtils.getFileExtension(getApplicationContext(), pickedFileUri);
                    StaticFileUtils.copyFile(getApplicationContext(), pickedFileUri, this.absolutePath);
                } catch (Throwable e) {
                    // A failed name or copy resets the path to null, and onDone then reports that
                    // no path is available.
                    this.absolutePath = null;
                    e.printStackTrace();
                }
            }

            @Override
            public void onDone() {
                progressDialog.dismiss();
                if (this.absolutePath != null) {
                    String extension = getFileExtension(this.absolutePath);
                    // A copy that is not a regular file or has an unsupported extension is deleted
                    // immediately, since nothing else would remove it.
                    if (StaticFileUtils.isFile(this.absolutePath)) {
                        if (validFileExtension(extension)) {
                            validFileClicked(this.absolutePath, extension, true);
                        } else {
                            infoToast("Not supported");
                            deletePath(this.absolutePath, true);
                        }
                    } else {
                        infoToast("Not supported");
                        deletePath(this.absolutePath, true);
                    }
                } else {
                    errorToast("Unable to get selected file path");
                }
            }
        }, 500);
    }

    /**
     * Wires the four shortcut layouts, row taps and long presses, and the listener that handles
     * payment replies.
     */
    private void setEvents() {
        // Required for onCreateContextMenu to be called on long presses of list rows.
        registerForContextMenu(listView);
        StaticMiscUtils.setOnClickWithRippleEffect(layout_local_movies, Color.parseColor("#FF84C4F6"), 5, new StaticMiscUtils.OnClickCallback() {
            @Override
            public void onClick(View v) {
                local_moviesClicked();
            }
        });
        StaticMiscUtils.setOnClickWithRippleEffect(layout_local_grocery, Color.parseColor("#FF84C4F6"), 5, new StaticMiscUtils.OnClickCallback() {
            @Override
            public void onClick(View v) {
                local_groceryClicked();
            }
        });
        StaticMiscUtils.setOnClickWithRippleEffect(layout_movie_download, Color.parseColor("#FF84C4F6"), 5, new StaticMiscUtils.OnClickCallback() {
            @Override
            public void onClick(View v) {
                movie_downloadClicked();
            }
        });
        StaticMiscUtils.setOnClickWithRippleEffect(layout_refresh, Color.parseColor("#FF84C4F6"), 5, new StaticMiscUtils.OnClickCallback() {
            @Override
            public void onClick(View v) {
                refreshClicked();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listClicked(position);
            }
        });

        // Every branch checks paymentDialogIsCanceled first, so replies that arrive after the
        // dialog was left change nothing.
        this.networkListener = new RequestNetwork.RequestListener() {
            @Override
            public void onErrorResponse(String tag, String message) {
                if (!paymentDialogIsCanceled) {
                    paymentProgressDialog.dismiss();
                    errorSound();
                    // An empty error message is replaced with a generic text.
                    errorToast(message.isEmpty() ? "An error has occurred." : message);
                    moviePaymentIsRequesting = false;
                }
            }

            @Override
            public void onResponse(String tag, String response, HashMap<String, Object> responseHeaders) {
                if (!paymentDialogIsCanceled) {
                    // A body that is not valid JSON counts as a failure, even with a success
                    // status.
                    if (!StaticMiscUtils.validJson(response)) {
                        paymentProgressDialog.dismiss();
                        errorSound();
                        errorToast("Invalid response was received");
                        moviePaymentIsRequesting = false;
                    } else {
                        HashMap<String, Object> map = GsonFromJsonToHashMap(response);
                        paymentProgressDialog.dismiss();
                        // toString makes both a JSON boolean true and the string "true" match. For
                        // example {"success":true,"response":"Paid"} for an spzip movie leads to
                        // paymentSuccessful("Paid", "spzip", null).
                        if (map.containsKey("success") && Objects.requireNonNull(map.get("success")).toString().equals("true")) {
                            String message = map.containsKey("response") ? Objects.requireNonNull(map.get("response")).toString() : "Success";
                            String password = null;
                            // Only dszip movies take a "password" from the reply; for spzip it
                            // stays null even when the server sends one.
                            if (movieExtension != null && movieExtension.equals("dszip")) {
                                if (map.containsKey("password")) {
                                    password = Objects.requireNonNull(map.get("password")).toString();
                                }
                            }
                            map.clear();
                            moviePaymentIsRequesting = false;
                            paymentSuccessful(message, movieExtension, password);
                        } else {
                            // Without a "response" field the failure shows a fixed text, and the
                            // payment dialog stays open for another try.
                            String error = map.containsKey("response") ? Objects.requireNonNull(map.get("response")).toString() : "No response message was received";
                            map.clear();
                            errorSound();
                            moviePaymentIsRequesting = false;
                            errorToast(error);
                        }
                    }
                }
            }
        };
    }

    private void setDesigns() {

    }

    /**
     * Restores a folder passed as "currentPath" by another screen; an absent or empty extra keeps
     * the "" set in initVariables.
     */
    private void setVariables() {
        StaticFileUtils.createDirectory(this.internalFilesPath);
        if (getIntent().hasExtra("currentPath") && !Objects.equals(getIntent().getStringExtra("currentPath"), "")) {
            currentPath = getIntent().getStringExtra("currentPath");
            // Removed after reading so a later read of the same intent does not apply the folder
            // again.
            getIntent().removeExtra("currentPath");
        }
    }

    /**
     * Shares a file through a content Uri from the app's FileProvider with a chooser. A missing
     * file or any failure ends with an error toast.
     */
    private void shareFile(String path) {
        if (StaticFileUtils.isFile(path)) {
            try {
                normalToast("Sharing...");
                File file = new File(path);
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws and the catch below reports it.
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.cyrimex.shibbeeplayer.app.FileProvider", file);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("*/*");
                String title = "Share via";
                Intent chooser = Intent.createChooser(intent, title);
                startActivity(chooser);
            } catch (Throwable e) {
                e.printStackTrace();
                errorToast("An error has occurred while sharing the file");
            }
        } else {
            errorToast("File not found");
        }
    }

    /**
     * Builds an update prompt that the user cannot cancel. "Yes" starts the immediate update, and
     * "Remind me later" schedules another check; both clear showingAppUpdateDialog.
     */
    private void showAppUpdateDialog(final AppUpdateManager appUpdateManager, final Task<AppUpdateInfo> appUpdateInfoTask) {
        if (!this.showingAppUpdateDialog) {
            try {
                System.out.println("Attempting to show dialog");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Update Available");
                builder.setMessage("A new version of the app is available. Do you want to update?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        showingAppUpdateDialog = false;
                        startAppUpdate(appUpdateManager, appUpdateInfoTask);
                    }
                });

                builder.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        scheduleAppUpdateCheck();
                        showingAppUpdateDialog = false;
                    }
                });

                builder.setCancelable(false).show();
                // The flag is set only after show returns; an exception from the builder leaves it
                // false, so a later check can try again.
                this.showingAppUpdateDialog = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the payment dialog from the layout, titled with movieTitle and offering watch
     * trailer, confirm and cancel. The dialog is kept in paymentDialog so the other paths can
     * dismiss it.
     */
    private void showPaymentDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.home_payment, null);
        TextView title = dialogView.findViewById(R.id.home_payment_movie_title);
        EditText editText = dialogView.findViewById(R.id.home_payment_edit_text);
        Button watchButton = dialogView.findViewById(R.id.home_payment_watch_button);
        Button confirmButton = dialogView.findViewById(R.id.home_payment_confirm_button);
        Button cancelButton = dialogView.findViewById(R.id.home_payment_cancel_button);
        title.setText(this.movieTitle);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        this.paymentDialog = dialogBuilder.create();
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                watchTrailer(editText);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                paymentDialogValidation(editText);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardUtils.hideViewKeyboard(editText);
                // Cancel deletes the picked copy, if the movie came from the picker, and clears
                // the movie fields, which ends the flow.
                paymentDialog.dismiss();
                paymentDialogIsCanceled = true;
                deleteRealPath();
                clearNecessaryVars();
            }
        });
        this.paymentDialog.show();
        // Reset after show so replies to requests from this dialog are handled by networkListener.
        this.paymentDialogIsCanceled = false;
    }

    /**
     * An archive that AppBootstrap.isValidSpzip rejects leaves extracted empty, and onDone reports
     * an error exactly as a thrown failure does.
     */
    private void spzipAnalyzeAndValidateDataContent(final String absolutePath, final String extension, final boolean deleteAbsolutePath) {
        StaticTimer.scheduleInBackground(new StaticTimer.OnTimerBackgroundListener() {
            String extracted = "";

            @Override
            public void onDone() {
                if (!extracted.isEmpty()) {
                    validateDataContent(absolutePath, this.extracted, extension, deleteAbsolutePath);
                } else {
                    analyzeProgressDialog.dismiss();
                    errorToast("An error has occurred while analyzing movie");
                    deletePath(absolutePath, deleteAbsolutePath);
                }
            }

            @Override
            public void onRun() {
                try {
                    // readSpzipData is called only after isValidSpzip accepts the archive.
                    if (AppBootstrap.isValidSpzip(absolutePath)) {
                        this.extracted = AppBootstrap.readSpzipData(absolutePath);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    this.extracted = "";
                }
            }
        }, 100);
    }

    /**
     * Called only from the update dialog, after the success listener of appUpdateInfoTask has run,
     * so getResult has a value. The outcome reaches onActivityResult under
     * checkUpdatesRequestCode.
     */
    private void startAppUpdate(AppUpdateManager appUpdateManager, Task<AppUpdateInfo> appUpdateInfoTask) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfoTask.getResult(), AppUpdateType.IMMEDIATE, this, this.checkUpdatesRequestCode);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint({"QueryPermissionsNeeded"})
    private void startFilePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        String title = "Select file picker";
        Intent chooser = Intent.createChooser(intent, title);
        startActivityForResult(chooser, this.filePickerRequestCode);
    }

    private void successSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.success_sound);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    private void successToast(String infoMessage) {
        toast.createToast(infoMessage, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#28802B"), 10, 3, Toast.LENGTH_LONG);
        toast.showToast();
    }

    /**
     * Shows an analysis spinner that the user cannot cancel, then after a 1000 delay dispatches by
     * extension. The spzip and dszip paths end in validateDataContent or in an error branch that
     * dismisses the spinner.
     */
    private void validFileClicked(final String absolutePath, final String extension, final boolean deleteAbsolutePath) {
        analyzeProgressDialog = new ProgressDialog(Home.this);
        analyzeProgressDialog.setMessage("Analyzing...");
        analyzeProgressDialog.setMax(100);
        analyzeProgressDialog.setCancelable(false);
        analyzeProgressDialog.setCanceledOnTouchOutside(false);
        analyzeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        analyzeProgressDialog.show();
        StaticTimer.schedule(new StaticTimer.OnTimerListener() {
            @Override
            public void onRun() {
                if (extension.equals("spzip")) {
                    spzipAnalyzeAndValidateDataContent(absolutePath, extension, deleteAbsolutePath);
                } else if (extension.equals("dszip")) {
                    dszipAnalyzeAndValidateDataContent(absolutePath, extension, deleteAbsolutePath);
                } else {
                    errorToast("Unsupported extension (" + extension + ")");
                    deletePath(absolutePath, deleteAbsolutePath);
                }
            }
        }, 1000);
    }

    /**
     * Expected metadata shape: top-level "TITLE" and "KEYDATAS". "KEYDATAS" is serialized to JSON
     * again, as Watch does, and must hold "KEY" and "TYPE". For example,
     * {"TITLE":"A","KEYDATAS":{"KEY":"k1","TYPE":"t"}} gives movieKey "k1" and movieType "t".
     */
    private void validateDataContent(String path, String data, String fileExtension, boolean shouldDelete) {
        try {
            // Leading and trailing whitespace is trimmed first, so a blank entry counts as empty
            // and goes to the error branch.
            String rawResult = data.trim();
            if (!rawResult.isEmpty() && StaticMiscUtils.validJson(rawResult)) {
                HashMap<String, Object> datas = GsonFromJsonToHashMap(rawResult);
                if (datas.containsKey("KEYDATAS") && datas.containsKey("TITLE")) {
                    movieTitle = Objects.requireNonNull(datas.get("TITLE")).toString();
                    HashMap<String, Object> keyDatas = GsonFromJsonToHashMap(new Gson().toJson(Objects.requireNonNull(datas.get("KEYDATAS"))));
                    if (keyDatas.containsKey("KEY") && keyDatas.containsKey("TYPE")) {
                        // Values are converted with toString, so a numeric KEY in the metadata
                        // comes through as a Double, for example 5 becomes "5.0".
                        movieKey = Objects.requireNonNull(keyDatas.get("KEY")).toString();
                        movieType = Objects.requireNonNull(keyDatas.get("TYPE")).toString();
                        // From here the movie fields describe this archive until
                        // clearNecessaryVars runs; the payment dialog and its buttons depend on
                        // them.
                        realPath = path;
                        deleteRealPath = shouldDelete;
                        movieExtension = fileExtension;
                        keyDatas.clear();
                        analyzeProgressDialog.dismiss();
                        // A key already stored in "movies_key" skips payment, removes a picker
                        // copy and clears the fields.
                        if (moviesKeySharedPreference.contains(movieKey)) {
                            infoToast("This movie already exists in your movie's list");
                            deletePath(path, shouldDelete);
                            clearNecessaryVars();
                        } else {
                            showPaymentDialog();
                        }
                    } else {
                        analyzeProgressDialog.dismiss();
                        errorToast("The movie key wasn't identified in the metadata");
                        deletePath(path, shouldDelete);
                        clearNecessaryVars();
                    }
                } else {
                    analyzeProgressDialog.dismiss();
                    errorToast("Invalid movie metadata");
                    deletePath(path, shouldDelete);
                }
            } else {
                analyzeProgressDialog.dismiss();
                errorToast("An error has occurred while getting the movie metadata");
                deletePath(path, shouldDelete);
            }
        } catch (Throwable e) {
            errorToast(e.getMessage());
            analyzeProgressDialog.dismiss();
            StaticLogClass.error(e.getMessage(), e);
            deletePath(path, shouldDelete);
        }
    }

    /**
     * Runs on every resume; if the running package name differs from packageId, every activity of
     * the task is closed before any list is shown.
     */
    private void verifyPackageId() {
        if (!actualPackageId.equals(packageId)) {
            finishAffinity();
        } else {
            packageIdVerified();
        }
    }

    /**
     * Opens Watch to play the trailer of the current movie without paying. The payment dialog is
     * marked finished and the movie fields are cleared after they are copied into the intent.
     */
    private void watchTrailer(EditText editText) {
        keyboardUtils.hideViewKeyboard(editText);
        paymentDialog.dismiss();
        Intent intent = new Intent(Home.this, Watch.class);
        intent.putExtra("currentPath", getCurrentPath());
        intent.putExtra("key", movieKey);
        intent.putExtra("realPath", realPath);
        // "deleteRealPath" is sent as the string "Yes" or "No", not as a boolean.
        intent.putExtra("deleteRealPath", deleteRealPath ? "Yes" : "No");
        intent.putExtra("ma", "EXTRACT-TRAILER-AND-WATCH");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.paymentDialogIsCanceled = true;
        clearNecessaryVars();
        startActivity(intent);
    }

    /**
     * Queries Play for an update once per activity until usingAppLatestVersion latches. An update
     * is offered only when it is available and allowed as an immediate update.
     */
    public void checkForAppUpdate() {
        try {
            if (!this.usingAppLatestVersion) {
                final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
                final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                usingAppLatestVersion = false;
                                showAppUpdateDialog(appUpdateManager, appUpdateInfoTask);
                            } else {
                                // An update that exists but cannot run as an immediate update is
                                // reported as "latest version" and latches the flag, so this
                                // instance does not ask again.
                                usingAppLatestVersion = true;
                                successToast("You are using the latest version");
                            }
                        } else {
                            usingAppLatestVersion = true;
                            successToast("You are using the latest version");
                        }
                    }
                });
                // The failure toast shows the exception message, and the flag stays false so the
                // next check queries again.
                appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        errorToast(e.getMessage());
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to StaticMiscUtils; the result is compared with the dot-less entries of
     * searchExtensions.
     */
    public String getFileExtension(String path) {
        return StaticMiscUtils.getFileExtension(path);
    }

    @SuppressLint("SetTextI18n")
    public void setCachedDirFilesCountInBackground(SharedPreferences preference, String absolutePath, TextView dirFilesCountTextView) {
        if (StaticFileUtils.isDirectory(absolutePath)) {
            // A cached count is reused until clearManagerCache or deleteItem removes it, so files
            // added to a folder do not change the count shown.
            if (inSizeCachePreference(preference, "dirFilesCount", absolutePath)) {
                dirFilesCountTextView.setText(getSizeCachePreferenceValue(preference, "dirFilesCount", absolutePath));
            } else {
                // Counting goes through runOnUiThread; called from getView, which already runs on
                // the UI thread, it runs at once rather than in the background.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int filesCount = StaticFileUtils.countFilesInDir(absolutePath, null, false);
                        dirFilesCountTextView.setText(filesCount + " Files");
                        saveCachePreference(preference, "dirFilesCount", absolutePath, filesCount + " Files");
                    }
                });
            }
        }
    }

    /**
     * Exact, case-sensitive match, so "spzip" and "dszip" pass while "SPZIP" or ".spzip" fail.
     */
    public boolean validFileExtension(String fileExtension) {
        for (String searchExtension : searchExtensions) {
            if (searchExtension.equals(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caches the row's views in the view's tag so recycled rows skip findViewById.
     */
    public static class ListViewHolder {
        LinearLayout listLayout;
        ImageView listIcon;
        TextView listName;
        TextView listDetails;

        /**
         * Private, so only Home and its adapter can create holders.
         */
        private ListViewHolder() {
        }
    }

    /**
     * An inner class so it can read listingVolumes, reset currentVolumeRealPath and use the
     * activity's inflater and resources.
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

        @SuppressLint({"InflateParams", "ViewHolder", "SetTextI18n"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // comes from the tag.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.home_list, null);
                holder.listLayout = convertView.findViewById(R.id.home_list_layout);
                holder.listIcon = convertView.findViewById(R.id.home_list_icon);
                holder.listName = convertView.findViewById(R.id.home_list_name);
                holder.listDetails = convertView.findViewById(R.id.home_list_details);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            if (listingVolumes) {
                // Drawing any volume row clears the recorded volume root, so it is set again only
                // when the user opens a volume.
                currentVolumeRealPath = "";
                StorageManager.Storage storage = (StorageManager.Storage) this.data.get(position).get("data");
                if (storage != null) {
                    // Volumes that are none of primary, removable or emulated, and rows without a
                    // Storage, are hidden rather than removed, so getCount still counts them.
                    if (storage.isPrimary() || storage.isRemovable() || storage.isEmulated()) {
                        holder.listDetails.setVisibility(View.GONE);
                        String title = storage.getDescription();
                        // An empty description falls back in the order primary, removable,
                        // emulated; a primary emulated volume without a description is therefore
                        // titled "Primary Storage".
                        if (title.isEmpty()) {
                            if (storage.isPrimary()) {
                                title = "Primary Storage";
                            } else if (storage.isRemovable()) {
                                title = "External Storage";
                            } else {
                                title = "Emulated Storage";
                            }
                        }
                        String uuid = storage.getUuid();
                        // A non-empty UUID is added in parentheses, for example "External Storage
                        // (1234-ABCD)".
                        holder.listName.setText((title) + ((uuid != null && !uuid.isEmpty()) ? (" (" + uuid + ")") : ""));
                        int drawableRes = R.drawable.ic_folder;

                        // The icon uses the opposite order, emulated first, so that same primary
                        // emulated volume shows the hard-disk icon.
                        if (storage.isEmulated()) {
                            drawableRes = R.drawable.ic_hard_disk;
                        } else if (storage.isRemovable()) {
                            drawableRes = R.drawable.ic_sd_card;
                        } else if (storage.isPrimary()) {
                            drawableRes = R.drawable.ic_memory_card;
                        }
                        Picasso.get().load(drawableRes).resize(50, 50).centerCrop().into(holder.listIcon);
                    } else {
                        holder.listLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.listLayout.setVisibility(View.GONE);
                }
            } else {
                // File rows need both keys, since requireNonNull throws on a missing one;
                // listStorage always copies both.
                String path = Objects.requireNonNull(this.data.get(position).get("absolutePath")).toString();
                String size = Objects.requireNonNull(this.data.get(position).get("size")).toString();
                holder.listDetails.setVisibility(View.VISIBLE);
                String title = StaticMiscUtils.getFileLastSegment(path);
                holder.listName.setText(title);
                // Paths that are neither file nor directory keep the name only, and their details
                // are not updated.
                if (StaticFileUtils.isDirectory(path) || StaticFileUtils.isFile(path)) {
                    if (StaticFileUtils.isDirectory(path)) {
                        // A directory first shows its "size" value and then, through
                        // setCachedDirFilesCountInBackground, its file count, which replaces that
                        // text.
                        holder.listDetails.setText(StaticFileUtils.readableFilesize(Long.parseLong(size)));
                        Picasso.get().load(R.drawable.ic_folder).fit().into(holder.listIcon);
                    } else {
                        String extension = getFileExtension(path);
                        int resId;
                        // Supported archives get the app icon and a name without the extension,
                        // and other files keep the full name and a generic icon.
                        if (validFileExtension(extension)) {
                            resId = R.drawable.app_icon;
                        } else {
                            resId = R.drawable.ic_file;
                        }
                        holder.listName.setText(validFileExtension(extension) ? StaticMiscUtils.removeFileExtension(title) : title);
                        holder.listDetails.setText(StaticFileUtils.readableFilesize(Long.parseLong(size)));
                        holder.listDetails.setTextColor(getResources().getColor(R.color.blue));
                        Picasso.get().load(resId).fit().into(holder.listIcon);
                    }
                    // Called for every existing row, but it changes the text only for directories,
                    // so file rows keep their size.
                    setCachedDirFilesCountInBackground(getApplicationContext().getSharedPreferences("manager_cache", Activity.MODE_PRIVATE), path, holder.listDetails);
                }
            }
            return convertView;
        }
    }
}
