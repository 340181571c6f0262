package git.dzc.downloadmanagerlib.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the downloadmanagerlib library (not served): downloads each added task with the
 * OkHttp client it is given, one at a time in the background, and reports the stages and the
 * progress to the task's listener on the main thread.
 */
public class DownloadManager {

    private static DownloadManager instance;

    private final OkHttpClient client;
    private final Map<String, DownloadTask> currentTaskList = new ConcurrentHashMap<String, DownloadTask>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DownloadManager(OkHttpClient client) {
        this.client = client;
    }

    public static synchronized DownloadManager getInstance(Context context, OkHttpClient client) {
        if (instance == null) {
            instance = new DownloadManager(client);
        }
        return instance;
    }

    public DownloadTask getTaskById(String id) {
        return currentTaskList.get(id);
    }

    public Map<String, DownloadTask> getCurrentTaskList() {
        return currentTaskList;
    }

    /** Starts the task, unless it is already waiting or running. */
    public void addDownloadTask(final DownloadTask task, final DownloadTaskListener listener) {
        int status = task.getDownloadStatus();
        if (status == DownloadTask.STATUS_PREPARE || status == DownloadTask.STATUS_DOWNLOADING) {
            return;
        }
        currentTaskList.put(task.getId(), task);
        task.setDownloadStatus(DownloadTask.STATUS_PREPARE);
        listener.onPrepare(task);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task, listener);
            }
        });
    }

    private void download(final DownloadTask task, final DownloadTaskListener listener) {
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(task.getUrl()).build()).execute();
            if (!response.isSuccessful()) {
                fail(task, listener, response.code());
                return;
            }
            ResponseBody body = response.body();
            task.setToolSize(body.contentLength());
            task.setCompletedSize(0);
            task.setDownloadStatus(DownloadTask.STATUS_DOWNLOADING);
            report(task, listener, Stage.START);
            File file = new File(task.getSaveDirPath() + task.getFileName());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.setCompletedSize(done);
                    int percent = (int) task.getPercent();
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        report(task, listener, Stage.DOWNLOADING);
                    }
                }
            } finally {
                out.close();
            }
            if (task.getToolSize() <= 0) {
                task.setToolSize(file.length());
            }
            task.setDownloadStatus(DownloadTask.STATUS_COMPLETED);
            report(task, listener, Stage.COMPLETED);
        } catch (IOException | RuntimeException e) {
            fail(task, listener, -1);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private enum Stage { START, DOWNLOADING, COMPLETED }

    private void report(final DownloadTask task, final DownloadTaskListener listener, final Stage stage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (stage) {
                    case START:
                        listener.onStart(task);
                        break;
                    case DOWNLOADING:
                        listener.onDownloading(task);
                        break;
                    default:
                        listener.onCompleted(task);
                        break;
                }
            }
        });
    }

    private void fail(final DownloadTask task, final DownloadTaskListener listener, final int errorType) {
        task.setDownloadStatus(DownloadTask.STATUS_ERROR);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(task, errorType);
            }
        });
    }
}
