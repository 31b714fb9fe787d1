/*
 * Stand-in of the platform's mail gateway module: every few seconds it reads the gateway's mailbox (POP3 at
 * mailgateway.pop3.host/port with mailgateway.pop3.user/password of the settings; no host, no reading), hands each
 * mail to the decoders, stores the node that the first decoder to accept it describes, and deletes the mail.
 */
package org.selveno.modules.gateway;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jcr.RepositoryException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.modules.gateway.decoders.BaseMailDecoder;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.tags.TaggingService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailGateway {

    private static final Logger logger = LoggerFactory.getLogger(MailGateway.class);

    private List<BaseMailDecoder> decoders = new ArrayList<>();
    private TaggingService taggingService;
    private ScheduledExecutorService reader;

    public void start() {
        if (StringUtils.isNotEmpty(setting("host"))) {
            reader = Executors.newSingleThreadScheduledExecutor();
            reader.scheduleWithFixedDelay(this::read, 2, 2, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (reader != null) {
            reader.shutdownNow();
        }
    }

    private static String setting(String key) {
        return SettingsBean.getInstance().getProperty("mailgateway.pop3." + key);
    }

    private void read() {
        try {
            Store store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect(setting("host"), Integer.parseInt(setting("port")), setting("user"), setting("password"));
            try {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_WRITE);
                for (Message message : inbox.getMessages()) {
                    handle(message);
                    message.setFlag(Flags.Flag.DELETED, true);
                }
                inbox.close(true);
            } finally {
                store.close();
            }
        } catch (Exception e) {
            logger.debug("Cannot read the gateway's mailbox", e);
        }
    }

    /** Stores what the first decoder that accepts the mail makes of it; answers whether one did. */
    public boolean handle(Message message) {
        for (BaseMailDecoder decoder : decoders) {
            try {
                JSONObject json = decoder.decode(message);
                if (json != null) {
                    store(json);
                    return true;
                }
            } catch (Exception e) {
                logger.warn("The mail {} was not stored", message, e);
            }
        }
        return false;
    }

    private void store(JSONObject json) throws Exception {
        JCRTemplate.getInstance().doExecute(new SelvenoUser(json.getString("username")), json.getString("workspace"),
                new Locale(json.getString("locale")), session -> {
                    JCRNodeWrapper parent = session.getNode(json.getString("path"));
                    JCRNodeWrapper node = parent.addNode(JCRContentUtils.findAvailableNodeName(parent,
                            json.getString("name")), json.getString("nodetype"));
                    JSONObject properties = json.getJSONObject("properties");
                    for (String name : properties.keySet()) {
                        node.setProperty(name, properties.getString(name));
                    }
                    if (json.has("tags")) {
                        List<String> tags = new ArrayList<>();
                        for (String tag : StringUtils.split(json.getString("tags"), ',')) {
                            tags.add(tag.trim());
                        }
                        taggingService.tag(node, tags);
                    }
                    JSONArray files = json.optJSONArray("files");
                    JCRNodeWrapper folder = json.optBoolean("saveFileUnderNewlyCreatedNode") ? node : parent;
                    for (int i = 0; files != null && i < files.length(); i++) {
                        String name = files.getJSONObject(i).getString("name");
                        try (InputStream in = new FileInputStream(files.getJSONObject(i).getString("path"))) {
                            folder.uploadFile(name, in, JCRContentUtils.getMimeType(name));
                        } catch (IOException e) {
                            throw new RepositoryException(e);
                        }
                    }
                    session.save();
                    return node.getPath();
                });
    }

    public void setDecoders(List<BaseMailDecoder> decoders) {
        this.decoders = decoders;
    }

    public void setTaggingService(TaggingService taggingService) {
        this.taggingService = taggingService;
    }
}
