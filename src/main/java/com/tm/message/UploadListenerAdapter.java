/*
 * Implements every UploadListener callback as a no-op, so a subclass overrides only the events it
 * needs; callbacks arrive on the upload thread while UploadTask holds its listener lock.
 */
package com.tm.message;

import com.tm.v.remote.RemoteTaskId;

import java.util.List;

public class UploadListenerAdapter implements UploadListener {
    @Override
    public void onConfigUpdated(long nConfigID) {

    }

    @Override
    public void onUploadStarted(UploadStatus uploadStatus) {

    }

    @Override
    public void onRemoteTasksReceived(List<RemoteTaskId> lstRemoteTasks) {

    }

    @Override
    public void onUploadSucceeded(UploadStatus uploadStatus) {

    }

    @Override
    public void onUploadFailed(UploadStatus uploadStatus) {

    }
}
