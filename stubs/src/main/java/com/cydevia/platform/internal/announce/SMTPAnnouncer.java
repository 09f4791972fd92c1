// Stand-in for the host platform: sends an announcement by JavaMail over SMTP.
package com.cydevia.platform.internal.announce;

import com.cydevia.platform.announce.IAnnouncement;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SMTPAnnouncer {

    private static final Logger log = Logger.getLogger(SMTPAnnouncer.class);

    /**
     * Sends with the JavaMail properties given (mail.smtp.host, mail.smtp.port, mail.smtp.auth, timeouts);
     * smtp.user and smtp.pass log in when mail.smtp.auth is true.
     */
    public void send(@NotNull IAnnouncement announcement, @NotNull Properties properties) {
        String[] receivers = announcement.getReceivers();
        if (receivers == null || receivers.length == 0) {
            log.warn("Announcement '" + announcement.getSubject() + "' has no receivers");
            return;
        }
        try {
            Session session = Session.getInstance(properties);
            MimeMessage msg = new MimeMessage(session);
            if (announcement.getSender() != null) {
                msg.setFrom(new InternetAddress(announcement.getSender()));
            } else {
                msg.setFrom();
            }
            for (String receiver : receivers) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(receiver));
            }
            msg.setSubject(announcement.getSubject(), "UTF-8");
            String type = announcement.getContentType() == null ? "text/plain" : announcement.getContentType();
            String content = announcement.getContent() == null ? "" : announcement.getContent();
            msg.setContent(content, type.contains("charset") ? type : type + "; charset=UTF-8");
            try (Transport transport = session.getTransport("smtp")) {
                if (Boolean.parseBoolean(properties.getProperty("mail.smtp.auth"))) {
                    transport.connect(properties.getProperty("smtp.user"), properties.getProperty("smtp.pass"));
                } else {
                    transport.connect();
                }
                transport.sendMessage(msg, msg.getAllRecipients());
            }
            log.info("Sent '" + announcement.getSubject() + "' to " + String.join(", ", receivers));
        } catch (MessagingException e) {
            throw new IllegalStateException("Sending '" + announcement.getSubject() + "' failed", e);
        }
    }
}
