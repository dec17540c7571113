/*
 * Runs a small HTTP server on a background thread, bound to the address WIFIManager reports. Each
 * accepted socket is recorded in sockets and handed to StartClientRunnable on a pool of ten
 * workers. A worker wraps the socket in an HTTPClient and either returns the fixed response from
 * setClientResponse or routes by method. GET answers cmd queries with JSON (storage volumes or a
 * directory listing), "/" with the index file, and other URIs with files recorded from the static
 * directory. Configuration fields are set through the public methods and read by the worker
 * threads. Every callback is posted to the main looper.
 */
package com.cyrimex.senestro.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cyrimex.senestro.core.callbacks.interfaces.HTTPCallback;
import com.cyrimex.senestro.core.callbacks.interfaces.HTTPClientCallback;
import com.cyrimex.senestro.core.library.classes.HTTPClient;
import com.cyrimex.senestro.core.library.classes.HTTPMime;
import com.cyrimex.senestro.core.library.classes.HTTPStatus;
import com.cyrimex.senestro.core.utils.FileInfoUtils;
import com.cyrimex.senestro.core.utils.StorageUtils;
import com.cyrimex.senestro.core.utils.statics.StaticFileUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class HTTPServer {

    private final Context context;
    private final Activity activity;
    private final WIFIManager wifiManager;
    private final StorageUtils storageUtils;
    private final StorageManager storageManager;
    /**
     * Receives lifecycle, message and error events; each call is posted to the main looper, so it
     * runs on the UI thread.
     */
    private HTTPCallback callback;
    /**
     * Created and bound by StartServerRunnable; closeConnections closes it, and that ends the
     * accept loop.
     */
    private ServerSocket serverSocket;
    private String userMimeType;
    private String userResponseContent;
    /**
     * Reassigned from WIFIManager on every openConnections call, before the server thread starts.
     */
    private String serverAddress;
    /**
     * -1 means no user response is stored, which is why setClientResponse ignores a status of -1.
     */
    private int userStatusCode = -1;
    /**
     * Only a default; openConnections always overwrites it with its port argument.
     */
    private int serverPort = 2222;
    private HTTPClientCallback clientCallback;
    /**
     * Copy-on-write so closeConnections can iterate on its own thread while the accept loop prunes
     * closed sockets and adds new ones.
     */
    private final CopyOnWriteArrayList<Socket> sockets = new CopyOnWriteArrayList<>();
    /**
     * Becomes true only after bind succeeds; a failure in the accept loop or a call to
     * closeConnections clears it.
     */
    private boolean isStarted = false;
    /**
     * While true, every request gets the stored status, mime and body, whatever its method or URI.
     */
    private boolean hasUserResponse;
    private String staticFilesPath = null;
    private String staticIndexBaseName = null;
    /**
     * Paths relative to staticFilesPath, such as "/css/a.css"; a request URI is served only when
     * it equals one of these exactly.
     */
    private final ArrayList<String> staticFilesUris = new ArrayList<>();
    /**
     * Owns the listening socket: binds it, reports onOpened, then loops on accept and hands each
     * client to a worker.
     */
    public static class StartServerRunnable implements Runnable {
        private final HTTPServer instance;

        public StartServerRunnable(HTTPServer instance) {
            this.instance = instance;
        }

        @Override
        public void run() {
            // At most ten requests are handled at once; further accepted sockets wait in the
            // pool's queue.
            ExecutorService pool = Executors.newFixedThreadPool(10);
            try {
                instance.serverSocket = new ServerSocket();
                // A null serverAddress makes the InetSocketAddress constructor throw
                // IllegalArgumentException, which the catch below reports through onError.
                instance.serverSocket.bind(new InetSocketAddress(instance.serverAddress, instance.serverPort));
                instance.isStarted = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.callback != null) {
                            instance.callback.onOpened(instance.serverAddress, instance.serverPort, "WebServer", "The CleanWeb server is successfully started and listening on: " + instance.serverAddress + ":" + instance.serverPort);
                        }
                    }
                });
                // Wait for clients connection
                do {
                    Socket client = instance.serverSocket.accept();
                    instance.sockets.removeIf(Socket::isClosed); // Forget clients already served
                    // The index is the socket's position right after pruning, e.g. with two open
                    // sockets the new one gets 2; later pruning shifts positions, so it does not
                    // keep matching the list slot.
                    int clientIndex = instance.sockets.size();
                    instance.sockets.add(clientIndex, client); // Add client socket to list
                    pool.submit(new StartClientRunnable(instance, client, clientIndex)); // Let's client handle itself
                } while (!instance.serverSocket.isClosed());
            } catch (Throwable e) {
                // Any failure, including the accept that closeConnections interrupts, leaves the
                // server marked as stopped.
                instance.isStarted = false;
                // closeConnections closing the bound socket ends accept this way: no error.
                if (instance.serverSocket != null && instance.serverSocket.isBound() && instance.serverSocket.isClosed()) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.callback != null) {
                            instance.callback.onError("WebServer", (e.getMessage() == null ? "Invalid exception message" : e.getMessage()));
                        }
                    }
                });
            } finally {
                // Lets queued and running client tasks finish but accepts no new ones.
                pool.shutdown();
            }
        }
    }

    /**
     * Serves exactly one connection: builds its HTTPClient, reports the visit and writes a single
     * reply.
     */
    public static class StartClientRunnable implements Runnable {
        private final HTTPServer instance;
        private final Socket socket;
        private final int socketIndex;
        private HTTPClient clientClass;

        public StartClientRunnable(HTTPServer instance, Socket socket, int socketIndex) {
            this.instance = instance;
            this.socket = socket;
            this.socketIndex = socketIndex;
        }

        /**
         * Returns the index path only when the directory and base name are both set and the result
         * is a regular file, e.g. "/sdcard/site" and "index.html" give "/sdcard/site/index.html".
         */
        private String getIndex() {
            if (instance.staticFilesPath != null && instance.staticIndexBaseName != null) {
                String uri = instance.staticFilesPath + File.separator + instance.staticIndexBaseName;
                if (StaticFileUtils.isFile(uri)) {
                    return uri;
                }
            }
            return null;
        }

        /**
         * The uri must appear in the list built by setStaticFilesPathAndIndexBaseName; a URI not
         * recorded then returns null even if the file exists now.
         */
        private String getUri(String uri) {
            if (instance.staticFilesUris.contains(uri)) {
                String filepath = instance.staticFilesPath + uri;
                if (StaticFileUtils.isFile(filepath)) {
                    return filepath;
                }
            }
            return null;
        }

        @Override
        public void run() {
            // onVisit gets this client through the main looper, so it can run after the response
            // below has already been written.
            this.clientClass = new HTTPClient(instance, socket, socketIndex);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance.clientCallback != null) {
                        instance.clientCallback.onVisit(clientClass);
                    }
                }
            });
            try {
                if (clientClass.validStreams()) {
                    // The stored user response takes priority over all routing, cmd queries
                    // included.
                    if (instance.hasUserResponse) {
                        sendContent(clientClass, instance.userStatusCode, instance.userMimeType, instance.userResponseContent);
                    } else {
                        String method = clientClass.getMethod();
                        if (method.equals("GET")) {
                            isGETMethod(clientClass);
                        } else if (method.equals("POST")) {
                            isPOSTMethod(clientClass);
                        } else if (method.equals("HEAD")) {
                            isHEADMethod(clientClass);
                        } else {
                            // Any method other than GET, POST or HEAD gets 403.
                            sendStatus(clientClass, HttpURLConnection.HTTP_FORBIDDEN);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Only failures escaping the handlers reach here; the client's error is reported
                // on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (instance.callback != null) {
                            instance.callback.onError("WebServer", (e.getMessage() == null ? "Invalid exception message" : e.getMessage()));
                        }
                    }
                });
            }
        }

        /**
         * Checks in this order: a cmd query parameter, then the root path, then the recorded
         * static files.
         */
        private void isGETMethod(@NonNull HTTPClient httpClient) {
            String uri = httpClient.getUri();
            HashMap<String, String> queryParams = httpClient.getRequestQueryParams();
            if (queryParams.containsKey("cmd")) {
                receivedCommand(httpClient, Objects.requireNonNull(queryParams.get("cmd")));
            } else if (uri.equalsIgnoreCase("/")) {
                sendIndex();
            } else {
                sendUri(uri);
            }
            // Reached after every branch; it supplies the 404 when sendIndex or sendUri found no
            // file, since neither sends anything then.
            sendStatus(httpClient, HttpURLConnection.HTTP_NOT_FOUND);
        }

        private void isPOSTMethod(HTTPClient httpClient) {
        }

        private void isHEADMethod(HTTPClient httpClient) {
        }

        /**
         * One JSON object per entry with path, name, readable size and whether it is a directory;
         * if a step throws, the entries built so far are still returned.
         */
        private JSONArray listPath(String absolutePath) {
            JSONArray jsonArray = new JSONArray();
            try {
                List<HashMap<String, Object>> list = StaticMiscUtils.listDir(new File(absolutePath), false);
                for (HashMap<String, Object> data : list) {
                    FileInfoUtils fileInfoUtils = new FileInfoUtils((String) data.get("absolutePath"));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("absolutePath", fileInfoUtils.getFilePath());
                    jsonObject.put("label", fileInfoUtils.getName());
                    jsonObject.put("size", StaticMiscUtils.readableSize(fileInfoUtils.getSize()));
                    jsonObject.put("isValidDir", fileInfoUtils.validDirectory());
                    jsonArray.put(jsonObject);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        /**
         * Canonical paths resolve ".." and symlinks before the prefix test, and the prefix ends
         * with a separator, so base "/storage/emulated/0" does not accept "/storage/emulated/01".
         */
        private boolean isInsideVolume(String absolutePath) {
            try {
                String target = new File(absolutePath).getCanonicalPath();
                for (StorageManager.Storage storage : instance.storageManager.listStorages()) {
                    String base = storage.getDirectory().getCanonicalPath();
                    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                    if (target.equals(base) || target.startsWith(prefix)) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        private JSONArray listVolumes() {
            JSONArray jsonArray = new JSONArray();
            try {
                for (StorageManager.Storage storage : instance.storageManager.listStorages()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("absolutePath", storage.getDirectory().getAbsolutePath());
                    // A volume with an empty description is labelled "...".
                    jsonObject.put("label", (storage.getDescription().isEmpty() ? "..." : storage.getDescription()));
                    jsonArray.put(jsonObject);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return jsonArray;
        }

        /**
         * Always answers 200; an unknown cmd or a refused path produces "{}" with no status key.
         */
        private void receivedCommand(HTTPClient client, String cmd) {
            if (client.validStreams()) {
                try {
                    HashMap<String, String> queryParams = client.getRequestQueryParams();
                    JSONObject replyObject = new JSONObject();
                    if (cmd.equals("listVolumes")) {
                        replyObject.put("status", true);
                        replyObject.put("data", listVolumes());
                    } else if (cmd.equals("listPath")) {
                        String path = null;
                        if (queryParams.containsKey("absolutePath")) {
                            path = queryParams.get("absolutePath");
                        }
                        // A missing absolutePath or one outside every volume leaves the reply
                        // empty.
                        if (path != null && isInsideVolume(path)) {
                            replyObject.put("status", true);
                            replyObject.put("data", listPath(path));
                        }
                    }
                    sendContent(client, HttpURLConnection.HTTP_OK, StaticMiscUtils.getMimeFromFileExtension("json"), replyObject.toString().trim());
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Failures still answer 200, with a plain HTML text body.
                    sendContent(client, HttpURLConnection.HTTP_OK, StaticMiscUtils.getMimeFromFileExtension("html"), "Error occurred");
                }
            }
        }

        private void sendFile(HTTPClient client, String pathFile) {
            if (client.validStreams()) {
                FileInfoUtils fileInfoUtils = new FileInfoUtils(pathFile);
                if (fileInfoUtils.validFile()) {
                    // The whole file is loaded as one String and sent in a single body.
                    sendContent(client, HttpURLConnection.HTTP_OK, fileInfoUtils.getMimeFromFileExtension(), fileInfoUtils.getContent());
                } else {
                    sendStatus(client, HttpURLConnection.HTTP_NOT_FOUND);
                }
            }
        }

        private void sendIndex() {
            if (clientClass.validStreams()) {
                String index = getIndex();
                if (index != null) {
                    sendFile(clientClass, index);
                }
            }
        }

        private void sendUri(String uri) {
            if (clientClass.validStreams()) {
                String filepath = getUri(uri);
                if (filepath != null) {
                    sendFile(clientClass, filepath);
                }
            }
        }

        /**
         * Builds standard headers, writes them with the status, then the body, and always closes
         * the client afterwards.
         */
        public void sendContent(HTTPClient httpClient, int statusCode, String mime, String content) {
            if (httpClient.validStreams()) {
                HTTPMime mimeClass = new HTTPMime(mime).tryUTF8();
                HashMap<String, String> replies = new HashMap<>();
                // Header keys include their trailing colon.
                replies.put("Content-Type:", mimeClass.getMime());
                // Counts UTF-8 bytes, not characters: "é" is one char but two bytes, so the header
                // reads 2.
                replies.put("Content-Length:", String.valueOf(content.getBytes(StandardCharsets.UTF_8).length));
                replies.put("Date:", httpClient.setDateFormat(new Date()));
                // Echoes keep-alive only when the request asked for it; any other value or a
                // missing header gives close.
                replies.put("Connection:", (httpClient.getHeader("Connection") != null && httpClient.getHeader("Connection").equalsIgnoreCase("keep-alive") ? "keep-alive" : "close"));
                replies.put("Server:", "WebServer");
                replies.put("Access-Control-Allow-Headers:", "*");
                replies.put("Access-Control-Allow-Methods:", "GET, POST, HEAD");
                replies.put("Access-Control-Allow-Origin:", "*");
                httpClient.writeHeaders(statusCode, replies);
                try {
                    httpClient.writeBody(content);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not writeBody throws.
                    httpClient.closeAll();
                }
            }
        }

        /**
         * The body is the HTTPStatus description, sent as UTF-8 text/html.
         */
        public void sendStatus(HTTPClient httpClient, int statusCode) {
            if (httpClient.validStreams()) {
                HTTPMime mimeClass = new HTTPMime("text/html").tryUTF8();
                HTTPStatus statusClass = new HTTPStatus(statusCode);
                sendContent(httpClient, statusCode, mimeClass.getMime(), statusClass.getDescription());
            }
        }
    }

    /**
     * Creates the helpers immediately; nothing listens until openConnections is called.
     */
    public HTTPServer(@NonNull Context context, @NonNull Activity activity) {
        this.context = context;
        this.activity = activity;
        this.wifiManager = new WIFIManager(context);
        this.storageUtils = new StorageUtils(context);
        this.storageManager = new StorageManager(context);
    }

    private boolean isValid() {
        return (context != null && activity != null);
    }

    /**
     * Does nothing unless the server is marked started and the socket exists. Clients are closed
     * first, then the server socket, which makes the pending accept throw; the server thread sees
     * a bound, closed socket and returns without reporting an error.
     */
    public void closeConnections() {
        if (!isValid()) {
            return;
        }
        if (!isStarted()) {
            return;
        }
        if (serverSocket == null) {
            return;
        }
        try {
            for (Socket client : sockets) { // Disconnect all clients
                if (!client.isClosed()) {
                    client.close();
                }
            }
            serverSocket.close(); // Close server socket connection
            isStarted = false;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onClosed("WebServer", "CleanWeb was closed successfully");
                    }
                }
            });
        } catch (Throwable e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError("WebServer", (e.getMessage() == null ? "closeConnections: Invalid exception message" : e.getMessage()));
                    }
                }
            });
        }
    }// END OF CLOSE CONNECTIONS FUNCTION

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Callback, port and address are stored even when the server is already running; in that case
     * no new thread starts and the bound socket stays unchanged.
     */
    public void openConnections(int port, HTTPCallback httpCallback) {
        this.callback = httpCallback;
        this.serverPort = port;
        this.serverAddress = wifiManager.getAvailableIPAddress();
        if (isValid()) {
            if (!(isStarted())) {
                new Thread(new StartServerRunnable(this)).start();
            }
        }
    }

    public void setClientCallback(HTTPClientCallback httpClientCallback) {
        this.clientCallback = httpClientCallback;
    }

    /**
     * A status of -1 or a null mime or content is ignored, keeping any response set before.
     */
    public void setClientResponse(int statusCode, String mime, String content) {
        if (statusCode != -1 && mime != null && content != null) {
            this.userStatusCode = statusCode;
            this.userMimeType = mime;
            this.userResponseContent = content;
            this.hasUserResponse = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onMessage("WebServer", "Client response are being pushed manually");
                    }
                }
            });
        }
    }

    /**
     * Both fields are stored even if the path is not a directory, but the URI list is rebuilt only
     * when it is, so older entries stay otherwise.
     */
    public void setStaticFilesPathAndIndexBaseName(String staticFilesPath, String indexBaseName) {
        this.staticFilesPath = staticFilesPath;
        this.staticIndexBaseName = indexBaseName;
        if (staticFilesPath != null && StaticFileUtils.isDirectory(staticFilesPath)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onMessage("WebServer", "The web server static page and index are being updated. Static page, \"" + HTTPServer.this.staticFilesPath + "\", and index: \"" + staticIndexBaseName + "\"");
                    }
                }
            });
            List<HashMap<String, Object>> list = StaticMiscUtils.listDir(new File(staticFilesPath), true);
            staticFilesUris.clear();
            for (HashMap<String, Object> data : list) {
                // Strips the directory prefix so entries look like request URIs, e.g.
                // "/sdcard/site/css/a.css" becomes "/css/a.css".
                String uri = Objects.requireNonNull(data.get("absolutePath")).toString().replace(staticFilesPath, "");
                staticFilesUris.add(uri);
            }
        }
    }

    /**
     * Restores the -1 sentinel and clears the flag, so routing by method applies again from the
     * next request.
     */
    public void unsetClientResponse() {
        this.userStatusCode = -1;
        this.userMimeType = null;
        this.userResponseContent = null;
        this.hasUserResponse = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMessage("WebServer", "Client response are being remove successfully");
                }
            }
        });
    }
}
