/*
 * Turns each requested note into a file in the note's docspace, which is the parent of the
 * resource node, and can delete the note afterwards. For each UUID, the note's HTML "body" is
 * written as plain text or HTML, or passed through the document converter into PDF, ODT or DOC.
 * getFile finds or creates the target file node, and copyProperties carries over metadata and
 * collection references. Each file is then saved, checked in with the current version label and
 * recorded as a social activity. The JSON reply holds the URL of the last file produced.
 */
package org.selveno.modules.docspace.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

import org.selveno.ajax.gwt.helper.VersioningHelper;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.sociallib.SocialService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRVersionService;
import org.selveno.services.query.QueryResultWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.transform.DocumentConverterService;
import org.json.JSONObject;

public class ConvertNoteAction extends Action {
    /**
     * Converts between MIME types for the PDF, ODT and DOC targets; those branches are skipped
     * while the service reports itself disabled.
     */
    private DocumentConverterService documentConverterService;

    public DocumentConverterService getDocumentConverterService() {
        return documentConverterService;
    }

    public void setDocumentConverterService(DocumentConverterService documentConverterService) {
        this.documentConverterService = documentConverterService;
    }


    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        List<String> uuids = parameters.get("uuids");
        List<String> targetTypes = parameters.get("targetTypes");
        List<String> keepNoteValues = parameters.get("keepNote");
        // Any "keepNote" value equal to "yes" keeps the note, and a missing parameter means the
        // note is removed after conversion.
        Boolean keepNote = keepNoteValues != null && keepNoteValues.contains("yes") ? Boolean.TRUE : Boolean.FALSE;

        if (targetTypes == null || uuids == null) {
            return ActionResult.BAD_REQUEST;
        }

        // The docspace is the parent of the resource node, and new files go directly under it
        // unless getFile finds an existing one deeper down.
        JCRNodeWrapper docspace = resource.getNode().getParent();
        JCRSessionWrapper jcrSession = docspace.getSession();

        JSONObject json = new JSONObject();
        for (String uuid : uuids) {
            JCRNodeWrapper note = jcrSession.getNodeByUUID(uuid);

            // Notes without a body are skipped with no file and no entry in the reply.
            if (!note.hasProperty("body")) {
                continue;
            }
            String body = note.getProperty("body").getString();
            String filename = JCRContentUtils.generateNodeName(note.getDisplayableName(), 32);

            JCRNodeWrapper file = null;
            // Only the first branch that matches runs, so a list holding both "txt" and "pdf"
            // yields just the text file.
            if (targetTypes.contains("txt")) {
                file = getFile(docspace, filename + ".txt");
                // Jericho extracts the visible text from the HTML body, with attributes excluded
                // and non-breaking spaces turned into plain spaces.
                TextExtractor textExtractor = new TextExtractor(new Source(body));
                textExtractor.setConvertNonBreakingSpaces(true);
                textExtractor.setExcludeNonHTMLElements(false);
                textExtractor.setIncludeAttributes(false);
                body = textExtractor.toString();
                file.getFileContent().uploadFile(new ByteArrayInputStream(body.getBytes("UTF-8")), "text/plain");
            } else if (targetTypes.contains("html")) {
                file = getFile(docspace, filename + ".html");
                file.getFileContent().uploadFile(new ByteArrayInputStream(body.getBytes("UTF-8")), "text/html");
            } else if (targetTypes.contains("pdf") && documentConverterService.isEnabled()) {
                file = getFile(docspace, filename + ".pdf");
                file.getFileContent().uploadFile(new ByteArrayInputStream(convert("text/html", body.getBytes("UTF-8"), "application/pdf")), "application/pdf");
            } else if (targetTypes.contains("doc") && documentConverterService.isEnabled()) {
                file = getFile(docspace, filename + ".doc");
                // DOC is made in two passes: HTML is converted to ODT, and that ODT is converted
                // to MS Word.
                file.getFileContent().uploadFile(new ByteArrayInputStream(convert("application/vnd.oasis.opendocument.text", convert("text/html", body.getBytes("UTF-8"), "application/vnd.oasis.opendocument.text"), "application/msword")), "application/msword");
            } else if (targetTypes.contains("odt") && documentConverterService.isEnabled()) {
                file = getFile(docspace, filename + ".odt");
                file.getFileContent().uploadFile(new ByteArrayInputStream(convert("text/html", body.getBytes("UTF-8"), "application/vnd.oasis.opendocument.text")), "application/vnd.oasis.opendocument.text");
            }
            // file stays null when no branch matched, for example when only "pdf" is asked for and
            // the converter is disabled, and then the note is left untouched.
            if (file != null) {
                copyProperties(note, file);
                if (!keepNote) {
                    note.remove();
                }
                // Saving first persists the upload, the copied metadata and any note removal,
                // because JCR refuses to check in a node that has unsaved changes.
                session.save();
                // The file is reloaded through the action's session before checkpoint and version
                // labelling.
                file = session.getNodeByUUID(file.getIdentifier());
                file.checkpoint();
                JCRVersionService.getInstance().addVersionLabel(file, VersioningHelper.getVersionLabelCurrent());
                socialService.addActivity(session.getUser().getUserKey(), file, "docspace-noteconversion", session,
                        new Object[] {targetTypes.get(0)});
                session.save();

                // Each converted note overwrites this key, so only the last file's URL reaches the
                // client.
                json.put("fileURL", file.getUrl());
            }
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }

    /**
     * Returns a direct child with the given name if there is one, otherwise the first jnt:file
     * with that local name anywhere under the docspace, and only when neither exists does it
     * create a new jnt:file child. The upload that follows replaces whatever content a found file
     * already held.
     */
    private JCRNodeWrapper getFile(JCRNodeWrapper docspace, String name) throws RepositoryException {
        if (docspace.hasNode(name)) {
            return docspace.getNode(name);
        }
        // single quotes are doubled to keep the values inside their string literals
        String query = "select * from [jnt:file] as f where localname(f) = '" + name.replace("'", "''") + "' and isdescendantnode(f, ['" + docspace.getPath().replace("'", "''") + "'])";
        Query q = docspace.getSession().getWorkspace().getQueryManager().createQuery(query, Query.JCR_SQL2);
        QueryResultWrapper queryResult = (QueryResultWrapper) q.execute();
        NodeIterator nodes = queryResult.getNodes();
        if (nodes.hasNext()) {
            return (JCRNodeWrapper) nodes.nextNode();
        }
        return docspace.addNode(name, "jnt:file");
    }

    /**
     * Marks the file as a docspace document and copies categories, tags, description and title
     * from the note, adding the categorized or tagged mixin only when there are values to copy.
     * For each weak reference named j:node that points at the note from a docnt:noteReference
     * node, it adds a jnt:fileReference named after the file to that reference's parent
     * collection, pointing at the new file.
     */
    private void copyProperties(JCRNodeWrapper note, JCRNodeWrapper file) throws RepositoryException {
        file.addMixin("docmix:docspaceDocument");
        if (note.hasProperty("j:defaultCategory")) {
            file.addMixin("jmix:categorized");
            file.setProperty("j:defaultCategory", note.getProperty("j:defaultCategory").getValues());
        }
        if (note.hasProperty("j:tagList")) {
            file.addMixin("jmix:tagged");
            file.setProperty("j:tagList", note.getProperty("j:tagList").getValues());
        }
        if (note.hasProperty("jcr:description")) {
            file.setProperty("jcr:description", note.getProperty("jcr:description").getString());
        }
        if (note.hasProperty("jcr:title")) {
            file.setProperty("jcr:title", note.getProperty("jcr:title").getString());
        }

        @SuppressWarnings("unchecked")
        PropertyIterator pi = note.getWeakReferences("j:node");
        while (pi.hasNext()) {
            JCRPropertyWrapper next = (JCRPropertyWrapper) pi.nextProperty();
            JCRNodeWrapper parent = next.getParent();
            if (parent.isNodeType("docnt:noteReference")) {
                JCRNodeWrapper collection = parent.getParent();
                JCRNodeWrapper newRef = collection.addNode(file.getName(), "jnt:fileReference");
                newRef.setProperty("j:node", file);
            }
        }
    }

    private SocialService socialService;

    public void setSocialService(SocialService socialService) {
        this.socialService = socialService;
    }

    /**
     * Runs the converter entirely in memory and returns the converted bytes.
     */
    private byte[] convert(String inputMimeType, byte[] input, String outputMimeType) throws RepositoryException, UnsupportedEncodingException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        documentConverterService.convert(new ByteArrayInputStream(input), inputMimeType, output, outputMimeType);
        return output.toByteArray();
    }
}
