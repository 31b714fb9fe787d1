/*
 * Turns an uploaded form file into an Elasticsearch document with its name, MIME type, size, raw
 * bytes, submission id and field id, in the index that ESIndex names for the form. It also returns
 * metadata with a download URL built from the form, submission, field and file name.
 * handleUploadMigration reads a file already stored in JCR and only prepares the index request.
 * handleUpload reads a temporary file from disk and sends the request at once.
 */
package org.selveno.modules.forms.elasticsearch.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRFileNode;

public class UploadsHandler {

    /**
     * Positions in the three-element upload data list; a four-element list is first cut down to
     * its last three entries.
     */
    private static final int TEMP_PATH_INDEX = 0;
    private static final int ORIGINAL_NAME_INDEX = 1;
    private static final int TYPE_INDEX = 2;

    /**
     * A list of this length carries one extra leading entry, which handleUpload drops.
     */
    private static final int NUMBER_OF_PARAMETERS_AFTER_SAVE_TO_JCR_ACTION = 4;

    /**
     * Takes the URL, name, MIME type, length and image flag from the JCR file content, then builds
     * the document. The IndexRequest is put in the returned UploadField unsent; this method makes
     * no call to Elasticsearch.
     */
    public static UploadField handleUploadMigration(RestHighLevelClient esConnection, ESIndex index, String formUUID, String submissionId, JCRNodeWrapper field, JCRFileNode fileNode) throws IOException, RepositoryException {
        UploadFieldInfo info = new UploadFieldInfo();

        String fieldId = field.getIdentifier();

        String fileName = fileNode.getName();
        JCRFileContent fileContent = fileNode.getFileContent();

        String uploadUrl = String.format("/modules/esfile/%s/%s/%s/%s", formUUID, submissionId, fieldId, fileName);

        info.setUrl(uploadUrl);
        info.setName(fileName);
        info.setType(fileContent.getContentType());
        info.setSize(fileContent.getContentLength());
        info.setImage(fileContent.isImage());

        byte[] blob;
        // The whole file is held in memory as one array, and try-with-resources closes the stream
        // even if reading fails.
        try (InputStream fileStream = fileContent.downloadFile()) {
            blob = IOUtils.toByteArray(fileStream);
        }

        XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject()
                .field("name", fileName)
                .field("mimetype", fileContent.getContentType())
                .field("size", fileContent.getContentLength())
                .field("blob", blob)
                .field("submissionId", submissionId)
                .field("fieldId", fieldId)
                .endObject();


        UploadField uploadField = new UploadField();
        uploadField.setUploadFieldInfo(info);
        uploadField.setPreparedIndex(new IndexRequest(index.getName(formUUID)).source(contentBuilder));

        return uploadField;
    }

    public static UploadFieldInfo handleUpload(RestHighLevelClient esConnection, ESIndex index, String formUUID, String submissionId, JCRNodeWrapper field, List<String> fileInfo) throws IOException, RepositoryException {

        // Any other length, including an empty list, is rejected before anything is read.
        if (fileInfo.size() != 3 && fileInfo.size() != 4) {
            throw new IllegalArgumentException("fileInfo has to ba list of 3 or 4 elements");
        }

        // For example, [x, /tmp/up1, a.pdf, application/pdf] becomes the view [/tmp/up1, a.pdf,
        // application/pdf], so indices 0 to 2 hold path, original name and type.
        List<String> fileData = fileInfo.size() == NUMBER_OF_PARAMETERS_AFTER_SAVE_TO_JCR_ACTION ? fileInfo.subList(1, 4) : fileInfo; //with 4 elements the first one is skipped

        String fileTempPath = fileData.get(TEMP_PATH_INDEX);
        String fileOrigName = fileData.get(ORIGINAL_NAME_INDEX);
        String fileType = fileData.get(TYPE_INDEX);
        // The MIME type comes from the original name and the supplied type, and both the metadata
        // and the indexed document record it.
        String mimeType = JCRContentUtils.getMimeType(fileOrigName, fileType);

        UploadFieldInfo info = new UploadFieldInfo();

        // File.length returns 0 for a missing file, but readFileToByteArray then throws
        // IOException, so no document is sent.
        File file = new File(fileTempPath);

        String uploadUrl = String.format("/modules/esfile/%s/%s/%s/%s", formUUID, submissionId, field.getIdentifier(), fileOrigName);

        info.setUrl(uploadUrl);
        info.setName(fileOrigName);
        info.setType(mimeType);
        info.setSize(file.length());
        // A type such as image/png marks the upload as an image; if getMimeType returns null, this
        // line throws NullPointerException.
        info.setImage(mimeType.startsWith("image"));

        XContentBuilder contentBuilder = XContentFactory.jsonBuilder().startObject()
                .field("name", fileOrigName)
                .field("mimetype", mimeType)
                .field("size", file.length())
                .field("blob", FileUtils.readFileToByteArray(file))

                .field("submissionId", submissionId)
                .field("fieldId", field.getIdentifier())
                .endObject();


        IndexRequest indexRequest = new org.elasticsearch.action.index.IndexRequest(index.getName(formUUID));
        indexRequest.source(contentBuilder);

        // Sends the document synchronously; an IOException from the client propagates, and no
        // metadata is returned.
        esConnection.index(indexRequest, RequestOptions.DEFAULT);
        return info;
    }

    /**
     * Metadata for one stored upload, filled in by both handler methods.
     */
    public static class UploadFieldInfo {
        private String url;
        private String name;
        private String type;
        private long size;
        private boolean image;

        public UploadFieldInfo() {
        }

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
     * Pairs the metadata with an index request that is built but not yet sent, as returned by
     * handleUploadMigration.
     */
    public static class UploadField {

        private UploadFieldInfo uploadFieldInfo;
        private IndexRequest preparedIndex;

        public UploadFieldInfo getUploadFieldInfo() {
            return uploadFieldInfo;
        }

        public void setUploadFieldInfo(UploadFieldInfo uploadFieldInfo) {
            this.uploadFieldInfo = uploadFieldInfo;
        }

        public IndexRequest getPreparedIndex() {
            return preparedIndex;
        }

        public void setPreparedIndex(IndexRequest preparedIndex) {
            this.preparedIndex = preparedIndex;
        }
    }


}
