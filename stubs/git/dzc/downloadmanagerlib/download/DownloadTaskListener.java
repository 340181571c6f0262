package git.dzc.downloadmanagerlib.download;

/**
 * Stand-in for the downloadmanagerlib library (not served): the stages of one download, called on
 * the main thread.
 */
public interface DownloadTaskListener {

    void onPrepare(DownloadTask downloadTask);

    void onStart(DownloadTask downloadTask);

    void onDownloading(DownloadTask downloadTask);

    void onPause(DownloadTask downloadTask);

    void onCancel(DownloadTask downloadTask);

    void onCompleted(DownloadTask downloadTask);

    /** error_type: the HTTP status the server answered, or -1 when the connection or file failed. */
    void onError(DownloadTask downloadTask, int error_type);
}
