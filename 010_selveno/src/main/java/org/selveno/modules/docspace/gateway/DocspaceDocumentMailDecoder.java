package org.selveno.modules.docspace.gateway;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.modules.gateway.decoders.BaseMailDecoder;
import org.selveno.modules.gateway.mail.MailContent;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the decoders of mails sent to a space: the mail goes to the address whose local part is the space's node
 * name, from the address (j:email) of a user. The body may start with a "Title:" and a "Tags:" line followed by a
 * delimiter line of dashes; the rest is the document's text.
 */
public abstract class DocspaceDocumentMailDecoder extends BaseMailDecoder {

    private static final Logger logger = LoggerFactory.getLogger(DocspaceDocumentMailDecoder.class);

    private static final Pattern DELIMITER = Pattern.compile("(?m)^\\s*-{3,}\\s*$");
    private static final Pattern TITLE = Pattern.compile("(?im)^\\s*title\\s*:(.*)$");
    private static final Pattern TAGS = Pattern.compile("(?im)^\\s*tags\\s*:(.*)$");

    /**
     * The space a mail is sent to: its path and the language of its content.
     */
    protected static class SpaceInfo {
        String path;
        String locale;

        public SpaceInfo(String path, String locale) {
            this.path = path;
            this.locale = locale;
        }
    }

    @Override
    public JSONObject decode(final Message message) throws Exception {
        final String sender = ((InternetAddress) message.getFrom()[0]).getAddress();
        return JCRTemplate.getInstance().doExecuteWithSystemSession(new org.selveno.services.content.JCRCallback<JSONObject>() {
            @Override
            public JSONObject doInJCR(JCRSessionWrapper session) throws RepositoryException {
                JCRNodeWrapper userNode = single(session, "select * from [jnt:user] where [j:email] = $value", sender);
                if (userNode == null) {
                    logger.warn("No user with the e-mail address {}. Refusing incoming e-mail.", sender);
                    return null;
                }
                try {
                    for (Address recipient : message.getAllRecipients()) {
                        String spaceName = StringUtils.substringBefore(((InternetAddress) recipient).getAddress(), "@");
                        JCRNodeWrapper space = single(session,
                                "select * from [docmix:docspace] as s where localname(s) = $value", spaceName);
                        if (space != null) {
                            JCRSiteNode site = space.getResolveSite();
                            String locale = site != null && site.hasProperty("j:defaultLanguage")
                                    ? site.getProperty("j:defaultLanguage").getString() : Locale.ENGLISH.toString();
                            return parseEmail(parseMailContent(message), message, new SpaceInfo(space.getPath(), locale),
                                    new SelvenoUser(userNode.getName()));
                        }
                    }
                } catch (Exception e) {
                    throw new RepositoryException("Cannot decode the mail from " + sender, e);
                }
                logger.warn("No space among the recipients of the e-mail from {}. Refusing incoming e-mail.", sender);
                return null;
            }
        });
    }

    private static JCRNodeWrapper single(JCRSessionWrapper session, String statement, String value)
            throws RepositoryException {
        Query query = session.getWorkspace().getQueryManager().createQuery(statement, Query.JCR_SQL2);
        query.bindValue("value", session.getValueFactory().createValue(value));
        NodeIterator nodes = query.execute().getNodes();
        return nodes.hasNext() ? (JCRNodeWrapper) nodes.nextNode() : null;
    }

    /**
     * The "Title:" line above the delimiter, or null.
     */
    protected String retrieveTitle(MailContent mailContent) {
        return header(mailContent, TITLE);
    }

    /**
     * The "Tags:" line above the delimiter (comma-separated tags), or null.
     */
    protected String retrieveTags(MailContent mailContent) {
        return header(mailContent, TAGS);
    }

    private String header(MailContent mailContent, Pattern pattern) {
        Matcher delimiter = DELIMITER.matcher(mailContent.getBody());
        if (!delimiter.find()) {
            return null;
        }
        Matcher header = pattern.matcher(mailContent.getBody().substring(0, delimiter.start()));
        return header.find() ? header.group(1) : null;
    }

    /**
     * Removes the header lines and the delimiter from the body.
     */
    protected void removeDelimiter(MailContent mailContent) {
        Matcher delimiter = DELIMITER.matcher(mailContent.getBody());
        if (delimiter.find()) {
            mailContent.setBody(mailContent.getBody().substring(delimiter.end()).replaceFirst("^\\r?\\n", ""));
        }
    }

    /**
     * Whether the user holds the permission on the node at path.
     */
    protected boolean isAuthorized(final String path, String locale, SelvenoUser user, final String permission)
            throws RepositoryException {
        return JCRTemplate.getInstance().doExecute(user, "default", new Locale(locale),
                new org.selveno.services.content.JCRCallback<Boolean>() {
                    @Override
                    public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        return session.getNode(path).hasPermission(permission);
                    }
                });
    }

    /**
     * The folder of the space, as /notes, that the documents go to.
     */
    protected abstract String getTargetSubPath();

    protected abstract JSONObject parseEmail(MailContent parsedMailContent, Message originalMessage, SpaceInfo space,
            SelvenoUser user) throws JSONException, MessagingException;
}
