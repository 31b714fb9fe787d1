/*
 * Sends real mails over SMTP to a local port and waits for the gateway to turn them into notes
 * under the space's notes folder. Each note is named from the mail's title line or, failing that,
 * its subject. Its body, title, tags and creator are read back as node properties. The note
 * appears some time after sending, so the reads poll for it.
 */
package org.selveno.modules.docspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.selveno.modules.docspace.DocspaceHost.MAIL;
import static org.selveno.modules.docspace.DocspaceHost.SPACE;
import static org.selveno.modules.docspace.DocspaceHost.read;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** Mails sent to the gateway's mailbox become notes in the space they are addressed to. */
class MailGatewayTest {

    private static void send(String from, String subject, String body) throws Exception {
        // Goes through the read helper first, so the host is set up before the mail is sent.
        read(session -> null);
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "127.0.0.1");
        // The port comes from a system property, so the run must set mail.smtp.port to the
        // gateway's listener.
        smtp.put("mail.smtp.port", System.getProperty("mail.smtp.port"));
        MimeMessage mail = new MimeMessage(Session.getInstance(smtp));
        mail.setFrom(new InternetAddress(from));
        mail.setRecipients(Message.RecipientType.TO, "gateway@localhost");
        mail.setRecipients(Message.RecipientType.CC, "marketing@example.com");
        mail.setSubject(subject);
        mail.setText(body);
        Transport.send(mail);
    }

    private static String note(String name, String property) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, until the note exists. If it never
        // appears, the final read fails on getNode.
        for (int i = 0; i < 100 && !read(session -> session.nodeExists(SPACE + "/notes/" + name)); i++) {
            Thread.sleep(100);
        }
        return read(session -> session.getNode(SPACE + "/notes/" + name).getPropertyAsString(property));
    }

    @Test
    void aMailOfTheOwnerBecomesATaggedNote() throws Exception {
        // The lines before '----' are headers: Title sets jcr:title and the name 'weekly', and
        // Tags gives the tag list. The text after '----' becomes HTML, with a break after each
        // line.
        send("alice@example.com", "Weekly meeting", "Title: Weekly\nTags: team, q3\n----\nHello team\nSee you");
        assertEquals("<p>Hello team<br />See you<br /></p>", note("weekly", "body"));
        assertEquals("Weekly", note("weekly", "jcr:title"));
        // The tags 'team, q3' are stored space separated as 'team q3'.
        assertEquals("team q3", note("weekly", "j:tagList"));
        assertEquals("alice", note("weekly", "jcr:createdBy"));
    }

    @Test
    void aMailWithoutTitleLineIsNamedAfterItsSubject() throws Exception {
        // Without a Title line, the subject 'Lunch plans' is lower-cased and hyphenated into the
        // name lunch-plans.
        send("bob@example.com", "Lunch plans", "Pizza?");
        assertEquals("<p>Pizza?<br /></p>", note("lunch-plans", "body"));
        // an unknown sender is refused
        send("eve@example.com", "Spam", "Buy now");
        // A refused mail leaves nothing to poll for, so the test waits a fixed three seconds
        // before checking that no note was made.
        Thread.sleep(3000);
        assertEquals(Boolean.FALSE, read(session -> session.nodeExists(SPACE + "/notes/spam")));
    }
}
