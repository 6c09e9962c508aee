// Stand-in for Firebase Firestore: path checks shared by the references (internal).
package com.google.firebase.firestore;

final class Paths {
    private Paths() {}

    /** The path without outer slashes; its segment count must be odd (collection, parity 1) or even (document, 0). */
    static String check(String path, int parity) {
        if (path == null) throw new NullPointerException("Provided path must not be null.");
        String p = path.replaceAll("^/+|/+$", "");
        if (p.isEmpty() || p.contains("//"))
            throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not be empty or contain //.");
        if (p.split("/").length % 2 != parity)
            throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document") + " reference: " + path);
        return p;
    }
}
