/*
 * Turns an uploaded form file into an Elasticsearch document, encoded as CBOR, that holds the file
 * bytes, name, mime type, size, submission id and field id. It also builds the metadata the form
 * keeps: a download URL, name, type, size and image flag. handleUploadMigration reads from a
 * repository file node and returns the metadata together with an index request that has not been
 * run, so the caller must execute it. handleUpload reads a temporary file from disk and runs the
 * index request at once. Both write into the index named for the form UUID.
 */
package org.selveno.modules.formfactory.elasticsearch.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRFileNode;

public class UploadsHandler {

    /**
     * Positions in the three-element list that handleUpload reads after it drops the optional
     * leading element.
     */
    private static final int TEMP_PATH_INDEX = 0;

    private static final int ORIGINAL_NAME_INDEX = 1;

    private static final int TYPE_INDEX = 2;

    private static final int NUMBER_OF_PARAMETERS_AFTER_SAVE_TO_JCR_ACTION = 4;

    /**
     * Helper method which retrieves uploaded field's binaries from repository and prepares an ES index request
     * storing them as blob. The request is not executed here.
     *
     * @param fileNode {JCRFileNode} node containing uploaded field
     *
     * @return {@link UploadField UploadField}
     */
    public static UploadField handleUploadMigration(TransportClient esConnection, ESIndex index, String formUUID,
            String submissionId, JCRNodeWrapper field, JCRFileNode fileNode)
            throws IOException, RepositoryException {

        UploadFieldInfo info = new UploadFieldInfo();

        String fieldId = field.getIdentifier();
        String fileName = fileNode.getName();
        JCRFileContent fileContent = fileNode.getFileContent();
        // The file name is inserted as it stands, so form "f1", submission "s1", field "x" and
        // file "a.pdf" give "/modules/esfile/f1/s1/x/a.pdf"; handleUpload builds the same shape.
        String uploadUrl = String.format("/modules/esfile/%s/%s/%s/%s", formUUID, submissionId, fieldId, fileName);
        info.setUrl(uploadUrl);
        info.setName(fileName);
        info.setType(fileContent.getContentType());
        info.setSize(fileContent.getContentLength());
        info.setImage(fileContent.isImage());

        byte[] blob;
        // The stream is closed by try-with-resources even if reading fails, and the whole file is
        // held in memory as one byte array.
        try (InputStream in = fileContent.downloadFile()) {
            blob = IOUtils.toByteArray(in);
        }
        // The document stores the bytes in the "blob" field with metadata beside them, so one
        // index entry per uploaded file carries everything needed to serve it.
        XContentBuilder contentBuilder = XContentFactory.cborBuilder().startObject().field("name", fileName)
                .field("mimetype", fileContent.getContentType()).field("size", fileContent.getContentLength())
                .field("blob", blob).field("submissionId", submissionId)
                .field("fieldId", fieldId).endObject();

        UploadField uploadField = new UploadField();
        uploadField.setUploadFieldInfo(info);
        // The request is only prepared; nothing reaches Elasticsearch until the caller executes
        // the builder returned in UploadField.
        uploadField.setPreparedIndex(
                esConnection.prepareIndex(index.getName(formUUID), index.getTypeName()).setSource(contentBuilder));
        return uploadField;
    }
    /**
     * Helper method which reads an uploaded temporary file and saves it as blob into ES.
     *
     * @param fileInfo list of 3 elements (temporary path, original name, type), or 4 elements whose first one is skipped
     * @return a {@link UploadFieldInfo UploadFieldInfo}
     */
    public static UploadFieldInfo handleUpload(TransportClient esConnection, ESIndex index, String formUUID,
            String submissionId, JCRNodeWrapper field, List<String> fileInfo) throws IOException, RepositoryException {
        // Any other size is rejected before the file is touched or a request is built.
        if (fileInfo.size() != 3 && fileInfo.size() != 4) {
            throw new IllegalArgumentException("fileInfo has to ba list of 3 or 4 elements");
        }
        // With four elements the first is dropped through a subList view, so [x, /tmp/a, a.png,
        // image/png] becomes [/tmp/a, a.png, image/png].
        List<String> fileData = fileInfo.size() == 4 ? fileInfo.subList(1, 4) : fileInfo;
        String fileTempPath = fileData.get(TEMP_PATH_INDEX);
        String fileOrigName = fileData.get(ORIGINAL_NAME_INDEX);
        String fileType = fileData.get(TYPE_INDEX);
        String mimeType = JCRContentUtils.getMimeType(fileOrigName, fileType);

        UploadFieldInfo info = new UploadFieldInfo();
        File file = new File(fileTempPath);
        String uploadUrl = String.format("/modules/esfile/%s/%s/%s/%s", formUUID, submissionId, field.getIdentifier(),
                fileOrigName);
        info.setUrl(uploadUrl);
        info.setName(fileOrigName);
        info.setType(mimeType);
        // File.length returns 0 for a missing path, so a vanished temp file gives size 0 here,
        // while readFileToByteArray below throws an IOException.
        info.setSize(file.length());
        // The image flag comes from the mime prefix, so "image/png" gives true; the migration path
        // uses the repository's isImage instead.
        info.setImage(mimeType.startsWith("image"));

        XContentBuilder contentBuilder = XContentFactory.cborBuilder().startObject().field("name", fileOrigName)
                .field("mimetype", mimeType).field("size", file.length())
                .field("blob", FileUtils.readFileToByteArray(file)).field("submissionId", submissionId)
                .field("fieldId", field.getIdentifier()).endObject();
        // get() blocks until the index call completes, and a failed call surfaces as an exception
        // from the client, not as a returned value.
        esConnection.prepareIndex(index.getName(formUUID), index.getTypeName()).setSource(contentBuilder).get();
        return info;
    }

    /**
     * Mutable metadata holder; both upload methods fill every field before returning it.
     */
    public static class UploadFieldInfo {

        private String url;

        private String name;

        private String type;

        private long size;

        private boolean image;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public boolean isImage() {
            return image;
        }

        public void setImage(boolean image) {
            this.image = image;
        }
    }

    /**
     * Pairs the metadata with the pending index request, so a migration can collect requests and
     * run them later.
     */
    public static class UploadField {

        private UploadFieldInfo uploadFieldInfo;

        /**
         * Null until setPreparedIndex is called; handleUploadMigration always sets it.
         */
        private IndexRequestBuilder preparedIndex;

        public UploadFieldInfo getUploadFieldInfo() {
            return uploadFieldInfo;
        }

        public void setUploadFieldInfo(UploadFieldInfo uploadFieldInfo) {
            this.uploadFieldInfo = uploadFieldInfo;
        }

        public IndexRequestBuilder getPreparedIndex() {
            return preparedIndex;
        }

        public void setPreparedIndex(IndexRequestBuilder preparedIndex) {
            this.preparedIndex = preparedIndex;
        }
    }
}
