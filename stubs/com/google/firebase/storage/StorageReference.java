// Stand-in for Firebase Storage: a path in the files of standin.Store.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import standin.Store;
import standin.MainLooper;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** A segment or a relative path with '/'. */
    public StorageReference child(String pathString) {
        String p = pathString == null ? "" : pathString.replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (p.isEmpty()) throw new IllegalArgumentException("childName cannot be null or empty");
        return new StorageReference(path.isEmpty() ? p : path + "/" + p);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(path, () -> read(uri));
    }

    public UploadTask putBytes(byte[] bytes) {
        byte[] copy = bytes.clone();
        return new UploadTask(path, () -> copy);
    }

    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(path, destination);
    }

    /**
     * A file: Uri of a copy of the stored bytes under the app's cache dir. The copy's directory is named after
     * the content, so a replaced file gets a new Uri (Glide caches by Uri).
     */
    public Task<Uri> getDownloadUrl() {
        // Unlike Firebase Storage, which resolves an https download URL, this gives a file: Uri of
        // a local copy under the cache dir, made on the main looper.
        return MainLooper.later(() -> {
            byte[] bytes = stored(path);
            Context app = FirebaseStorage.application();
            File root = app != null ? app.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
            String version = Integer.toHexString(java.util.Arrays.hashCode(bytes)) + "-" + bytes.length;
            File file = new File(new File(new File(root, "storage-standin"), version), path);
            if (!file.exists()) write(file, bytes);
            return Uri.fromFile(file);
        });
    }

    /** The stored bytes, or the "not found" failure of Firebase. */
    static byte[] stored(String path) throws IOException {
        byte[] bytes = Store.file(path);
        // Firebase fails a missing object with a StorageException (object not found); this throws
        // a plain FileNotFoundException instead.
        if (bytes == null) throw new FileNotFoundException("Object does not exist at location: " + path);
        return bytes;
    }

    static void write(File file, byte[] bytes) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static byte[] read(Uri uri) throws IOException {
        InputStream in;
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            in = new FileInputStream(uri.getPath());
        } else {
            Context app = FirebaseStorage.application();
            if (app == null) throw new IOException("No application to open " + uri);
            in = app.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
        }
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = s.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
