// Stand-in for the host platform: hands each announcement to the contributed announcers.
package com.cydevia.platform.internal.announce;

import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.announce.IAnnouncerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AnnouncerService implements IAnnouncerService {

    private static final Logger log = Logger.getLogger(AnnouncerService.class);

    private final List<AnnouncerContribution> contributions;

    /** The platform's instance: SMTP with the announcer.smtp.* system properties. */
    public AnnouncerService() {
        this(Collections.singletonList(smtpFromSystemProperties()));
    }

    public AnnouncerService(@NotNull List<AnnouncerContribution> contributions) {
        this.contributions = new ArrayList<>(contributions);
    }

    private static AnnouncerContribution smtpFromSystemProperties() {
        AnnouncerContribution c = new AnnouncerContribution();
        c.setTransport("smtp");
        c.setAnnouncerClass(SMTPAnnouncer.class);
        String[][] props = {{"mail.smtp.host", "announcer.smtp.host"}, {"mail.smtp.port", "announcer.smtp.port"},
                {"mail.smtp.auth", "announcer.smtp.auth"}, {"smtp.user", "announcer.smtp.user"},
                {"smtp.pass", "announcer.smtp.password"}};
        for (String[] p : props) {
            String value = System.getProperty(p[1]);
            if (value != null) {
                c.addProperty(new AnnouncerProperty(p[0], value));
            }
        }
        c.addProperty(new AnnouncerProperty("mail.smtp.timeout", "10000"));
        c.addProperty(new AnnouncerProperty("mail.smtp.connectiontimeout", "10000"));
        return c;
    }

    @Override
    public void announce(@NotNull IAnnouncement announcement) {
        for (AnnouncerContribution c : contributions) {
            Properties props = new Properties();
            props.putAll(c.getProperties());
            props.putAll(announcement.getProperties());
            SMTPAnnouncer announcer;
            try {
                announcer = c.getAnnouncerClass().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create announcer " + c.getAnnouncerClass(), e);
            }
            log.debug("Announcing '" + announcement.getSubject() + "' by " + c.getTransport());
            announcer.send(announcement, props);
        }
    }
}
