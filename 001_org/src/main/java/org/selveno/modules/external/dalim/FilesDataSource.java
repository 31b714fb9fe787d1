package org.selveno.modules.external.dalim;

/**
 * A source of files kept outside the content repository, such as the Dalim DAM: its folders and files are
 * {@link ExternalFile}s, known by the source's id and their path in it.
 */
public interface FilesDataSource {

    /**
     * A folder or file of the source. clone() gives an independent copy, as the cacher keeps of listed children.
     */
    class ExternalFile implements Cloneable {

        private final String id;
        private final String path;

        public ExternalFile(String id, String path) {
            this.id = id;
            this.path = path;
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        @Override
        public ExternalFile clone() {
            try {
                return (ExternalFile) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
