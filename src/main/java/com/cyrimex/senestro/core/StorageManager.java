/*
 * Lists the mounted storage volumes of an Android device as Storage records and reports a fresh
 * list to a callback whenever media is mounted or unmounted. listStorages picks a path by SDK
 * level: from Android N (API 24) on, it pairs volume paths taken by reflection with platform
 * StorageVolume objects; up to Android M (API 23), it reads a Device table that EnvironmentSDCard
 * builds once by reflecting on getVolumeList and keeps in static fields. registerCallback must be
 * called before any broadcast can reach the callback, and unregisterCallback undoes it. Each
 * broadcast makes the receiver call listStorages again, so every notification carries a full
 * rescan.
 */
package com.cyrimex.senestro.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageVolume;

import androidx.annotation.ChecksSdkIntAtLeast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 A utility class for managing storage in Android.
 The `StorageManager` class provides methods for listing available storages and for being notified when they change.
 It also defines a custom class `Storage` to hold information about each storage volume.
 */
public class StorageManager {
    /**
     * Used to look up the system storage service, to read volume descriptions and to register the
     * receiver, so it must stay valid while the receiver is registered.
     */
    private Context context;
    private volatile StorageManager instance;
    /**
     * Makes a second registerCallback a no-op and stops unregisterCallback from unregistering a
     * receiver that was never registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Read by Receiver on every broadcast; it is not cleared by unregisterCallback.
     */
    private StorageManager.Callback callback;
    private Receiver receiver;


    public StorageManager(Context context) {
        this.context = context;
    }

    /**
     * Receives the list built after each mount or unmount broadcast.
     */
    public interface Callback {
        void onList(List<StorageManager.Storage> storages);
    }

    /** Storage */
    public static class Storage {
        boolean isEmulated;
        String description;
        String uuid;
        boolean isPrimary;
        File directory;
        boolean isRemovable;

        public Storage(File directory, boolean isPrimary, boolean isRemovable, boolean isEmulated, String description, String uuid) {
            this.directory = directory;
            this.isPrimary = isPrimary;
            this.isRemovable = isRemovable;
            this.isEmulated = isEmulated;
            this.description = description;
            this.uuid = uuid;
        }

        public boolean isEmulated() {
            return this.isEmulated;
        }

        public String getDescription() {
            return this.description;
        }

        public String getUuid() {
            return this.uuid;
        }

        public boolean isPrimary() {
            return this.isPrimary;
        }

        public File getDirectory() {
            return this.directory;
        }

        public boolean isRemovable() {
            return isRemovable;
        }

        /**
         * Queried from the file system on every call, so the value follows the volume as it fills.
         */
        public long getFreeSpace() {
            return this.directory.getFreeSpace();
        }

        public long getTotalSpace() {
            return this.directory.getTotalSpace();
        }

        /**
         * Total minus free, read as two separate queries; for example, a total of 64000000000 and
         * a free value of 20000000000 give 44000000000.
         */
        public long getUsedSpace() {
            return getTotalSpace() - getFreeSpace();
        }
    }

    /**
     * Chooses a path by SDK level. API 23 and below use the EnvironmentSDCard table, and API 24
     * and above look volumes up through StorageVolume.
     */
    @SuppressLint("ObsoleteSdkInt")
    public List<StorageManager.Storage> listStorages() {
        // Only returned when isSupported is false; both branches build their own list.
        List<StorageManager.Storage> list = new ArrayList<>();
        if (!isSupported()) return list;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return listStoragesForApi9To23();
        } else {
            return listStoragesForApi24AndAbove();
        }
    }

    public List<StorageManager.Storage> listStoragesForApi24AndAbove() {
        List<StorageManager.Storage> list = new ArrayList<>();
        // getStorageVolume(File) exists only from API 24, so a direct call on an older SDK returns
        // an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                @SuppressLint("ObsoleteSdkInt")
                android.os.storage.StorageManager storageManager = (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

                // getVolumePaths is looked up by reflection. Each path is paired with the volume
                // that holds it, as the two lists may differ in order and length.
                Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
                // If the hidden method is not found, the exception is caught below and the empty
                // list is returned.
                String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);

                if (paths != null) {
                    for (int i = 0; i < paths.length; i++) {
                        StorageVolume volume = storageManager.getStorageVolume(new File(paths[i]));
                        String path = paths[i];
                        String state = volume.getState();

                        // Keeps only volumes whose state is exactly "mounted"; unlike isAvailable
                        // on the older path, read-only mounts are not kept here.
                        if ("mounted".equals(state)) {
                            File directory = new File(path);
                            // A mounted volume whose path is not visible to this process is
                            // skipped.
                            if (directory.exists()) {
                                Storage storage = new Storage(
                                        directory,
                                        volume.isPrimary(),
                                        volume.isRemovable(),
                                        volume.isEmulated(),
                                        volume.getDescription(context),
                                        volume.getUuid()
                                );
                                list.add(storage);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, even one partway through the loop, ends the scan; entries added
                // before it stay in the returned list.
                e.printStackTrace();
            }
        }
        return list;
    }

    @SuppressLint("ObsoleteSdkInt")
    public List<StorageManager.Storage> listStoragesForApi9To23() {
        List<StorageManager.Storage> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // getDevices builds the table on its first call and returns the same static array
            // afterwards, so volumes that appear later are not in it. isAvailable still re-reads
            // the state of removable devices each time.
            for (EnvironmentSDCard.Device device : EnvironmentSDCard.getDevices(context)) {
                // Accepts both mounted and mounted read-only states.
                if (device.isAvailable()) {
                    File dir = device.getDir();
                    if (dir.exists()) {
                        // The description is the volume's user label, which stays null if the
                        // volume class has no matching getUserLabel method.
                        Storage storage = new Storage(dir, device.isPrimary(), device.isRemovable(), device.isEmulated(), device.getUserLabel(), device.getUuid());
                        list.add(storage);
                    }
                }
            }
        }
        return list;
    }

    /**
     * While a receiver is registered, later calls are ignored and the first callback stays in
     * place.
     */
    public void registerCallback(StorageManager.Callback callbackStorage) {
        if (!this.receiverRegistered) {
            this.callback = callbackStorage;
            this.receiver = new StorageManager.Receiver(this);
            // Register the receiver for external storage state changes
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount broadcasts carry a file: URI for the volume path, and a filter without a
            // data scheme would not match them.
            filter.addDataScheme("file"); // Include the "file" data scheme
            this.context.registerReceiver(this.receiver, filter);
            this.receiverRegistered = true;
        }
    }

    public void unregisterCallback() {
        if (this.receiverRegistered) {
            // After this call, no further broadcasts reach the callback; a later registerCallback
            // creates a new receiver and replaces the callback.
            this.context.unregisterReceiver(this.receiver);
            this.receiverRegistered = false;
        }
    }

    /**
     * Keeps a reference to its manager so each broadcast can read the current callback and rescan.
     */
    public static class Receiver extends BroadcastReceiver {
        private final StorageManager instance;

        public Receiver(StorageManager instance) {
            this.instance = instance;
        }

        /**
         * The intent's action is not checked, so mounted and unmounted both lead to a full rescan.
         * With no handler given, registerReceiver delivers this on the main thread, so
         * listStorages runs there.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if the callback is not null before invoking its method
            if (this.instance.callback != null) {
                // Invoke the callback with the current list of storages
                this.instance.callback.onList(this.instance.listStorages());
            }
        }
    }

    /**
     * The annotation tells lint that a true result means API 9 or higher.
     */
    @SuppressLint("ObsoleteSdkInt")
    @ChecksSdkIntAtLeast(api = 9)
    public boolean isSupported() {
        return true;
    }

    /**
     * Caches the volume table in static fields for the whole process; the constants label a
     * Device's type and write state.
     */
    public static class EnvironmentSDCard {

        public static final String TYPE_UNKNOWN = "unknown";
        public static final String TYPE_SD = "MicroSD";
        public static final String TYPE_USB = "USB";
        public static final String TYPE_PRIMARY = "primary";
        public static final String TYPE_INTERNAL = "internal";

        public static final String MEDIA_UNKNOWN = "unknown";

        public static final String WRITE_FULL = "readwrite";
        public static final String WRITE_READONLY = "readonly";
        public static final String WRITE_APPONLY = "apponly";
        public static final String WRITE_NONE = "none";

        /**
         * All three arrays are filled together by initDevices, and a null devices array is the
         * only sign that they have not been built yet.
         */
        private static Device[] devices;
        private static Device[] storage;
        private static Device[] externalStorage;

        private EnvironmentSDCard() {
        }

        /**
         * @return devices connected to the host(without exclude)
         */
        public static Device[] getDevices(Context context) {
            // Builds the cache on first use; later calls return the cached array.
            if (devices == null) initDevices(context);
            return devices;
        }

        /**
         * @return external storages on device
         */
        public static Device[] getExternalStorage(Context context) {
            if (devices == null) initDevices(context);
            return externalStorage;
        }

        /**
         * @return all storages include internal and external storages
         */
        public static Device[] getStorage(Context context) {
            if (devices == null) initDevices(context);
            return storage;
        }

        public static void initDevices(Context context) {
            android.os.storage.StorageManager storageManager = (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method method_getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                // getVolumeList is a hidden method and is reached only by reflection.
                Object[] volumes = (Object[]) method_getVolumeList.invoke(storageManager);

                // With a null result, no field is set, so the next getter call tries to build the
                // table again.
                if (null != volumes) {
                    Device[] temp = new Device[volumes.length];
                    for (int i = 0; i < volumes.length; i++) {
                        // A Device constructor that throws on its path lookup ends the build
                        // through the catch below.
                        temp[i] = new Device(volumes[i]);
                    }

                    int len = volumes.length;

                    Device primary = null;

                    // The last volume reporting itself as primary wins
                    for (int i = 0; i < len; i++) {
                        if (temp[i].primary) {
                            primary = temp[i];
                        }
                    }

                    // If no volume reported itself as primary, the first non-removable one is
                    // marked primary. For example, with [removable A, fixed B, removable C], B
                    // becomes primary.
                    if (null == primary) {
                        for (int i = 0; i < len; i++) {
                            if (!temp[i].removable) {
                                temp[i].primary = true;
                                primary = temp[i];
                                break;
                            }
                        }
                    }
                    // If every volume is removable, index 0 is marked primary.
                    if (null == primary) {
                        temp[0].primary = true;
                        primary = temp[0];
                    }

                    ArrayList<Device> arrayDevices = new ArrayList<>(10);
                    ArrayList<Device> arrayStorage = new ArrayList<>(10);
                    ArrayList<Device> arrayExternal = new ArrayList<>(10);

                    for (int i = 0; i < len; i++) {
                        Device d = temp[i];
                        arrayDevices.add(d);
                        // Volumes that are not mounted go only into devices, not into storage or
                        // externalStorage.
                        if (d.isAvailable()) {
                            arrayExternal.add(d);
                            arrayStorage.add(d);
                        }
                    }

                    // storage always starts with the internal data directory.
                    Device storage = new Device(context);
                    arrayStorage.add(0, storage);

                    // An emulated primary already stands for internal storage, so the data
                    // directory is added to devices only when the primary is a real volume.
                    if (!primary.emulated) arrayDevices.add(0, storage);

                    Device[] arrayTypes = new Device[arrayDevices.size()];

                    EnvironmentSDCard.devices = arrayDevices.toArray(arrayTypes);
                    EnvironmentSDCard.storage = arrayStorage.toArray(new Device[arrayStorage.size()]);
                    EnvironmentSDCard.externalStorage = arrayExternal.toArray(new Device[arrayExternal.size()]);
                }

            } catch (Exception e) {
                // Any reflection failure reaches the caller of a getter as a RuntimeException;
                // listStoragesForApi9To23 does not catch it.
                throw new RuntimeException(e);
            }
        }


        /**
         * Represents a storage device either external or internal.
         */
        public static class Device extends File {

            boolean emulated;
            String writeState;
            String state;
            String uuid;
            String type;
            String userLabel;
            boolean primary;
            boolean removable;

            /**
             * getPath must return a non-null string, or requireNonNull throws before the device
             * exists.
             */
            public Device(Object volume) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
                super((String) Objects.requireNonNull(volume.getClass().getMethod("getPath").invoke(volume)));
                try {
                    // Matches public methods by name, parameter count and return type. A method
                    // that is missing leaves its field at the default value, null or false.
                    for (Method method : volume.getClass().getMethods()) {
                        if (method.getName().equals("getUserLabel") && method.getParameterTypes().length == 0 && method.getReturnType() == String.class) {
                            userLabel = (String) method.invoke(volume);
                        }
                        if (method.getName().equals("getUuid") && method.getParameterTypes().length == 0 && method.getReturnType() == String.class) {
                            uuid = (String) method.invoke(volume);
                        }
                        if (method.getName().equals("getState") && method.getParameterTypes().length == 0 && method.getReturnType() == String.class) {
                            state = (String) method.invoke(volume);
                        }
                        if (method.getName().equals("isRemovable") && method.getParameterTypes().length == 0 && method.getReturnType() == boolean.class) {
                            removable = (boolean) Objects.requireNonNull(method.invoke(volume));
                        }
                        if (method.getName().equals("isPrimary") && method.getParameterTypes().length == 0 && method.getReturnType() == boolean.class) {
                            primary = (boolean) Objects.requireNonNull(method.invoke(volume));
                        }
                        if (method.getName().equals("isEmulated") && method.getParameterTypes().length == 0 && method.getReturnType() == boolean.class) {
                            emulated = (boolean) Objects.requireNonNull(method.invoke(volume));
                        }
                    }
                    // If the volume gave no state, it is read from Environment for this path.
                    if (state == null) {
                        state = getState();
                    }
                    if (primary) {
                        type = TYPE_PRIMARY;
                    } else {
                        String path = getAbsolutePath().toLowerCase();
                        int pos = path.indexOf("sd");
                        // Requires a match past index 0; absolute paths begin with "/", so a real
                        // match is never at 0. "sd" is checked before "usb". For example,
                        // "/storage/sdcard1" finds "sd" at index 9 and becomes TYPE_SD, and
                        // "/mnt/sdcard/usb" is also TYPE_SD.
                        if (pos > 0) {
                            type = TYPE_SD;
                        } else if (path.indexOf("usb") > 0) {
                            type = TYPE_USB;
                        } else {
                            type = TYPE_UNKNOWN + " " + getAbsolutePath();
                        }
                    }
                } catch (Throwable e) {
                    // A failure here keeps any fields already read and leaves the rest at their
                    // defaults; the Device is still built.
                    e.printStackTrace();
                }
            }

            /**
             * The internal data directory entry is not primary, removable or emulated and has no
             * uuid; its state is fixed at mounted.
             */
            public Device(Context context) {
                super(Environment.getDataDirectory().getAbsolutePath());
                state = "mounted";
                this.type = TYPE_INTERNAL;
                writeState = WRITE_APPONLY;
            }

            public boolean isEmulated() {
                return emulated;
            }

            public String getType() {
                return type;
            }

            public String getUserLabel() {
                return userLabel;
            }

            public boolean isRemovable() {
                return removable;
            }

            public boolean isPrimary() {
                return primary;
            }

            @SuppressLint("ObsoleteSdkInt")
            public String getState() {
                // Removable devices, and any device without a state, are queried again on every
                // call; other devices keep the state they already have.
                if (removable || state == null) {
                    state = Environment.getExternalStorageState(this);
                }
                return state;
            }

            public boolean isAvailable() {
                String state = getState();
                return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            }

            public String getUuid() {
                return uuid;
            }

            /**
             * Returns a plain java.io.File built from this device's path, so Storage does not hold
             * the Device subclass.
             */
            public File getDir() {
                return new File(this, "");
            }
        }
    }
}
