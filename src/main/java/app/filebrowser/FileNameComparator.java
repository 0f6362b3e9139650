/*
 * Orders files (type 0) before folders (type 1) by subtracting their types, then orders names
 * case-insensitively.
 */
package app.filebrowser;

import common.files.FileEntry;

import java.util.Comparator;

public class FileNameComparator implements Comparator<FileEntry> {
    @Override
    public int compare(FileEntry fileEntry, FileEntry other) {
        final int diff = fileEntry.type - other.type;
        return (0 == diff) ?
                fileEntry.name.compareToIgnoreCase(other.name) : diff;
    }
}
