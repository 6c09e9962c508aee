// Stand-in for Firebase Storage: a download of a file of standin.Store into a local file (written after the last step).
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    private final String path;
    private final File destination;

    FileDownloadTask(String path, File destination) {
        this.path = path;
        this.destination = destination;
    }

    @Override
    byte[] begin() throws Exception { return StorageReference.stored(path); }

    @Override
    void end(byte[] bytes) throws Exception { StorageReference.write(destination, bytes); }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) { return new TaskSnapshot(bytesTransferred, totalByteCount); }

    public static class TaskSnapshot extends ProgressSnapshot {
        TaskSnapshot(long bytesTransferred, long totalByteCount) { super(bytesTransferred, totalByteCount); }
    }
}
