/*
 * Loads the notification targets as one DOM document merged from every configured location.
 * readLocations reverses the incoming order so that the least significant document is the base. It
 * then folds each following document into it, so later documents override earlier ones. Merging
 * works two levels deep. Top-level elements are matched by tag name, with attributes overridden
 * and unmatched children appended. Second-level children are matched by tag name plus their single
 * attribute, and only missing ones are appended. writeLocation stores a DOM document back to one
 * location.
 */
package com.cydevia.psvn.core.internal.notifications.config;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.internal.service.repository.LocationUtils;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Loads notification targets and merges them from all configuration locations.
 */
public class NotificationTargetsDataHandler implements IDataHandler {
   private static Logger log = Logger.getLogger(NotificationTargetsDataHandler.class);

   public NotificationTargetsDataHandler() {
   }

   @Override
   public Object readLocation(ILocation location, IDataHandlerContext context) {
      // should not be called (see readLocations())
      throw new UnsupportedOperationException("Not supported yet");
   }

   @Override
   public void writeLocation(ILocation location, Object data, IDataHandlerContext context) {
      Document doc = (Document) data;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         DOMHelper.writeDocument(doc, baos);
      } catch (Exception e) {
         throw new RuntimeException("[Unexpected problem]", e);
      }
      context.getRepositoryService().getConnection(location)
            .setContent(location, new ByteArrayInputStream(baos.toByteArray()));
   }

   /**
    * Returns null when there are no locations, unlike the settings handler, which returns
    * defaults.
    */
   @Override
   public Object readLocations(List locations, IDataHandlerContext context) {
      if (locations.isEmpty()) {
         return null;
      }
      // locations come with the most significant location first;
      // we need to revert the order for processing (most significant last)
      locations = new ArrayList(locations); // avoid unsupported operation
      Collections.reverse(locations);
      // get the docs

      Iterator iter = locations.iterator();
      ILocation rootLoc = (ILocation) iter.next();
      // One read-only connection, opened for the base location, is reused to read every other
      // location.
      IRepositoryReadOnlyConnection conn = context.getRepositoryService().getReadOnlyConnection(rootLoc);
      Document parent = readLocation(rootLoc, conn);
      while (iter.hasNext()) {
         ILocation loc = (ILocation)iter.next();
         // A location that fails to parse yields null, which mergeDocuments skips, so one broken
         // file does not drop the others.
         Document child = readLocation(loc, conn);
         parent = mergeDocuments(parent, child);
      }
      return parent;
   }

   /**
    * Returns null when reading or parsing fails; the error is only logged.
    */
   private Document readLocation(ILocation loc, IRepositoryReadOnlyConnection conn) {
      try (InputStream content = conn.getContent(loc)) {
         return DOMHelper.parseDocument(content,"UTF-8");
      } catch (Exception e) {
         log.error("Unable to parse configuration from location "+LocationUtils.getLocationString(loc)+". Using default.",e);
      }
      return null;
   }



   /**
    *
    *  Merge two documents. Attributes of the child document override those of the parent,
    *  child elements not present in the parent are copied into the parent document.
    *
    * @param parentDoc a parent document
    * @param childDoc a child document
    *
    */
   protected Document mergeDocuments(Document parentDoc, Document childDoc) {
      // Either side may be null after a failed read; the other document is returned unchanged, and
      // null only when both are null.
      if (parentDoc == null) {
         return childDoc;
      }
      if (childDoc == null) {
         return parentDoc;
      }
      Element parent = parentDoc.getDocumentElement();
      Element child  = childDoc.getDocumentElement();
      // Keyed by tag name only, so when the parent repeats a tag, only the last element with that
      // tag is matched.
      Map tag2element = new HashMap();
      NodeList parentNodes = parent.getChildNodes();
      for (int i=0; i<parentNodes.getLength();i++) {
         Node node = parentNodes.item(i);
         if (node instanceof Element) {
            Element elm = (Element)node;
            tag2element.put(elm.getTagName(),elm);
         }
      }
      NodeList childNodes = child.getChildNodes();
      for (int i=0; i<childNodes.getLength();i++) {
         Node node = childNodes.item(i);
         if (node instanceof Element) {
            Element elm = (Element)node;
            // Example: parent <t><a x="1"/></t> merged with child <t><a x="2"/><b/></t> sets x="2"
            // on a and appends a copy of b.
            Element parentElm = (Element)tag2element.get(elm.getTagName());
            if (parentElm == null) {
               // insert alien element into parent
               appendAlienElement(parent,elm);
            } else {
               // merge attributes and direct children
               copyAttributes(parentElm,elm);
               copyChildren  (parentElm,elm);
            }
         }
      }
      // The parent document is modified in place and returned, so the caller's parent instance
      // changes.
      return parentDoc;
   }

   /**
    * Adds every attribute of source to dest, replacing any dest attribute with the same name.
    */
   private void copyAttributes(Element dest, Element source) {
      Map attribs = DOMHelper.getAttributes(source);
      for (Iterator iter = attribs.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry) iter.next();
         dest.setAttribute((String)entry.getKey(), (String)entry.getValue());
      }
   }

   /**
    * Adds only the source children that dest lacks; children that match are left untouched, and
    * their attributes and descendants are not merged.
    */
   private void copyChildren(Element dest, Element source) {
      Map childElms = new HashMap();
      NodeList destNodes = dest.getChildNodes();
      for (int i=0; i < destNodes.getLength();i++) {
         Node node = destNodes.item(i);
         if (node instanceof Element) {
            Element elm = (Element)node;
            // Building a key throws IllegalArgumentException for an element with two or more
            // attributes, and nothing in the merge path catches it.
            childElms.put(new TagComparator(elm),elm);
         }
      }
      NodeList srcNodes = source.getChildNodes();
      for (int i=0; i < srcNodes.getLength();i++) {
         Node node = srcNodes.item(i);
         if (node instanceof Element) {
            Element elm = (Element)node;
            TagComparator cmp = new TagComparator(elm);
            // Example: dest holding <rule id="r1"/> and source holding <rule id="r1"/><rule
            // id="r2"/> gains only a copy of r2.
            if (!childElms.containsKey(cmp)) {
               // insert alien element into 'dest'
               appendAlienElement(dest,elm);
            }
         }
      }
   }

   /**
    * Key that identifies a child element by its tag name and by the name and value of its one
    * attribute, if it has one.
    */
   private static class TagComparator {
      private static final String EMPTY = " empty value";
      private final String tagName;
      private final String attrName;
      private final String attrValue;

      TagComparator(Element e) {
         tagName = e.getTagName();
         NamedNodeMap attrs = e.getAttributes();
         if (attrs.getLength() > 1) {
            throw new IllegalArgumentException("The element has more than one attribute, element = "+e);
         }
         if (attrs.getLength() == 1) {
            Attr attr = (Attr)attrs.item(0);
            attrName  = attr.getName();
            attrValue = attr.getValue();
         } else {
            // Elements without attributes get a sentinel name and value, so all attribute-less
            // elements with the same tag compare equal.
            attrName  = EMPTY;
            attrValue = EMPTY;
         }
      }

      @Override
      public int hashCode() {
         // Multiplying by 11 and 121 mixes the three string hashes, so swapping name and value
         // tends to give a different hash.
         return tagName.hashCode() + 11*attrName.hashCode() + 121*attrValue.hashCode();
      }
      @Override
      public boolean equals(Object obj) {
         // Casts without a type check, so comparing with any other class throws instead of
         // returning false.
         TagComparator other = (TagComparator)obj;
         if (   other.tagName.equals(tagName)
             && other.attrName.equals(attrName)
             && other.attrValue.equals(attrValue)) {
            return true;
         }
         return false;
      }
   }

   /**
    * Deep-copies child under dest by rebuilding it with dest's owner document. This is needed
    * because a node from another document cannot be appended directly. Element and text nodes are
    * copied; any other node type, such as a comment, is logged and skipped.
    */
   void appendAlienElement(Element dest, Element child) {
      Document doc = dest.getOwnerDocument();
      Element newChild = doc.createElement(child.getTagName());
      // The copy is attached before it is filled; its attributes and children are set afterwards.
      dest.appendChild(newChild);
      Map attrs = DOMHelper.getAttributes(child);
      for (Iterator iter = attrs.entrySet().iterator(); iter.hasNext();) {
         Map.Entry entry = (Map.Entry) iter.next();
         newChild.setAttribute((String)entry.getKey(), (String)entry.getValue());
      }
      NodeList childNodes = child.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
         Node childNode = childNodes.item(i);
         if (childNode.getNodeType() == Node.ELEMENT_NODE) {
            appendAlienElement(newChild, (Element)childNode);
         } else if (childNode.getNodeType() == Node.TEXT_NODE) {
            // copy the text content into the target document
            Text t = (Text)childNode;
            newChild.appendChild(doc.createTextNode(t.getData()));
         } else {
            // error
            log.warn("Don't know how to clone node: " + childNode);
         }
      }
   }

}
