/*
 * Stores requests as JSON files in a cache directory and sends them one at a time, oldest first,
 * on a background thread while the network is connected. execute writes the request file,
 * registers callbacks under the file name, then starts EventuallyThread unless one is already
 * running. A connectivity listener calls execute again when the network returns. The thread trims
 * the cache, reads the oldest file, replaces stored localIds with server objectIds, and sends the
 * request through CommonConnection. endSave then fires the callbacks, records new objectIds and
 * deletes the file. File modification times set the queue order.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventuallyManager {

    private static final String FILE_KEY_URL = "URL";
    private static final String FILE_KEY_TYPE = "TYPE";
    /**
     * This key string is written by saveFile and read back by run, so changing it leaves files
     * already cached unreadable.
     */
    private static final String FILE_KEY_SESSION_TOKEN = "SEEISON_TOKEN";
    private static final String FILE_KEY_CONTENT = "CONTENT";

    /**
     * 10 MiB, which is 10,485,760 bytes; checkedFileDirectory deletes the oldest files until the
     * total is at or below this.
     */
    private int maxCacheSizeBytes = 10 * 1024 * 1024;
    private Thread thread;
    /**
     * Receives the raw response text from endSave, which the NCMBCallback entries in callbacks do
     * not get.
     */
    abstract static class ConnectEndCallback extends NCMBCallback<String> {
        abstract void done(String string, NCMBException e);

        @Override
        void internalDone(String string, NCMBException e) {
            done(string, e);
        }
    }

    /**
     * Keyed by request file name, which is the filePrefix given to execute; endSave removes each
     * entry after its single call.
     */
    Map<String, NCMBCallback<?>> callbacks = null;
    Map<String, ConnectEndCallback> endCallbacks = null;

    /**
     * A broadcast flagged noConnectivity forces the disconnected state; any other change
     * re-queries the notifier, and setConnected starts sending only on a false-to-true change.
     */
    private ConnectivityNotifier.ConnectivityListener connectivityListener = new ConnectivityNotifier.ConnectivityListener() {
        @Override
        public void networkConnectivityStatusChanged(Intent intent) {
            if (intent.getBooleanExtra("noConnectivity", false)) {
                setConnected(false);
            } else {
                setConnected(ConnectivityNotifier.getNotifier().isConnected());
            }
        }
    };
    private boolean connected = false;

    /**
     * Set by execute before starting the thread and cleared by the thread under the manager's
     * monitor, so at most one sender runs.
     */
    private boolean running = false;
    private File cachePath;
    /**
     * Held across the write and the timestamp adjustment in saveFile, so concurrent saves cannot
     * interleave their ordering.
     */
    private Object lock;

    EventuallyManager(Context context) {
        // Synchronized: execute adds on the caller's thread while endSave removes on the sender's.
        callbacks = Collections.synchronizedMap(new HashMap<String, NCMBCallback<?>>());
        endCallbacks = Collections.synchronizedMap(new  HashMap<String, ConnectEndCallback>());

        lock = new Object();
        File appCacheDir = NCMB.getNCMBDir();
        cachePath = new File(appCacheDir, "EventuallyCache");
        // Files left here from earlier runs stay queued and are sent once a sender thread starts.
        cachePath.mkdirs();

        // If the network is already up, this flips connected from false and starts sending any
        // leftover files.
        setConnected(ConnectivityNotifier.getNotifier().isConnected());
        ConnectivityNotifier.getNotifier().addListener(connectivityListener, context);
    }

    synchronized void execute() {
        // Starts the sender without queuing anything; a null prefix saves no file and registers no
        // callback.
        execute(null, null, null, null, null, null, null);
    }

    synchronized void execute(String filePrefix,  String url, CommonConstant.ConnectType type ,String sessionToken,
            String content, ConnectEndCallback callback){
        execute(filePrefix, url, type, sessionToken, content, callback,null);
    }

    synchronized void execute(String filePrefix, String url, CommonConstant.ConnectType type, String sessionToken,
            String content, ConnectEndCallback callback, NCMBCallback<?> ncmbCallback) {
        if (filePrefix != null) {
            saveFile(filePrefix, url, type, sessionToken, content);
        }

        // Callbacks are stored under filePrefix because endSave looks them up by the request
        // file's name.
        if (ncmbCallback != null) {
            callbacks.put(filePrefix, ncmbCallback);
        }
        if (callback != null) {
            endCallbacks.put(filePrefix, callback);
        }
        // A running thread will reach the new file, since it keeps taking the oldest file until
        // the directory is empty.
        if ((thread != null && thread.isAlive() == true) || running == true) {
            return;
        }
        running = true;
        thread = new Thread(new EventuallyThread());
        thread.start();
    }

    void setConnected(boolean connected) {
        if (this.connected == connected) {
            return;
        }
        this.connected = connected;
        if (this.connected) {
            execute();
        }
    }

    /**
     * Writes the four fields as one JSON object in a file named filePrefix; any failure, including
     * a null type, is rethrown as IllegalArgumentException.
     */
    void saveFile(String filePrefix, String url, CommonConstant.ConnectType type, String sessionToken, String content) {
        synchronized (lock) {
            File file = new File(cachePath, filePrefix);
            JSONObject dic = new JSONObject();
            try {
                dic.put(FILE_KEY_URL, url);
                dic.put(FILE_KEY_TYPE, type.toString());
                dic.put(FILE_KEY_SESSION_TOKEN, sessionToken);
                dic.put(FILE_KEY_CONTENT, content);
                PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                writer.print(dic.toString());
                writer.close();
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            File latestFile = getNewestFile(cachePath);

            long time = latestFile.lastModified();
            // Setting the new file one second past the newest time, its own included, puts it
            // strictly last in oldest-first order even when writes share a timestamp: newest 5000
            // ms gives 6000 ms.
            time = time + (1 * 1000);
            file.setLastModified(time);
        }
    }

    /**
     * Deletes oldest files first until the total fits; for example, 10.5 MiB with a 1 MiB oldest
     * file ends at 9.5 MiB after one deletion.
     */
    void checkedFileDirectory() {
        while (true) {
            if (size(cachePath) > maxCacheSizeBytes) {
                File file = getOldestFile(cachePath);
                if (file != null) {
                    file.delete();
                }

            } else {
                break;
            }
        }
    }

    /**
     * Recursive byte total; a null file or an unreadable directory listing counts as zero.
     */
    private long size(File file){
        long size = 0;
        if(file == null){
            return 0;
        }
        if(file.isDirectory()){
            File[] list=file.listFiles();
            if (list != null) {
                for(File f:list){
                    size = size + size(f);
                }
            }
        }else{
            size=file.length();
        }
        return size;
    }

    /**
     * Sorts by lastModified ascending and returns the first file, or null for a null or empty
     * directory.
     */
    private File getOldestFile(File dir) {
        if (dir == null) {
            return null;
        } else if (dir.listFiles().length == 0) {
            return null;
        }
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return ((Long) f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        return files[0];
    }

    /**
     * Same ordering as getOldestFile, but returns the most recently modified file.
     */
    private File getNewestFile(File dir) {
        if (dir == null) {
            return null;
        } else if (dir.listFiles().length == 0) {
            return null;
        }
        File[] files = dir.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return ((Long) f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        return files[files.length - 1];
    }

    /**
     * Joins lines with no separator, which suits the single-line JSON that saveFile writes; read
     * errors are swallowed, and text that is not valid JSON is then rejected by run.
     */
    private String loadFile(File file) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            FileReader filereader = new FileReader(file);
            reader = new BufferedReader(filereader);
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return builder.toString();
    }




    /**
     * Rewrites each top-level object value that carries localId, so {"p":{"localId":"local_1"}}
     * becomes {"p":{"objectId":"abc"}} once local_1 maps to abc; deeper nesting is untouched.
     * Returns null when a localId has no mapping yet or when content is not a JSON object.
     */
    private String checkPointerContent(String content) {
        try {
            JSONObject object = new JSONObject(content);
            Iterator<String> iterator = object.keys();

            while(iterator.hasNext()) {
                String key = iterator.next();
                Object obj = object.get(key);
                if (obj instanceof JSONObject) {
                    JSONObject jsonObj = (JSONObject) obj;
                    if(jsonObj.has("localId")){
                        String localId = jsonObj.getString("localId");
                        String objectId = LocalIdManager.getDefaultInstance().getObjectId(localId);
                        if (objectId == null || objectId.equals("")) {
                            return null;
                        }
                        jsonObj.put("objectId", objectId);
                        jsonObj.remove("localId");
                    }
                    object.put(key, jsonObj);
                }
            }
            return object.toString();
        } catch (JSONException e) {
        }
        return null;
    }


    /**
     * Loops until the network drops or the cache directory is empty, handling exactly one file per
     * pass.
     */
    private class EventuallyThread implements Runnable {

        @Override
        public void run() {

            while (true) {
                boolean connect = ConnectivityNotifier.getNotifier().isConnected();
                if (!connect) {
                    break;
                } else if (cachePath.list().length == 0) {
                    break;
                }

                // Trimming first may delete the file that would otherwise have been sent next.
                checkedFileDirectory();
                File requestFile = getOldestFile(cachePath);
                JSONObject request;
                String url = null;
                CommonConstant.ConnectType type = null;
                String sessionToken = null;
                String content = null;

                try {
                    // A file that is not valid JSON or lacks URL or TYPE is ended with a content
                    // error and deleted.
                    request = new JSONObject(loadFile(requestFile));
                    url = request.getString(FILE_KEY_URL);
                    type = CommonConstant.ConnectType.valueOf(request.getString(FILE_KEY_TYPE));
                    // JSONObject.put drops null values, so a null session token or content saved
                    // by saveFile leaves these keys absent.
                    if(request.has(FILE_KEY_SESSION_TOKEN)){
                        sessionToken = request.getString(FILE_KEY_SESSION_TOKEN);
                    }
                    if(request.has(FILE_KEY_CONTENT)){
                        content = request.getString(FILE_KEY_CONTENT);
                    }

                    // DELETE requests and requests without content are sent as stored, without
                    // pointer rewriting.
                    if(type != CommonConstant.ConnectType.DELETE && content != null){
                        content = checkPointerContent(content);
                        if(content == null){
                            // An unresolved localId ends this request with an error instead of
                            // sending it without a server id.
                            endSave(requestFile, null, new NCMBException("", "pointer object error"));
                            continue;
                        }

                    }
                } catch (JSONException e) {
                    endSave(requestFile, null, new NCMBException("", "content error"));
                    continue;
                }

                CommonConnection connection = new  CommonConnection(url, type, sessionToken, content);
                connection.connect();
                String result = connection.getResult();
                NCMBException error = connection.getException();


                // Success, or an error with a non-empty code, ends the request; an error with a
                // null or empty code keeps the file, so the next pass retries it first.
                if(error == null){
                    endSave(requestFile, result, error);
                }else if(error.getCode() == null){
                    continue;
                }else if(error.getCode().equals("")){
                    continue;
                }else{
                    endSave(requestFile, result, error);
                }
            }
            // Clearing these lets the next execute start a new thread. A request queued after the
            // loop saw the queue empty, while running was still set, is sent by a new thread.
            synchronized (EventuallyManager.this) {
                running = false;
                thread = null;
                if (ConnectivityNotifier.getNotifier().isConnected() && cachePath.list().length > 0) {
                    execute();
                }
            }
        }
    }

    /**
     * Runs on the sender thread, so callbacks are invoked there. The NCMBCallback gets only the
     * error, while the ConnectEndCallback also gets the raw result.
     */
    private void endSave(File requestFile, String result, NCMBException error) {
        String fileName = requestFile.getName();
        if(callbacks != null){
            if(callbacks.containsKey(fileName)){
                NCMBCallback<?> c = callbacks.get(fileName);
                c.internalDone(null, error);
                callbacks.remove(fileName);
            }
        }

        if(endCallbacks != null){
            if(endCallbacks.containsKey(fileName)){
                ConnectEndCallback c = endCallbacks.get(fileName);
                c.internalDone(result, error);
                endCallbacks.remove(fileName);
            }
        }
        // The localId mapping is recorded whether or not an end callback was registered.
        if (result != null) {
            try {
                JSONObject resultJson = new JSONObject(result);
                // A successful request saved under a local_ prefix maps that name to the returned
                // objectId, so later queued requests using it as localId pass checkPointerContent;
                // oldest-first order sends the creating request before them.
                if (requestFile.getName().startsWith("local_")) {
                    LocalIdManager.getDefaultInstance().setObjectId(requestFile.getName(), resultJson.getString("objectId"));
                }
            } catch (JSONException e) {
            }
        }
        // Deleting the file is what advances the queue, since run always takes the oldest
        // remaining file.
        requestFile.delete();

        // The pause spaces out consecutive sends on the sender thread.
        try {
            // 3秒待つ
            Thread.sleep(3 * 1000);
        } catch (InterruptedException ie) {
        }
    }
}
