/*
 * Callbacks UploadTask fires on the upload thread: start, then success or failure, then config id
 * and remote tasks from successful replies.
 */
package com.tm.message;

import com.tm.v.remote.RemoteTaskId;

import java.util.List;

public interface UploadListener {
    void onConfigUpdated(long nConfigID);
    void onUploadStarted(UploadStatus uploadStatus);
    void onRemoteTasksReceived(List<RemoteTaskId> lstLocalTasks);
    void onUploadSucceeded(UploadStatus uploadStatus);
    void onUploadFailed(UploadStatus uploadStatus);
}
