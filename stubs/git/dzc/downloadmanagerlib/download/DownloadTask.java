package git.dzc.downloadmanagerlib.download;

/**
 * Stand-in for the downloadmanagerlib library (not served): one download of url into the file
 * saveDirPath + fileName (joined as they are), with its progress.
 */
public class DownloadTask {

    public static final int STATUS_INIT = 0;
    public static final int STATUS_PREPARE = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_ERROR = 4;

    private String id;
    private String saveDirPath;
    private String fileName;
    private String url;
    private volatile long toolSize;
    private volatile long completedSize;
    private volatile int downloadStatus = STATUS_INIT;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSaveDirPath() {
        return saveDirPath;
    }

    public void setSaveDirPath(String saveDirPath) {
        this.saveDirPath = saveDirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Total size in bytes; 0 until the server has told it. */
    public long getToolSize() {
        return toolSize;
    }

    /** Percent done, 0 to 100. */
    public float getPercent() {
        return toolSize > 0 ? completedSize * 100f / toolSize : 0f;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    void setToolSize(long toolSize) {
        this.toolSize = toolSize;
    }

    void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
