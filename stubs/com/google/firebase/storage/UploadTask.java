// Stand-in for Firebase Storage: an upload into standin.Store (the file is stored when the last step is done).
package com.google.firebase.storage;

import java.util.concurrent.Callable;

import standin.Store;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private final String path;
    private final Callable<byte[]> content;

    UploadTask(String path, Callable<byte[]> content) {
        this.path = path;
        this.content = content;
    }

    @Override
    byte[] begin() throws Exception { return content.call(); }

    @Override
    void end(byte[] bytes) { Store.putFile(path, bytes); }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) { return new TaskSnapshot(bytesTransferred, totalByteCount); }

    public static class TaskSnapshot extends ProgressSnapshot {
        TaskSnapshot(long bytesTransferred, long totalByteCount) { super(bytesTransferred, totalByteCount); }
    }
}
