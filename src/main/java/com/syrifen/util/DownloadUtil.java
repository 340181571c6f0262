/*
 * Wraps a download manager library as a lazily created singleton that starts or resumes file
 * downloads and reports them through the EventBus default bus. download derives a stable task id
 * from the URL, reuses a task the manager already holds under that id, and returns the file path
 * the task will write. One listener instance is shared by every task; it posts progress and
 * completion events and drops finished or failed tasks from the manager's current list.
 */
package com.syrifen.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.application.AppLog;
import com.application.client.ApiClient;
import git.dzc.downloadmanagerlib.download.DownloadManager;
import git.dzc.downloadmanagerlib.download.DownloadTask;
import git.dzc.downloadmanagerlib.download.DownloadTaskListener;

/**
 * download utility
 */
public class DownloadUtil {
    private static DownloadUtil instance = null;

    private String currentUrl;

    private final DownloadManager downloadManager;

    private final DownloadTaskListener taskListener;

    /**
     * get static instance
     */
    public static DownloadUtil getInstance() {
        // Returns null until getInstance(Context) has created the singleton.
        return instance;
    }

    /**
     * get static instance
     *
     * @param context Context
     */
    public static DownloadUtil getInstance(Context context) {
        if (instance == null) {
            // The context is used only on the first call; later calls return the existing instance
            // whatever context they pass.
            instance = new DownloadUtil(context);
        }
        return instance;
    }

    private DownloadUtil(Context context) {
        downloadManager = DownloadManager.getInstance(context, ApiClient.getInstance().getHttpClient());

        taskListener = new DownloadTaskListener() {
            @Override
            public void onPrepare(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onPrepare");
            }

            @Override
            public void onStart(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onStart");
            }

            @Override
            public void onDownloading(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onDownloading " + (int) downloadTask.getPercent() + "% of " + downloadTask.getToolSize());
                // The library reports percent as 0 to 100; the event carries a fraction, so 45
                // becomes 0.45.
                org.greenrobot.eventbus.EventBus.getDefault().post(new
                        DownloadProgressEvent(downloadTask.getId(), downloadTask.getUrl(), downloadTask.getPercent() / 100.0f, downloadTask.getToolSize()));
            }

            @Override
            public void onPause(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onPause");
            }

            @Override
            public void onCancel(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onCancel");
            }

            @Override
            public void onCompleted(DownloadTask downloadTask) {
                AppLog.info("DownloadUtil", "onCompleted");
                downloadManager.getCurrentTaskList().remove(downloadTask.getId());
                // The path is a plain concatenation, so the directory given to download needs a
                // trailing separator to form a proper path.
                org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadCompletedEvent(downloadTask.getId(), downloadTask.getSaveDirPath() + downloadTask.getFileName()));
            }

            @Override
            public void onError(DownloadTask downloadTask, int error_type) {
                AppLog.error("DownloadUtil", "onError " + downloadTask.getId() + " " + downloadTask.getDownloadStatus());
                downloadManager.getCurrentTaskList().remove(downloadTask.getId());
            }
        };
    }

    /**
     * 下载（如果初始化TaskId一样，就会复用，否则不会复用）
     *
     * @param url   链接
     * @param path  保存路径
     * @param start 是否立即开始，传为true的时候，立即开始；传为false的时候，不开始。
     * @return null 如果参数为空
     * 不为空，返回文件保存的路径（包括文件名）
     */
    public String download(final String url, final String path, final boolean start) {
        String result = null;

        AppLog.info("DownloadUtil", "download " + url + " to " + path);

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
            // The same URL gives the same id and so the same task and file name; the fixed "0"
            // prefix makes the id depend on the URL alone.
            String taskId = buildTaskId("0", url);

            currentUrl = url;

            DownloadTask downloadTask = downloadManager.getTaskById(taskId);
            if (downloadTask == null) {
                downloadTask = new DownloadTask();
                downloadTask.setId(String.valueOf(taskId));
                downloadTask.setSaveDirPath(path);

                String segment = Uri.parse(url).getEncodedPath();
                // Only the last path segment's extension is kept: a path /media/clip.mp4 names the
                // file <taskId>.mp4, a segment without a dot gives the bare task id, and query
                // strings play no part since only the path is read.
                segment = segment == null ? "" : segment.substring(segment.lastIndexOf('/') + 1);
                int s = segment.lastIndexOf('.');

                downloadTask.setFileName(taskId + (s < 0 ? "" : segment.substring(s)));
                downloadTask.setUrl(url);

                // With start false a new task is built but not handed to the manager, yet its path
                // is still returned.
                if (start) {
                    AppLog.info("DownloadUtil", "addDownloadTask");
                    downloadManager.addDownloadTask(downloadTask, taskListener);
                }
            } else if (start) {
                // An existing task is handed to the manager again with the shared listener, which
                // the log reports as a resume.
                downloadManager.addDownloadTask(downloadTask, taskListener);
                AppLog.info("DownloadUtil", "resume " + downloadTask.getId() + " " + downloadTask.getDownloadStatus());
            }
            AppLog.info("DownloadUtil",
                    "taskId:" + downloadTask.getId() + "   savePath:" + downloadTask.getSaveDirPath() + "    name:" + downloadTask.getFileName());

            // Computed whether or not the download started; it equals the path later carried by
            // DownloadCompletedEvent.
            result = downloadTask.getSaveDirPath() + downloadTask
                    .getFileName();
        }

        return result;
    }

    public String buildTaskId(String id, String advertiseUrl) {
        // Hex of the URL's String.hashCode: a hash of 255 gives "0_ff"; distinct URLs with equal
        // hashes share an id.
        return String.format("%s_%s", id, Integer.toHexString(advertiseUrl.hashCode()));
    }

    /**
     * download progress event
     */
    public static class DownloadProgressEvent {
        String taskId;
        /**
         * Fraction from 0 to 1, not a percentage.
         */
        float percent;
        private String url;
        long toolSize;

        public DownloadProgressEvent(String taskId, String url, float percent, long toolSize) {
            this.taskId = taskId;
            this.percent = percent;
            this.url = url;
            this.toolSize = toolSize;
        }

        public float getPercent() {
            return percent;
        }
    }

    /**
     * download completed event
     */
    public static class DownloadCompletedEvent {
        String taskId;
        /**
         * Save directory and file name joined with no separator added.
         */
        String filePath;

        public DownloadCompletedEvent(String taskId, String filePath) {
            this.taskId = taskId;
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
