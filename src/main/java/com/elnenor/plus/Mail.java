/*
 * Sends HTML or plain-text email with optional file attachments through JavaMail, using SMTP
 * settings read from a mail.yml resource on the classpath. Each public send method wraps single
 * recipients or paths into lists and delegates to a list-based worker. That worker builds its
 * message with createMessage, which gets a session from getSession(). The senders report success
 * or failure as a boolean instead of throwing.
 */
package com.elnenor.plus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.yaml.snakeyaml.Yaml;

public class Mail {

    /**
     * Sessions by name; getSession stores every session it builds under the "_default" key,
     * whatever name was asked for.
     */
    private static Map<String, Session> mailSessions = new HashMap<String, Session>();

    public Mail() {

    }

    private Session getSession() {

        return getSession(null);

    }

    /**
     * Reads mail.yml again on each call and takes the top-level entry for the given name, so that
     * entry must exist or config is null.
     */
    private Session getSession(String name) {

        if (name == null) {
            name = "_default";
        }

        Map<String, Object> config = new Yaml().<Map<String, Map<String, Object>>>load(Mail.class.getResourceAsStream("/mail.yml")).get(name);

        final String userName = (String) config.get("user");
        final String password = (String) config.get("password");

        Properties props = new Properties();
        if (config.get("properties") != null) {
            // Each key here gets a "mail." prefix, so an entry such as smtp.timeout becomes the
            // property mail.smtp.timeout.
            Map<String, Object> propMap = (Map<String, Object>) config.get("properties");
            for (String propKey: propMap.keySet()) {
                props.put("mail." +  propKey, propMap.get(propKey));
            }
        }
        if (config.get("host") != null) {
            props.put("mail.smtp.host", config.get("host"));
        }
        if (config.get("from") != null) {
            props.put("mail.from", config.get("from"));
        }
        if (config.get("port") != null) {
            // The port is turned into a string, so a YAML integer like 465 is stored as "465".
            props.put("mail.smtp.port", String.valueOf(config.get("port")));
        }
        // auth, debug and ssl are unboxed straight from the config, so each must be present as a
        // boolean in the entry.
        if ((Boolean) config.get("auth")) {
            props.put("mail.smtp.auth", "true");
        }
        if ((Boolean) config.get("debug")) {
            props.put("mail.debug", "true");
        }
        if ((Boolean) config.get("ssl")) {
            // With ssl on, the SSL socket factory uses the same port as SMTP, and fallback "false"
            // blocks a retry over a plain socket.
            props.put("mail.smtp.socketFactory.port", String.valueOf(config.get("port")));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }

        // getDefaultInstance returns the JVM-wide default session, which keeps the properties and
        // authenticator from the first call.
        Session session = Session.getDefaultInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(userName, password);
            }
        });
        mailSessions.put("_default", session);
        return session;

    }

    public boolean send(String subject, String body, String sendTo) {

        List<String> sendToList = new ArrayList<String>();
        sendToList.add(sendTo);

        return send(subject,body,sendToList);

    }

    /**
     * Every recipient goes in the TO field and the body is sent as text/html. A null from
     * createMessage fails on addRecipient, and that is caught like any other error, so the method
     * returns false.
     */
    public boolean send(String subject, String body, List<String> sendToList) {
        try {
            Message msg = createMessage();
            for (String address : sendToList) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            msg.setSubject(subject);
            msg.setContent(body, "text/html");

            Transport.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean sendWithAttachments(String subject, String body, String attachPath, String sendTo) {

        List<String> sendToList = new ArrayList<String>();
        sendToList.add(sendTo);

        List<String> attachPathList = new ArrayList<String>();
        attachPathList.add(attachPath);

        return sendWithAttachments(subject, body, attachPathList, sendToList);

    }

    public boolean sendWithAttachments(String subject, String body, List<String> attachPathList, String sendTo) {

        List<String> sendToList = new ArrayList<String>();
        sendToList.add(sendTo);

        return sendWithAttachments(subject, body, attachPathList, sendToList);

    }

    public boolean sendWithAttachments(String subject, String body, String attachPath, List<String> sendToList) {

        List<String> attachPathList = new ArrayList<String>();
        attachPathList.add(attachPath);

        return sendWithAttachments(subject, body, attachPathList, sendToList);

    }

    /**
     * Builds a multipart message: the body goes first as a plain-text part, then one part per file
     * path.
     */
    private boolean sendWithAttachments(String subject, String body, List<String> attachPathList, List<String> sendToList) {
        try {
            Message msg = createMessage();
            for (String address : sendToList) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            msg.setSubject(subject);

            // Create the message part
            BodyPart messageBodyPart = new MimeBodyPart();
            // Fill the message
            messageBodyPart.setText(body);
            // Create a Multipart
            Multipart multipart = new MimeMultipart();
            // Add part one
            multipart.addBodyPart(messageBodyPart);
            // Each further part is an attachment
            for (String path : attachPathList) {
                messageBodyPart = new MimeBodyPart();
                // Put the file in this part
                DataSource source = new FileDataSource(path);
                messageBodyPart.setDataHandler(new DataHandler(source));
                // The attachment name is the path exactly as given, so "reports/a.pdf" is named
                // "reports/a.pdf", not "a.pdf".
                messageBodyPart.setFileName(path);
                multipart.addBodyPart(messageBodyPart);
            }
            // Set the complete message parts

            msg.setContent(multipart);

            Transport.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a message with an X-Mailer header on the default session, or null if building it
     * throws.
     */
    public Message createMessage() {
        try {
            Message msg = new MimeMessage(getSession());
            msg.setHeader("X-Mailer", "Elnenor Mailer");
            return msg;
        }
        catch (Exception e) { }
        return null;
    }

}
