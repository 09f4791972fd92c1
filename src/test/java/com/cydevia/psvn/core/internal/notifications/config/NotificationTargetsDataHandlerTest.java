/*
 * Checks how the targets configuration is read for a project. The project's XML is merged over the
 * root's: root-only events and attributes are kept, a recipient listed on both sides appears once,
 * and comments and CDATA are dropped. An element with two attributes is refused, and an unparsable
 * project file makes the project read like the root. config() stores a file, read() fetches the
 * merged DOM through the repository configuration service, and print() flattens it into one
 * string, so each case is a single assertEquals.
 */
package com.cydevia.psvn.core.internal.notifications.config;

import static com.cydevia.psvn.core.internal.notifications.NotificationsTestHost.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.psvn.core.internal.notifications.NotificationEventHandler;
import com.cydevia.psvn.core.internal.notifications.NotificationsTestHost;
import com.cydevia.subterra.base.data.identification.ContextId;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A project's targets configuration merged over the repository root's, read through the registered data
 * handler.
 */
public class NotificationTargetsDataHandlerTest {

    @BeforeClass
    public static void start() throws Exception {
        NotificationsTestHost.start();
    }

    /**
     * Passing null reads the root configuration, as the second assertion does.
     */
    private static Document read(String project) {
        IRepositoryConfigService rcs = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
        return (Document) rcs.getReadConfiguration(NotificationEventHandler.CONFIG_ID, ContextId.getContextId(project)).getData();
    }

    /** Tags with their attributes and text, children in brackets. */
    private static String print(Node node) {
        if (!(node instanceof Element)) {
            // Comments, CDATA and any other non-text node print as an empty string, but the caller
            // still writes a comma after any child that has a next sibling. A surviving comment or
            // CDATA node would therefore show up as a stray comma in the expected strings.
            return node.getNodeType() == Node.TEXT_NODE ? "'" + node.getNodeValue() + "'" : "";
        }
        StringBuilder sb = new StringBuilder(((Element) node).getTagName());
        for (int i = 0; i < node.getAttributes().getLength(); i++) {
            sb.append(' ').append(node.getAttributes().item(i));
        }
        if (node.hasChildNodes()) {
            sb.append('[');
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                // Children are separated by commas, with none after the last one.
                sb.append(print(c)).append(c.getNextSibling() == null ? "" : ",");
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @Test
    public void projectMergedOverRoot() throws Exception {
        config(null, "targets.xml", "<n><workitem-created subject=\"root\" priority=\"1\"><current-assignee/><single-user user-id=\"bob\"/>"
                + "</workitem-created><workitem-deleted><project-lead/></workitem-deleted></n>");
        config("Q", "targets.xml", "<n><workitem-created subject=\"project\"><single-user user-id=\"bob\"/><single-user user-id=\"carol\"/>"
                + "<except><current-user/></except></workitem-created>"
                + "<document-created><!-- dropped --><single-email email=\"a@b\">kept<![CDATA[dropped]]></single-email></document-created></n>");
        // Priority comes from the root and subject from the project. The root's current-assignee
        // stays first, bob, who is listed by both sides, appears once, and the root-only
        // workitem-deleted survives. single-email shows only 'kept', which proves the comment and
        // CDATA were removed.
        assertEquals("n[workitem-created priority=\"1\" subject=\"project\"[current-assignee,single-user user-id=\"bob\","
                + "single-user user-id=\"carol\",except[current-user]],workitem-deleted[project-lead],"
                + "document-created[single-email email=\"a@b\"['kept']]]", print(read("Q").getDocumentElement()));
        // The root read is untouched by the project's file.
        assertEquals("n[workitem-created priority=\"1\" subject=\"root\"[current-assignee,single-user user-id=\"bob\"],"
                + "workitem-deleted[project-lead]]", print(read(null).getDocumentElement()));
        // A single-user carrying a second attribute makes the read throw IllegalArgumentException.
        config("Q", "targets.xml", "<n><workitem-created><single-user user-id=\"bob\" extra=\"1\"/></workitem-created></n>");
        try {
            read("Q");
            fail("an element with two attributes is refused");
        } catch (IllegalArgumentException expected) {
        }
        // With unparsable project XML, the project reads exactly like the root.
        config("Q", "targets.xml", "<n><broken");
        assertEquals(print(read(null).getDocumentElement()), print(read("Q").getDocumentElement()));
    }
}
