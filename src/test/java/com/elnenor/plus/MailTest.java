/*
 * Tests Mail against an in-process GreenMail SMTP server that is started before and stopped after
 * every test. One test checks the X-Mailer header and the session settings of a freshly created
 * message. The others send through Mail and read back what GreenMail received: HTML to two
 * recipients, a plain-text body followed by file attachments in list order, and bad input that
 * must return false and deliver nothing.
 */
package com.elnenor.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class MailTest {

    /**
     * Gives each test its own directory, removed afterwards, where the attachment files are
     * written.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // On the host and port that the shipped mail.yml names.
    private final GreenMail greenMail = new GreenMail(new ServerSetup(3025, "localhost", "smtp"));

    @Before
    public void startServer() {
        // JUnit builds a new MailTest for each test method, so each test has its own server and
        // its received-message counts start at zero.
        greenMail.start();
    }

    @After
    public void stopServer() {
        // Stopping releases port 3025 so the next test's server can bind it.
        greenMail.stop();
    }

    @Test
    public void createMessageIsOnSessionFromShippedSettings() throws Exception {
        Message msg = new Mail().createMessage();
        assertArrayEquals(new String[] {"Elnenor Mailer"}, msg.getHeader("X-Mailer"));

        // Message keeps its Session in a non-public field named session, read here by reflection
        // to check the properties Mail loaded.
        Field sessionField = Message.class.getDeclaredField("session");
        sessionField.setAccessible(true);
        Properties props = ((Session) sessionField.get(msg)).getProperties();
        assertEquals("localhost", props.getProperty("mail.smtp.host"));
        assertEquals("3025", props.getProperty("mail.smtp.port"));
        assertEquals("mailer@localhost", props.getProperty("mail.from"));
        assertEquals("10000", props.getProperty("mail.smtp.timeout"));
    }

    @Test
    public void sendDeliversHtmlToEachRecipient() throws Exception {
        List<String> sendTo = Arrays.asList("ann@localhost", "bob@localhost");
        assertTrue(new Mail().send("Hello", "<b>Hi</b>", sendTo));

        for (String address : sendTo) {
            // Each recipient's inbox must hold exactly one message, so neither address got a
            // duplicate or was skipped.
            GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
            assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        }
        // One received copy per recipient, so two addresses give a length of 2.
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        for (MimeMessage message : received) {
            assertEquals("Hello", message.getSubject());
            assertTrue(message.isMimeType("text/html"));
            assertEquals("<b>Hi</b>", message.getContent());
            assertArrayEquals(new String[] {"Elnenor Mailer"}, message.getHeader("X-Mailer"));
        }
    }

    @Test
    public void sendWithAttachmentsPutsBodyThenEachFileInOrder() throws Exception {
        String[] contents = {"one", "two"};
        List<String> paths = Arrays.asList(Files.writeString(folder.newFile("first.txt").toPath(), contents[0]).toString(),
                Files.writeString(folder.newFile("second.txt").toPath(), contents[1]).toString());
        assertTrue(new Mail().sendWithAttachments("Files", "See the files.", paths, "ann@localhost"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        // With attachments the content is multipart: part 0 is the body and parts 1 to n are the
        // files, so two paths give 3 parts.
        MimeMultipart multipart = (MimeMultipart) received[0].getContent();
        assertEquals(3, multipart.getCount());
        assertTrue(multipart.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("See the files.", multipart.getBodyPart(0).getContent());
        for (int i = 0; i < paths.size(); i++) {
            BodyPart part = multipart.getBodyPart(i + 1);
            // Part i+1 carries paths.get(i), and its file name equals the whole path string as
            // passed.
            assertEquals(paths.get(i), part.getFileName());
            assertEquals(contents[i], part.getContent());
        }
    }

    @Test
    public void badInputReturnsFalseAndDeliversNothing() {
        Mail mail = new Mail();
        // The file under the temporary folder was never created, so attaching it must fail.
        assertFalse(mail.sendWithAttachments("Files", "body", new File(folder.getRoot(), "missing.txt").getPath(), "ann@localhost"));
        assertFalse(mail.send("Hello", "body", ""));
        // Neither failed call may have reached the server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

}
