/*
 * Describes one storage location, given either as a path string or as a File directory.
 * getDisplayPath prefers the directory, then customPath, then path, and finally "internal", while
 * getRootPath looks only at path. For example, an entry built from a File shows its absolute path,
 * but its root is "internal". Both constructors leave customPath null, so it takes effect only
 * when set directly.
 */
package app.player.ui;

import java.io.File;

    public class StorageEntry {
        public String label;
        public String path;
        public String customPath;
        public File directory;

        public StorageEntry(String path, String label) {
            this.directory = null;
            this.label = label;
            this.customPath = null;
            this.path = path;
        }

        public StorageEntry(File directory, String label) {
            this.directory = directory;
            this.label = label;
            this.customPath = null;
            this.path = null;
        }

        public String getDisplayPath() {
            if (directory != null) {
                return directory.getAbsolutePath();
            }
            if (customPath != null) {
                return customPath;
            }
            if (path != null) {
                return path;
            }
            return "internal";
        }

        public String getRootPath() {
            if (path != null) {
                return path;
            }
            return "internal";
        }
}
