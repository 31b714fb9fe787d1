/*
 * Imports files into a JCR folder from either a ZIP stream or a mounted repository folder tree,
 * and applies comma-separated tags to nodes. Both import paths filter entries with isIgnored,
 * create missing folders with ensurePath and create or reuse file nodes with addFile according to
 * OverwriteMode, while saving the session in batches. On any exception, revertImport removes the
 * recorded file and folder identifiers in reverse order before the exception is rethrown. Only
 * after a successful import does addVersionLabel checkpoint every recorded file and label it.
 * afterPropertiesSet makes bean creation fail when the license check does not allow the feature.
 */
package org.selveno.services.docspace;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.security.license.LicenseCheckException;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRVersionService;
import org.selveno.services.content.decorator.JCRFileContent;
import org.selveno.services.content.decorator.JCRFileNode;
import org.selveno.services.content.nodetypes.ValueImpl;
import org.selveno.services.importexport.NoCloseZipInputStream;
import org.selveno.services.tags.TaggingService;
import org.selveno.utils.ArrayUtils;
import org.selveno.utils.Patterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Service class to perform files import operations like zip file.
 */
public class FilesImportService implements InitializingBean {

    /**
     * Possible overwrite mode for the files import operations
     */
    public static enum OverwriteMode {
        /**
         * Overwrite existing files.
         */
        OVERWRITE,

        /**
         * Import under an available new name next to the existing files.
         */
        RENAME,

        /**
         * Ignore existing files.
         */
        SKIP
    }

    private Logger logger = LoggerFactory.getLogger(FilesImportService.class);
    /**
     * Used only by tag; it is injected through the setter and must be set before tag runs,
     * otherwise the getTag call there throws NullPointerException.
     */
    private TaggingService taggingService;

    public void setTaggingService(TaggingService taggingService) {
        this.taggingService = taggingService;
    }

    /**
     * Import the files contained within a ZIP archive into the specified target folder.
     * 
     * @param session
     *            current JCR session to use
     * @param targetDirectory
     *            The importing node
     * @param inputStream
     *            the input stream of the ZIP file
     * @param versionLabel
     *            string for version labeling
     * @param filesToIgnore
     *            list of folder or files which will not be processed
     * @param overwriteMode
     *            possible values OVERWRITE, RENAME, SKIP
     * @return ImportedZipFileResults object containing the imported, skipped and ignored files.
     * @throws Exception
     *             in case of any unexpected error occur in the import operation
     * @deprecated use {@link #importZipFile(org.selveno.services.content.JCRSessionWrapper, org.selveno.services.content.JCRNodeWrapper,
     *   java.io.InputStream, java.nio.charset.Charset, java.lang.String, java.util.List, OverwriteMode)}
     *   method passing the ZIP arhive entry names exact Charset to deal with Zip file names encodings issues.
     */
    @Deprecated
    public ImportedZipFileResults importZipFile(JCRSessionWrapper session, JCRNodeWrapper targetDirectory,
            InputStream inputStream, String versionLabel, List<String> filesToIgnore, OverwriteMode overwriteMode)
            throws Exception {
        // A null charset makes the main overload build the ZIP reader without an explicit
        // entry-name encoding.
        return importZipFile(session, targetDirectory, inputStream, null, versionLabel, filesToIgnore, overwriteMode);
    }

    /**
     * Import the files contained within a ZIP archive into the specified target folder.
     * 
     * @param session
     *            current JCR session to use
     * @param targetDirectory
     *            The importing node
     * @param inputStream
     *            the input stream of the ZIP file
     * @param zipEntryNameCharset
     *            ZIP entry names and comment Charset encoding.
     *            If null, the default encoding of the ZIP input stream is used.
     * @param versionLabel
     *            string for version labeling
     * @param filesToIgnore
     *            list of folder or files which will not be processed
     * @param overwriteMode
     *            possible values OVERWRITE, RENAME, SKIP
     * @return ImportedZipFileResults object containing the imported, skipped and ignored files.
     * @throws Exception
     *             in case of any unexpected error occur in the import operation
     */
    public ImportedZipFileResults importZipFile(JCRSessionWrapper session, JCRNodeWrapper targetDirectory,
            InputStream inputStream, Charset zipEntryNameCharset, String versionLabel, List<String> filesToIgnore,
            OverwriteMode overwriteMode)
                    throws Exception {
        long timer = System.currentTimeMillis();
        
        // addedNodesList holds node identifiers and feeds both revertImport and addVersionLabel;
        // addedFilesList, skippedFilesList and ignoredFilesList hold archive entry paths for the
        // result only.
        List<String> addedNodesList = new LinkedList<String>();
        List<String> addedFilesList = new LinkedList<String>();
        List<String> addedFoldersList = new LinkedList<String>();
        List<String> skippedFilesList = new LinkedList<String>();
        List<String> ignoredFilesList = new LinkedList<String>();
        // New children are added under the target, so a checked-in target is checked out first
        // through the workspace version manager.
        if (!targetDirectory.isCheckedOut()) {
            session.getWorkspace().getVersionManager().checkout(targetDirectory.getPath());
        }

        // Counts file entries handled since the last save, whether they were imported or skipped,
        // and drives the batch save below.
        int i = 0;
        JCRNodeWrapper destFolder = targetDirectory;
        // All entries are read in sequence from this one stream, which is handed to addFile as the
        // content of the current entry and is released only by reallyClose in the finally block.
        NoCloseZipInputStream zis = zipEntryNameCharset != null ?
                new NoCloseZipInputStream(new BufferedInputStream(inputStream), zipEntryNameCharset) :
                    new NoCloseZipInputStream(new BufferedInputStream(inputStream));
        try {
            while (true) {
                ZipEntry zipentry = zis.getNextEntry();
                if (zipentry == null) {
                    break;
                }
                // Backslash separators become '/', so "docs\a.txt" gives path "docs" and name
                // "a.txt"; a top-level "a.txt" gives an empty path, and ensurePath then returns
                // the target itself.
                String fileName = Patterns.BACKSLASH.matcher(zipentry.getName()).replaceAll("/");
                String path = FilenameUtils.getPathNoEndSeparator(fileName);
                String name = FilenameUtils.getName(fileName);

                // Ignored entries are never created, and their data is not read before
                // getNextEntry moves on to the next entry.
                if (!isIgnored(name, path, filesToIgnore)) {
                    if (!zipentry.isDirectory()) {
                        // it's a file : let's import it
                        destFolder = ensurePath(targetDirectory, path, addedFoldersList);

                        // The stream is positioned on this entry, so the uploaded bytes are this
                        // entry's content; the MIME type is derived from the file name, and the
                        // entry time is used as the creation date.
                        JCRNodeWrapper node =
                                addFile(destFolder.getSession(), destFolder, name, path, zis,
                                        JCRContentUtils.getMimeType(name), zipentry.getTime(), overwriteMode);
                        // A null node means SKIP mode met an existing node with the same name.
                        if (node != null) {
                            addedNodesList.add(node.getIdentifier());
                            addedFilesList.add(fileName);
                        } else {
                            logger.info("File in zip archive import skipped: " + fileName);
                            skippedFilesList.add(fileName);
                        }

                        i++;
                    } else {
                        // it's a folder entry
                        // Only create folder if it's not ignored
                        ensurePath(targetDirectory, path, addedFoldersList);
                    }
                    // Closes the current entry for both file and folder entries so the next
                    // getNextEntry starts cleanly.
                    zis.closeEntry();

                    // With the check at i > 100, a save happens on the 101st handled file, and the
                    // counter then restarts from 0.
                    if (i > 100) {
                        session.save(13);
                        i = 0;
                    }
                } else {
                    logger.info("File in zip archive import ignored: " + fileName);
                    ignoredFilesList.add(fileName);
                }
            }
            // Saves whatever remains after the last full batch.
            session.save(13);
        } catch (Exception e) {
            logger.error("Cannot import", e);
            // in case of an exception revert files and folders import
            revertImport(session, addedNodesList);
            // Folders are removed after files; revertImport first discards unsaved changes, so it
            // also removes nodes that earlier batch saves had already persisted.
            revertImport(session, addedFoldersList);
            // The original exception reaches the caller after the cleanup.
            throw e;
        } finally {
            // Runs on success and on failure, so the underlying stream is released in both cases.
            zis.reallyClose();
        }

        // Labels are added only after the final save succeeded.
        addVersionLabel(session, addedNodesList, versionLabel);
        // This constructor fills only the path lists, so the numeric getters of this result return
        // 0.
        ImportedZipFileResults results = new ImportedZipFileResults(addedFilesList, skippedFilesList, ignoredFilesList);
        logger.info("Import of ZIP file to target {} finished in {} ms. Results: {}", new Object[] {targetDirectory.getPath(), Long.valueOf((System.currentTimeMillis() - timer)), results});
        return results;
    }

    /**
     * Returns true as soon as any wildcard matches, case-insensitively, the name, the whole path,
     * or the path with the pattern as its last, first or inner segment. For example, "tmp" ignores
     * paths "a/tmp", "tmp/x" and "a/tmp/b". An empty filesToIgnore ignores nothing.
     */
    private boolean isIgnored(String name, String path, List<String> filesToIgnore) {
        boolean toBeImported = true;
        for (String wildcard : filesToIgnore) {
            if (StringUtils.isNotEmpty(name) && FilenameUtils.wildcardMatch(name, wildcard, IOCase.INSENSITIVE)) {
                toBeImported = false;
                break;
            }
            // An empty path skips the whole-path test; with a null path, as getNodes passes, the
            // segment tests below also fail, so only the name test applies.
            if (StringUtils.isNotEmpty(path) && FilenameUtils.wildcardMatch(path, wildcard, IOCase.INSENSITIVE)) {
                toBeImported = false;
                break;
            }
            if (FilenameUtils.wildcardMatch(path, "*/" + wildcard, IOCase.INSENSITIVE) ||
                    FilenameUtils.wildcardMatch(path, wildcard + "/*", IOCase.INSENSITIVE) ||
                    FilenameUtils.wildcardMatch(path, "*/" + wildcard + "/*", IOCase.INSENSITIVE)) {
                toBeImported = false;
                break;
            }
        }
        return !toBeImported;
    }

    /**
     * Resolves the relative path below destFolder and creates each missing segment as a jnt:folder
     * with the docspaceFolder mixin. It records only newly created folders in addedFolders, in
     * creation order, so revertImport can remove them deepest first. For example, with "a"
     * existing, "a/b" reuses a, creates b and records b's identifier. An empty or null path
     * returns destFolder unchanged.
     */
    private JCRNodeWrapper ensurePath(JCRNodeWrapper destFolder, String path, List<String> addedFolders) throws RepositoryException {
        JCRNodeWrapper nextFolder = destFolder;
        if (!StringUtils.isEmpty(path)) {
            // The path is escaped once here, and the segments below are split from this escaped
            // form, so each segment is not escaped again.
            path = JCRContentUtils.escapeNodePath(path);
            // When the whole path already exists, it is fetched in one step instead of walking
            // each segment.
            if (!destFolder.hasNode(path)) {
                for (String pathElement : StringUtils.split(path, '/')) {
                    if (nextFolder.hasNode(pathElement)) {
                        nextFolder = nextFolder.getNode(pathElement);
                    } else {
                        // Each created folder becomes the parent of the next segment, keeping the
                        // nesting of the source path.
                        nextFolder = nextFolder.addNode(pathElement, "jnt:folder");
                        nextFolder.addMixin("docmix:docspaceFolder");
                        addedFolders.add(nextFolder.getIdentifier());
                    }
                }
            } else {
                nextFolder = destFolder.getNode(path);
            }
        }
        return nextFolder;
    }

    /**
     * Import the files included within the mounted directory into the specified target folder.
     * 
     * @param session
     *            current JCR session to use
     * @param targetDirectory
     *            The importing node
     * @param mountedRootNode
     *            the mounted root node
     * @param versionLabel
     *            string for version labeling
     * @param filesToIgnore
     *            list of folder or files which will not be processed
     * @param overwriteMode
     *            possible values OVERWRITE, RENAME, SKIP
     * @return ImportedZipFileResults object containing numbers of imported, skipped and ignored files.
     * @throws Exception
     *             in case of any unexpected error occur in the import operation
     */
    public ImportedZipFileResults importMountedDirectory(JCRSessionWrapper session, JCRNodeWrapper targetDirectory,
            JCRNodeWrapper mountedRootNode, String versionLabel, List<String> filesToIgnore, OverwriteMode overwriteMode)
                    throws Exception {
        logger.info("MOUNT DIR IMPORT CALL");
        long timer = System.currentTimeMillis();

        // Both lists hold node identifiers; ignoredFiles stays at 0 in this method.
        List<String> addedFiles = new LinkedList<String>();
        List<String> addedFolders = new LinkedList<String>();
        int ignoredFiles = 0;
        int skippedFiles = 0;

        try {
            // Files directly under the mounted root are imported first, then subfolders
            // recursively; both calls return how many files addFile returned null for.
            skippedFiles += createFiles(session, targetDirectory, mountedRootNode, addedFiles, filesToIgnore, overwriteMode);
            skippedFiles += loadSubFolders(session, targetDirectory, mountedRootNode, addedFiles, addedFolders, filesToIgnore, overwriteMode);
            // createFiles also saves after every 100th added file; this call saves the rest.
            session.save(13);
        } catch (Exception e) {
            logger.error("Cannot import", e);
            // in case of an exception revert files and folders import
            revertImport(session, addedFiles);
            revertImport(session, addedFolders);
            throw e;
        }

        addVersionLabel(session, addedFiles, versionLabel);
        // The count constructor is used here, so the path-list getters of this result return empty
        // lists.
        ImportedZipFileResults results = new ImportedZipFileResults(addedFiles.size(), skippedFiles, ignoredFiles);
        logger.info("Import of mounted directory {} to target {} finished in {} ms. Results: {}",
                new Object[] {mountedRootNode.getPath(), targetDirectory.getPath(), Long.valueOf((System.currentTimeMillis() - timer)), results});
        return results;
    }

    /**
     * Removes the given nodes newest first, which for folders means children before parents. The
     * save before each removal where i % 100 == 0 also fires before the very first removal, then
     * before the 101st and so on.
     */
    private void revertImport(JCRSessionWrapper session, List<String> addedFiles) throws RepositoryException {
        // Drops unsaved changes; nodes created after the last save then no longer exist, and their
        // lookup throws ItemNotFoundException, which is ignored below.
        session.refresh(false);
        // reverse files list iterations
        int i = 0;
        for (ListIterator<String> iterator = addedFiles.listIterator(addedFiles.size()); iterator.hasPrevious();) {
            if (i++ % 100 == 0) {
                session.save(13);
            }
            try {
                session.getNodeByIdentifier(iterator.previous()).remove();
            } catch (ItemNotFoundException e) {
                // if item was already removed, ignore
            }
        }
        session.save(13);
    }

    /**
     * Each recorded node is checkpointed, creating a new version, and that version gets the label;
     * the nodes are looked up again by identifier in the given session.
     */
    private void addVersionLabel(JCRSessionWrapper session, List<String> addedFiles, String versionLabel)
            throws RepositoryException {
        for (String uuid : addedFiles) {
            JCRNodeWrapper node = session.getNodeByUUID(uuid);
            node.checkpoint();
            JCRVersionService.getInstance().addVersionLabel(node, versionLabel);
        }
    }

    /**
     * Depth-first mirror of the mounted folder tree: each non-ignored nt:folder child gets a
     * same-named folder under the target, its files are imported into that folder, and then its
     * own subfolders are handled. The skip counts of every level are summed.
     */
    private int loadSubFolders(JCRSessionWrapper session, JCRNodeWrapper targetDirectory,
            JCRNodeWrapper mountedRootNode, List<String> addedFiles, List<String> addedFolders,
            List<String> filesToIgnore, OverwriteMode overwriteMode) throws RepositoryException {
        int skipped = 0;

        List<JCRNodeWrapper> childrenOfType = getNodes(mountedRootNode, "nt:folder", filesToIgnore);
        for (JCRNodeWrapper jcrNodeWrapper : childrenOfType) {
            JCRNodeWrapper node = ensurePath(targetDirectory, jcrNodeWrapper.getName(), addedFolders);
            skipped += createFiles(session, node, jcrNodeWrapper, addedFiles, filesToIgnore, overwriteMode);
            skipped += loadSubFolders(session, node, jcrNodeWrapper, addedFiles, addedFolders, filesToIgnore, overwriteMode);
        }

        return skipped;
    }

    /**
     * Imports the non-ignored nt:file children of one mounted node into targetDirectory. It
     * returns how many addFile calls returned null, which are the names that already existed in
     * SKIP mode.
     */
    private int createFiles(JCRSessionWrapper session, JCRNodeWrapper targetDirectory,
            JCRNodeWrapper mountedRootNode, List<String> addedFiles, List<String> filesToIgnore, OverwriteMode overwriteMode)
                    throws RepositoryException {

        int ignored = 0;
        List<JCRNodeWrapper> childrenOfType = getNodes(mountedRootNode, "nt:file", filesToIgnore);
        for (JCRNodeWrapper jcrNodeWrapper : childrenOfType) {
            // Children that pass the nt:file filter are cast to JCRFileNode; a failing cast
            // propagates and triggers the revert in importMountedDirectory.
            JCRFileNode file = (JCRFileNode) jcrNodeWrapper;
            JCRFileContent fileContent = file.getFileContent();

            // The path comes from the source node's repository path, e.g. "/mount/docs/a.txt"
            // gives path "mount/docs/" and name "a.txt", so path wildcards are tested against the
            // source location.
            String fileName = jcrNodeWrapper.getPath();
            String path = FilenameUtils.getPath(fileName);
            String name = FilenameUtils.getName(fileName);

            if (!isIgnored(name, path, filesToIgnore)) {
                // A missing creation date is passed as 0, so the new node's creation date becomes
                // the epoch start.
                Date creationDateAsDate = jcrNodeWrapper.getCreationDateAsDate();
                InputStream is = fileContent.downloadFile();
                JCRNodeWrapper wrapper;
                try {
                    wrapper =
                            addFile(session, targetDirectory, name, path, is,
                                    fileContent.getContentType(), (creationDateAsDate != null) ? creationDateAsDate.getTime() : 0, overwriteMode);
                } finally {
                    // The source stream is closed whether or not addFile succeeds.
                    IOUtils.closeQuietly(is);
                }
                if (null != wrapper) {
                    addedFiles.add(wrapper.getIdentifier());
                    // addedFiles is shared across the whole recursion, so saves happen at the
                    // 100th, 200th and later added files overall, not per folder.
                    if (addedFiles.size() % 100 == 0) { // Periodically flush 
                        session.save(13);
                    }
                } else {
                    ignored++;
                }
            }
        }
        return ignored;
    }

    /**
     * Returns the direct children of node that have the given type (a null or empty type accepts
     * all) and whose name is not ignored; path patterns are not applied here.
     */
    private List<JCRNodeWrapper> getNodes(JCRNodeWrapper node, String type, List<String> filesToIgnore)
            throws RepositoryException {
        List<JCRNodeWrapper> res = new LinkedList<JCRNodeWrapper>();
        for (NodeIterator ni = node.getNodes(); ni.hasNext();) {
            JCRNodeWrapper child = (JCRNodeWrapper) ni.next();
            if (!StringUtils.isEmpty(type) && !child.isNodeType(type)) {
                continue;
            }
            if (isIgnored(child.getName(), null, filesToIgnore)) {
                continue;
            }
            res.add(child);
        }
        return res;
    }

    /**
     * Escapes the bare local name and then tries to fetch an existing child. SKIP returns null
     * without reading the stream; RENAME creates a new jnt:file under an available name; OVERWRITE
     * has no case, so the existing node is reused and its content replaced. A missing child is
     * created as a new jnt:file. Every node returned gets the document mixin and the uploaded
     * content.
     */
    protected JCRNodeWrapper addFile(JCRSessionWrapper session, JCRNodeWrapper targetDirectory, String name,
            String path, InputStream is, String contentType, long creationDate, OverwriteMode overwriteMode)
            throws RepositoryException {

        // escape this local name but without double escaping path
        name = JCRContentUtils.escapeLocalNodeName(FilenameUtils.getName(name));

        boolean doImport = true;
        JCRNodeWrapper importedFile = null;
        try {
            // A PathNotFoundException from this lookup is the signal that the name is free.
            importedFile = targetDirectory.getNode(name);
            // a node with this name already exists
            switch (overwriteMode) {
                case SKIP:
                    doImport = false;
                    importedFile = null;
                    break;
                case RENAME:
                    // The creation date in milliseconds becomes the Calendar given to addNode for
                    // the new node.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(creationDate);
                    importedFile =
                            targetDirectory.addNode(JCRContentUtils.findAvailableNodeName(targetDirectory, name),
                                    "jnt:file", null, cal, null, null, null);
                    break;
            }
        } catch (PathNotFoundException e) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(creationDate);
            importedFile = targetDirectory.addNode(name, "jnt:file", null, cal, null, null, null);
        }
        if (doImport) {
            importedFile.addMixin("docmix:docspaceDocument");
            // Reads the content from the stream; the caller remains responsible for closing it.
            importedFile.getFileContent().uploadFile(is, contentType);
        }

        return importedFile;
    }

    /**
     * Splits the tag string on commas, trims each part and skips blank ones, so "a, ,b" gives "a"
     * and "b". Each tag is looked up for the site, and created first when allowed. Its identifier
     * is appended to j:tags unless it is already there. Returns true when at least one reference
     * was added; nothing is saved here.
     */
    public boolean tag(JCRSessionWrapper session, JCRNodeWrapper node, String tag, String siteKey, boolean createTagIfNotExists) throws RepositoryException {
        boolean applied = false;
        for (String t : Patterns.COMMA.split(tag)) {
            t = t.trim();
            if (!"".equals(t)) {
                JCRNodeWrapper tagNode = taggingService.getTag(t, siteKey, session);
                // After creating the tag, it is read again through the given session so a node
                // from that session is referenced.
                if (tagNode == null && createTagIfNotExists) {
                    taggingService.createTag(t, siteKey);
                    tagNode = taggingService.getTag(t, siteKey, session);
                }
                if (tagNode != null) {
                    // A WEAKREFERENCE value stores the tag identifier without JCR referential
                    // integrity, so the tag node can still be removed.
                    Value[] newValues = new Value[]{new ValueImpl(tagNode.getIdentifier(), PropertyType.WEAKREFERENCE)};
                    Value[] values = null;
                    boolean exists = false;
                    // Existing values are compared by identifier string to avoid adding the same
                    // tag twice.
                    if (node.hasProperty("j:tags")) {
                        values = node.getProperty("j:tags").getValues();
                        for (Value v : values) {
                            if (tagNode.getIdentifier().equals(v.getString())) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (!exists) {
                        // The new reference is appended after any existing values, keeping their
                        // order.
                        newValues = values != null ? ArrayUtils.join(values, newValues) : newValues;
                        // The node is checked out and given the tagged mixin before the
                        // multi-valued property is written.
                        session.checkout(node);
                        if (!node.isNodeType("jmix:tagged")) {
                            node.addMixin("jmix:tagged");
                        }
                        node.setProperty("j:tags", newValues);
                        applied = true;
                    }
                }
            }
        }
        return applied;
    }

    /**
     * This class contains an information about number of created + ignored files.
     */
    public class ImportedZipFileResults {

        /**
         * Only one of the two groups is filled, depending on the constructor: the counts (mounted
         * directory import) or the path lists (ZIP import); the other keeps its defaults of 0 or
         * empty lists.
         */
        private int addedFiles;
        private int skippedFiles;
        private int ignoredFiles;
        private List<String> addedFilesList = new ArrayList<String>();
        private List<String> skippedFilesList = new ArrayList<String>();
        private List<String> ignoredFilesList = new ArrayList<String>();

        /**
         * The caller's lists are stored as given, replacing the empty defaults.
         */
        public ImportedZipFileResults(List<String> addedFilesList, List<String> skippedFilesList,
                List<String> ignoredFilesList) {
            super();
            this.addedFilesList = addedFilesList;
            this.skippedFilesList = skippedFilesList;
            this.ignoredFilesList = ignoredFilesList;
        }

        public ImportedZipFileResults(int addedFiles, int skippedFiles, int ignoredFiles) {
            super();
            this.addedFiles = addedFiles;
            this.skippedFiles = skippedFiles;
            this.ignoredFiles = ignoredFiles;
        }

        public int getAddedFilesNum() {
            return addedFiles;
        }

        public int getIgnoredFilesNum() {
            return ignoredFiles;
        }

        public int getSkippedFilesNum() {
            return skippedFiles;
        }

        public List<String> getAddedFiles() {
            return addedFilesList;
        }

        public List<String> getIgnoredFiles() {
            return ignoredFilesList;
        }

        public List<String> getSkippedFiles() {
            return skippedFilesList;
        }

        @Override
        public String toString() {
            // Reports only the numeric counts, so a list-based result prints zeros here.
            return addedFiles + " files added. " + skippedFiles + " files skipped (already exist). " + ignoredFiles
                    + " files ignored";
        }

    }

    /**
     * Spring calls this after properties are injected; when the license check denies the feature,
     * the exception aborts creation of this bean.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (!LicenseCheckerService.Stub.isAllowed("org.selveno.wise")) {
            throw new LicenseCheckException("No license found for Workspace Factory");
        }
    }
}
