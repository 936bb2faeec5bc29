/*
 * Holds one listing row as an immutable value: name, byte size, directory flag and modification
 * text. A null modification text is stored as an empty string, and toString returns the name so
 * the entry can be displayed directly.
 */
package ftp;

/** One file or directory returned by an FTP directory listing. */
public class FtpEntry {

    private final String name;
    private final long size;
    private final boolean directory;
    private final String modified;

    public FtpEntry(String name, long size, boolean directory, String modified) {
        this.name = name;
        this.size = size;
        this.directory = directory;
        this.modified = modified == null ? "" : modified;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getModified() {
        return modified;
    }

    @Override
    public String toString() {
        return name;
    }
}
