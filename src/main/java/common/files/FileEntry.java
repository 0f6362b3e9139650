package common.files;

/**
 * One row of the file browser: type 0 is a file, 1 a folder.
 */
public class FileEntry {
    /**
     * A new entry counts as a file until type is set.
     */
    public int type = 0;
    public String name = null;
    public boolean selected = false;
}
