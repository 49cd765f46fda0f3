package com.iapp.interfaces;

// Callbacks of app.util.DownloadManager: one result a task, then one when all are done.
public interface OnFileDownStatusListener {
    void resultStatus(int taskId, int state, Object tag);

    void complete(int count, Object tag);
}
