/*
 * A snapshot of one file or folder, taken once at construction, for a resource listing.
 */
package com.zentera.webload.dashboard.model;

import java.io.File;

/**
 * A file or folder of an organization's resources, as listed by GET /resource.
 */
public class Resource {
    private final String name;
    private final boolean directory;
    private final long size;
    private final long modified;

    public Resource(File file) {
        this.name = file.getName();
        this.directory = file.isDirectory();
        // Folders always report size 0.
        this.size = file.isDirectory() ? 0 : file.length();
        // Milliseconds since the epoch, or 0 when the file is missing or unreadable.
        this.modified = file.lastModified();
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }
}
