/*
 * Edits the WordML DOM tree of one WordMLDocument. It reads and writes the custom document
 * property that records template information, finds and renames elements, and moves inserts out of
 * paragraphs. It also rewrites content as text runs, images or barcodes, and marks failures with
 * error links plus an error report at the top of the first section. New nodes come either from the
 * bound document's XML or from the owner document of the node being edited, so both must belong to
 * the same tree. Conditional ns0:if and ns0:else blocks flagged wasHidding are folded into a
 * Base64 body attribute by handleFoldedConditions and unfolded by reconstructDocument, which
 * parses that text back with parseXml.
 */
package com.brarotro.xml;

import com.brarotro.tools.barcode.Barcode128;
import com.brarotro.tools.barcode.Barcode3of9;
import com.brarotro.tools.barcode.BarcodeDataMatrix;
import com.brarotro.tools.barcode.BarcodeException;
import com.brarotro.tools.text.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Holds only the document it edits, so one instance serves every call made on that document; the
 * nested Action class is the hook that apply invokes.
 */
public class WordMLFactory implements WordMLConstants {
   /**
    * Dimensions of barcode128.
    */
   private static final int BARCODE_128_WIDTH = 22;

   /**
    * Dimensions of barcode128.
    */
   private static final int BARCODE_128_HEIGHT = 30;

   /**
    * Shared log4j category; most failures are logged here before being rethrown as
    * RuntimeException.
    */
   private static Category log = Category.getInstance(WordMLFactory.class);
   /**
    * Document whose XML tree is edited; its getXml() supplies the root and creates most of the new
    * elements.
    */
   private WordMLDocument doc;

   public WordMLFactory(WordMLDocument doc) {
      this.doc = doc;
   }

   /**
    * Stores path, template timestamp and docGen joined by '|' as the text of
    * o:DocumentProperties/o:CustomDocumentProperties/o:scritturadoc, so ("a/b.xml", "t1", "g")
    * becomes "a/b.xml|t1|g". All three elements must already exist, or a NullPointerException is
    * raised on the missing one.
    */
   public void setScritturaInfo(String path, String templateTS, String docGen) {
      Element properties = getChildByNodeName(doc.getXml().getDocumentElement(), "o:DocumentProperties");
      Element custom = getChildByNodeName(properties, "o:CustomDocumentProperties");
      Element scritturadoc = getChildByNodeName(custom, "o:scritturadoc");
      String metaData = path + "|" + templateTS + "|" + docGen;
      // An existing first child has its value overwritten, so a later call replaces the metadata
      // instead of appending to it; an element with no child gets a new text node.
      Node val = scritturadoc.getFirstChild();
      if (val!=null) {
         val.setNodeValue(metaData);
      } else {
         scritturadoc.appendChild(scritturadoc.getOwnerDocument().createTextNode(metaData));
      }
   }

   /**
    * Reads back what setScritturaInfo stored and splits it on '|'. The first child must be a Text
    * node, and StringTokenizer skips empty tokens: "a||c" yields only two tokens and the third
    * nextToken throws NoSuchElementException, so every part must be non-empty and free of '|'.
    */
   public String[] getTemplateInfo() {
      Element properties = getChildByNodeName(doc.getXml().getDocumentElement(), "o:DocumentProperties");
      Element custom = getChildByNodeName(properties, "o:CustomDocumentProperties");
      Element scritturadoc = getChildByNodeName(custom, "o:scritturadoc");
      String val = ((Text)scritturadoc.getFirstChild()).getNodeValue();
      StringTokenizer tokens = new StringTokenizer(val, "|");
      return new String[]{tokens.nextToken(), tokens.nextToken(), tokens.nextToken()};
   }

   /**
    * Hides or shows an element, using a wordml vanish run property.
    *
    * @param e the element to hide or show
    * @param isVanished true to add the w:vanish property, false to remove it
    * @see #removeChildren for a removal of content
    */
   public void setVanish(Element e, boolean isVanished) {
      // Run properties are recognised only as the very first child of e; a w:rPr anywhere else is
      // ignored and a new one is inserted in front.
      if (isVanished) {
         // puts the vanishing item
         Node rPr = e.getFirstChild();
         if (rPr == null || !rPr.getNodeName().equals("w:rPr")) {
            rPr = doc.getXml().createElement("w:rPr");
            e.insertBefore( rPr, e.getFirstChild());
         }
         // Checking first keeps at most one w:vanish, so repeated calls with true do not stack
         // markers.
         if (getChildrenByNodeName((Element)rPr, "w:vanish").getLength() == 0) {
            rPr.appendChild(doc.getXml().createElement("w:vanish"));
         }
      } else {
         // removes the vanishing item
         Node rPr = e.getFirstChild();
         if (rPr != null && rPr.getNodeName().equals("w:rPr")) {
            // Only the first w:vanish is removed, and nothing happens when e has no leading w:rPr.
            if (getChildrenByNodeName((Element)rPr, "w:vanish").getLength() != 0) {
               rPr.removeChild( getChildByNodeName(rPr, "w:vanish"));
            }
         }
      }
   }

   /**
    * Callback for apply: the same instance is invoked on every matching element, so any state it
    * needs must live in the subclass.
    */
   public static abstract class Action {
      public abstract void apply(Element e);
   }

   /**
    * Utility to apply changes received from an external call to the tree.
    * <p>It could be used to perform some operations, but it has been devised to:<ul>
    * <li>call tag-per-tag the WordML
    * <li>perform transformations of values
    * </ul>
    *
    * @param e for recursion
    * @param name for recursion
    * @param action the pluggable action to be applied to each element
    */
   public void apply(Element e, String name, Action action) {
      // Pre-order walk: the action runs on an element before its children are read, so children
      // the action adds are visited too. Only Element children are followed; text and other nodes
      // are skipped.
      if (e.getNodeName().equals(name)) {
         action.apply(e);
      }
      NodeList children = e.getChildNodes();
      for (int c=0; c<children.getLength(); c++){
         Node child = children.item(c);
         if (child instanceof Element) {
            apply((Element)child, name, action);
         }
      }
   }

   /**
    * This operation is used after the pis are resolved in a WordMLTree
    * to clean-up the document after the introduction of the elements using stylecomputators
    */
   public void cleanup(Element e) {
      // The bookkeeping attribute is dropped first, so it is removed even from images, which then
      // return early with their content untouched.
      e.removeAttribute("oldvalue");
      if (e.getAttribute("valuetype") != null && e.getAttribute("valuetype").equalsIgnoreCase("image")) {
         // does nothing for images
         return;
      }
      // The value only chooses the branch and is not written back; text that is empty or exactly
      // one U+2002 counts as blank.
      String value = getText(e);
      if (value != null && value.length() >= 1 && !(value.length() == 1 && value.charAt(0) == '\u2002')) {
         // puts the data one time
         Vector vRun = findValueRun(e);

         // removes every subelement
         removeChildren(e);

         // puts the multiple values
         for (int i=0; i<vRun.size(); i++) {
            // The collected nodes are still referenced after removeChildren detached them, so they
            // are re-added in their original order. Children with no w:t text below them, such as
            // property elements or empty runs, are dropped.
            e.appendChild((Element)vRun.elementAt(i));
         }
      } else {
         // Blank content is replaced by exactly one w:r/w:t holding an empty text node, so the
         // element always keeps a single run skeleton.
         value = "";
         // removes every subelement
         removeChildren(e);

         // puts an empty value
         Node child = null;
         e.appendChild( child = doc.getXml().createElement("w:r"));
         child.appendChild( child = doc.getXml().createElement("w:t"));
         child.appendChild( doc.getXml().createTextNode(value) );
      }
   }

   /**
    * Returns the first direct child of any node type whose node name, prefix included, matches
    * exactly, or null; deeper descendants are not searched.
    */
   public Element getChildByNodeName(Node e, String name) {
      NodeList children = e.getChildNodes();
      for (int c=0; c<children.getLength(); c++){
         Node child = children.item(c);
         if (child.getNodeName().equals(name)) {
            return (Element)child;
         }
      }
      return null;
   }

   /**
    * Collects matching direct children into a snapshot, so the result does not change when the
    * tree is later edited, unlike the live list from getChildNodes.
    */
   public NodeList getChildrenByNodeName(Node e, String name) {
      NodeList children = e.getChildNodes();
      final Vector out = new Vector();
      for (int c=0; c<children.getLength(); c++){
         Node child = children.item(c);
         if (child.getNodeName().equals(name)) {
            out.add(child);
         }
      }
      return new NodeList() {
         public Node item(int index) {
            // An index outside 0..getLength()-1 throws from Vector.elementAt instead of returning
            // null.
            return (Node)out.elementAt(index);
         }
         public int getLength() {
            return out.size();
         }
      };
   }

   /**
    * Searches the whole subtree, e included, in document (pre-)order and returns a snapshot list.
    */
   public NodeList getAllChildrenByNodeName(Node e, String name) {
      final Vector out = new Vector();
      getAllChildrenByNodeName(out, e, name);
      return new NodeList() {
         public Node item(int index) {
            // An index at or past the end yields null, as the NodeList contract expects.
            return index < getLength() ? (Node)out.elementAt(index) : null;
         }
         public int getLength() {
            return out.size();
         }
      };
   }

   /**
    * Fills out recursively; every node type is visited, but only nodes with a matching name are
    * added.
    */
   private void getAllChildrenByNodeName(final Vector out, Node e, String name) {
      if (e.getNodeName().equals(name)) {
         out.add(e);
      }
      NodeList children = e.getChildNodes();
      for (int c=0; c<children.getLength(); c++){
         getAllChildrenByNodeName(out, children.item(c), name);
      }
   }

   /**
    * Rename an element to a new name, copying all the children to the new element.
    * The attributes of the new element depend on the value of insertAttributes.
    *
    * @param e the element to be renamed
    * @param insertAttributes true to set only path and timestamp, false to copy the old attributes
    */
   public Element rename(Element e, String newName, boolean insertAttributes) {
      // Children are moved, not copied: removeChild shrinks the live list nle, so repeatedly
      // taking item(0) drains it. e must have a parent for the final replaceChild, and the
      // returned element takes e's place in the tree.
      Element ne = e.getOwnerDocument().createElement(newName);
      NodeList nle = e.getChildNodes();
      while (nle.getLength()>0) {
         ne.appendChild(e.removeChild(nle.item(0)));
      }
      if (insertAttributes) {
         // these attributes are imposed anyway to this structure
         ne.setAttribute("path", e.getAttribute("path"));
         ne.setAttribute("timestamp", e.getAttribute("timestamp"));
      } else {
         // old element attributes are transferred
         NamedNodeMap map = e.getAttributes();
         for (int i=0; i<map.getLength(); i++) {
            Attr attr = (Attr)map.item(i);
            // The scrittura-rename-element marker is the one attribute not carried over.
            if (!attr.getName().equals("scrittura-rename-element")) {
               ne.setAttribute(attr.getName(), attr.getValue());
            }
         }
      }
      e.getParentNode().replaceChild(ne, e);
      return ne;
   }

   /**
    * Converts a size with optional measure into an int.
    * <p>It removes the pt measure string.
    *
    * @param size the string containing the size in a double format
    * @return the converted size as a truncated int
    */
   public String convertSize(String size) {
      // it must accept points
      if (size.endsWith("pt")) {
         // Only values ending in pt are converted; any other string, such as "12px" or "40", is
         // returned unchanged.
         size = size.substring(0, size.length() - "pt".length());
         try {
            // points are scaled by 1.33
            double iSize = new Double(size).doubleValue();
            // Example: "12pt" becomes 12 * 1.33 = 15.96, truncated to "15". If parsing fails, the
            // returned string has pt already removed, so "xpt" gives "x".
            size = "" + (int)(iSize * 1.33);
         } catch(Exception e) {
            // in case of error don't do anything
            log.warn("Cannot convert size: "+size);
         }
      }
      return size;
   }

   /**
    * Moves the element out of its paragraph.<ul>
    * <li>inside an if, the if itself is moved out
    * <li>at the start or end of a paragraph, the element is placed before or after it
    * <li>in the middle of a paragraph, the preceding content is split into a new paragraph
    * </ul>
    */
   public void moveOut(Element e) {
      // e must have an Element parent; a chain of nested ns0:if elements is climbed until a
      // paragraph, a section or another container is reached.
      Element parent = (Element)e.getParentNode();
      if (parent.getTagName().equals("ns0:if")) {
         // The whole if is moved instead of e, so the element stays inside its condition.
         moveOut(parent);
      } else if (parent.getTagName().equals("w:p")) {
         // getPreviousSibling and getNextSibling count any node, text included, so e is first or
         // last only if nothing at all precedes or follows it.
         if (e.getPreviousSibling() == null) {
            // place the element before this paragraph
            parent.getParentNode().insertBefore(parent.removeChild(e), parent);
         } else if (e.getNextSibling() == null) {
            // place the element after this paragraph
            parent.getParentNode().insertBefore(parent.removeChild(e), parent.getNextSibling());
         } else {
            // the element is in the middle of the paragraph, so split the paragraph
	         NodeList nl = parent.getChildNodes();
	         // Middle case: w:p[a, e, b] becomes w:p[a], e, w:p[b], where the first paragraph is
	         // the new one and the original keeps what followed e.
	         Element newP = e.getOwnerDocument().createElement("w:p");
	         // nl is live, so item(0) moves on to the next node after each removal until e is
	         // first.
	         while (nl.item(0) != e) {
	            newP.appendChild(parent.removeChild(nl.item(0)));
	         }
            parent.removeChild(e);
            // e goes before the original paragraph, then newP before e, giving the order newP, e,
            // parent.
            parent.getParentNode().insertBefore(e, parent);
            parent.getParentNode().insertBefore(newP, e);
         }
      } else if (parent.getTagName().equals("wx:sect")) {
         // nothing to do, we are to top of section
      } else {
         // Any other container, for example a table cell, is rejected with a RuntimeException.
         throw new RuntimeException("Inserts should be at line level!!!");
      }
   }

   /**
    * Drains the live child list by always removing item(0); every child node goes, while
    * attributes stay.
    */
   public void removeChildren(Element e) {
      NodeList list = e.getChildNodes();
      while (list.getLength()>0) {
         e.removeChild(list.item(0));
      }
   }

   /**
    * Sets a barcode inside an element.
    *
    * @param pi the object used to evaluate the ${...} expressions in the value
    * @param value the value to be displayed in the barcode
    * @param code the type of barcode: test, 128, 39 or datamatrix
    * @param e the element containing the barcode
    * @param doc the document used to evaluate the expressions
    */
   public void setBarcode(Object pi, String value, String code, Element e, WordMLDocument doc) {
      // generates the barcode
      byte[] img = null;
      // Size reported for the inserted picture; it stays 0 only on paths that insert nothing.
      int actualSizeW = 0;
      int actualSizeH = 0;

      // evaluate the value
      try {
		// Expands every ${name} in value: "AB${CRID}-X" becomes "AB", then the helper's value for
		// CommonReferenceID, then "-X". The pi object and the doc parameter, not the bound
		// document, are passed to the helper.
		StringBuffer sb = new StringBuffer();
		while (value.indexOf("${") != -1) {
			sb.append(value.substring(0, value.indexOf("${")));
			value = value.substring( value.indexOf("${"));
			// A ${ with no later } makes indexOf return -1 and substring throw; that, like any
			// helper failure, is rethrown below as a RuntimeException that carries only the
			// message.
			String varName = value.substring(2, value.indexOf("}"));
			value = value.substring(value.indexOf("}") + 1);
			if (varName.equals("CRID")) {
				varName = "CommonReferenceID";
			}
			sb.append(WordMLDocument.getHelper().evaluateExpression(varName, pi, doc));
		}
		sb.append(value);
		value = sb.toString();
      } catch (Exception ex) {
         log.error("Cannot evaluate barcode: " + value + ex.getMessage(), ex);
         throw new RuntimeException("Cannot evaluate barcode: " + value + ex.getMessage());
      }

      try {
         // Codes compare case-sensitively except datamatrix; test renders nothing, so img stays
         // null and e is left unchanged.
         if (code.equals("test")) {
            // no barcode
         } else if (code.equals("128")) {
            Barcode128 bar = new Barcode128();
            // The helper's local port is part of the location string given to the barcode writer;
            // both linear types take their width and height from the 128 constants.
            img = bar.writeImageToByteArray( value, "png", "http://localhost:"+WordMLDocument.getHelper().getLocalPort()+"/docmgr/jsp/images/barcodes/", 
                                     BARCODE_128_WIDTH, BARCODE_128_HEIGHT);

            // The width reported to WordML is what the generator's getSize returns after
            // rendering, while the height is the fixed constant.
            actualSizeW = bar.getSize();
            actualSizeH = BARCODE_128_HEIGHT;
         } else if (code.equals("39")) {
            Barcode3of9 bar = new Barcode3of9();
            img = bar.writeImageToByteArray( value, "png", "http://localhost:"+WordMLDocument.getHelper().getLocalPort()+"/docmgr/jsp/images/barcodes/", 
                                     BARCODE_128_WIDTH, BARCODE_128_HEIGHT);

            actualSizeW = bar.getSize();
            actualSizeH = BARCODE_128_HEIGHT;
         } else if (code.toLowerCase().equals("datamatrix")) {
             int dotSize = 1;
             // This first render at dot size 1 only measures the symbol size in dots.
             BarcodeDataMatrix bar = new BarcodeDataMatrix(value, dotSize);
             img = bar.writeImageToByteArray("png");
             int desiredSize = 50;
             int actualSize = bar.getSize();
             // Scales toward a 50-dot image: a symbol of 18 dots gives 50 / 18 = 2, so the image
             // is 36 by 36. A symbol wider than 50 dots falls back to 1.
             dotSize = desiredSize / actualSize;
             if (dotSize < 1) { dotSize = 1;}
             // The system property wordml.datamatrix.dotSize overrides the computed value; a
             // non-numeric value is logged and the computed size kept.
             if (System.getProperty("wordml.datamatrix.dotSize") != null) {
                 try {
                     dotSize = Integer.parseInt(System.getProperty("wordml.datamatrix.dotSize"));
                 } catch (Exception ex){
                     log.error("Cannot read barcodeDotSize: " + System.getProperty("wordml.datamatrix.dotSize"), ex);
                 }
             }
             bar = new BarcodeDataMatrix( value, dotSize );
             img = bar.writeImageToByteArray("png");

             // The reported size is the symbol size times the dot size actually used.
             actualSizeW = bar.getSize()*dotSize;
             actualSizeH = bar.getSize()*dotSize;

         } else {
            log.error("Barcode type not specified!: " + value);
            // Unknown codes escape as RuntimeException, since only BarcodeException is caught
            // below.
            throw new RuntimeException("Barcode type not specified!: " + value);
         }
      } catch (BarcodeException be ) {
         // A BarcodeException is logged and not rethrown; when no image was produced, the element
         // keeps its content.
         log.error("Error while generating barcode: " + be.getMessage(), be);
      }
      // puts the picture
      if (img != null) {
         // replaces the last w:r with a new one, or the picture of an earlier generation
         NodeList children = e.getChildNodes();
         // Keeps the last w:r among e's direct children only; runs after a picture, such as the
         // clear text of a 128 barcode, are removed, so a refresh leaves what a generation gives.
         Node oldR = null;
         for (int i=0; i<children.getLength(); i++) {
            if (children.item(i).getNodeName().equals("w:r")) {
               if (oldR != null && ((Element)oldR).getElementsByTagName("w:pict").getLength() > 0) {
                  e.removeChild(children.item(i--));
               } else {
                  oldR = children.item(i);
               }
            }        
         }
         // The new run replaces that last run in place, or is appended when e has none, so earlier
         // runs stay. The picture name is the Base64 form of code followed by value, so the same
         // barcode always gets the same name.
         Element r = e.getOwnerDocument().createElement("w:r");
         if (oldR == null) {         
            e.appendChild(r);
         } else {
            e.replaceChild(r, oldR);
         }
         // sets the image to that w:r
         setImageToR(img, Base64.encodeString( code + value, false ), actualSizeW, actualSizeH, r);

         // puts the barcode string value as text of the second line (only for 128)
         if (code.equals("128")
             && !"false".equals(System.getProperty("scrittura.wordml.barcode.addClearContent"))) {
            // Only a 128 barcode gets its plain value in an extra run after the picture. Setting
            // the property scrittura.wordml.barcode.addClearContent to false turns this off; any
            // other value, or none, keeps it.
            r = e.getOwnerDocument().createElement("w:r");
            e.appendChild(r);
            setTextToR(value, r);
         }
      }
   }

   /**
    * Sets the text to the element.
    * <p>New lines are turned into line breaks.
    *
    * @param text the string containing a <code>\n</code> for each line break
    */
   public Element setTextToElement(String text, Element e) {
      // prepares a good r
      Element r = createRorPR(e);
      // createRorPR decides which wrapper levels e needs, so the text lands in a new run, or in e
      // itself when e already sits inside a run.
      setTextToR(text, r);
      return r;
   }

   /**
    * Walks up from e itself to the nearest w:p, w:r, w:tc, w:tr or wx:sect and builds only the
    * missing levels under e: wx:sect and w:tc get p/r, w:p gets r, and w:tr gets tc/p/r. New nodes
    * are always appended to e, not to the ancestor found; inside a run, e is returned as is.
    */
   public Element createRorPR(Element e) {
      Element c;
      // e must sit at or below one of the five tags; otherwise the walk reaches the Document node
      // and the cast throws ClassCastException.
      for (c = e; 
           !c.getTagName().equals("w:p") &&
           !c.getTagName().equals("w:r") &&
           !c.getTagName().equals("w:tc") &&
           !c.getTagName().equals("w:tr") &&
           !c.getTagName().equals("wx:sect"); 
           c = (Element)c.getParentNode());
      if (c.getTagName().equals("wx:sect")) {
         Element p = doc.getXml().createElement("w:p");
         e.appendChild(p);
         Element r = doc.getXml().createElement("w:r");
         p.appendChild(r);
         return r;
      } else if (c.getTagName().equals("w:p")) {
         Element r = doc.getXml().createElement("w:r");
         e.appendChild(r);
         return r;
      } else if (c.getTagName().equals("w:tr")) {
         Element tc = doc.getXml().createElement("w:tc");
         e.appendChild(tc);
         Element p = doc.getXml().createElement("w:p");
         tc.appendChild(p);
         Element r = doc.getXml().createElement("w:r");
         p.appendChild(r);
         return r;
      } else if (c.getTagName().equals("w:tc")) {
         Element p = doc.getXml().createElement("w:p");
         e.appendChild(p);
         Element r = doc.getXml().createElement("w:r");
         p.appendChild(r);
         return r;
      } else {
         return e;
      }
   }

   /**
    * Sets the text to an element, resolving the newline as wordml tag.
    *
    * @param value the string containing a <code>\n</code> for each line break
    * @param child the w:r for receiving the text
    */
   public void setTextToR(String value, Node child) {
      // adds the text lines
      Document xml = child.getOwnerDocument();

      // Each newline closes the current w:t and adds a w:br: "a\nb" gives w:t(a), w:br, w:t(b),
      // and "a\n" gives w:t(a), w:br with no trailing w:t. Only \n is recognised; a \r stays
      // inside the text.
      int p = 0;
      String str = value;
      while (p >= 0) {
         p = str.indexOf("\n");
         if (p >= 0) {
            Element e = xml.createElement("w:t");
            child.appendChild(e);
            e.appendChild(xml.createTextNode(str.substring(0, p)));
            child.appendChild(xml.createElement("w:br"));
            str = str.substring(p + 1);
         }
      }
      // A final empty segment, including an empty value, adds no w:t, so an empty string appends
      // nothing to child.
      if (str.length() > 0) {
         Element e = xml.createElement("w:t");
         child.appendChild(e);
         e.appendChild(xml.createTextNode(str));
      }
   }

   /**
    * Adds a binary picture to a w:r element.
    * <p>This method is also called to display barcodes.
    *
    * @param img the binary image
    * @param name the name for the image (any string: the mime type is provided by wordml internal logic)
    * @param width the suggested width
    * @param height the suggested height
    * @param child the w:r to contain the image
    */
   public void setImageToR(byte[] img, String name, int width, int height, Node child) {
      // adds the picture
      Document xml = child.getOwnerDocument();

      Element pict = xml.createElement("w:pict");
      child.appendChild(pict);
      Element binData = xml.createElement("w:binData");
      binData.setAttribute("w:name", "wordml://"+name+".png");
      binData.appendChild( xml.createTextNode(Base64.encodeBytes(img)));
      pict.appendChild(binData);
      Element shape = xml.createElement("v:shape");
      shape.setAttribute("id","_x0000_i1025");
      shape.setAttribute("type","#_x0000_t75");
      // Width and height are written as bare numbers, without units.
      shape.setAttribute("style","width:"+width+";height:"+height);
      pict.appendChild(shape);
      Element imagedata = xml.createElement("v:imagedata");
      imagedata.setAttribute("src", "wordml://"+name+".png");
      imagedata.setAttribute("o:title", name);
      shape.appendChild(imagedata);
   }

   /**
    * Extracts the current value of the element.
    * <p>Calling this method on an empty element should be ok
    *
    * @param e the actual document root
    */
   public String getText(Element e) {
      // A w:t returns its first child's value directly, or null when it has no child; a lone
      // U+2002 is reported as the empty string.
      if (e.getNodeName().equals("w:t")) {
         // extract the single string for pis and links
         Node val = e.getChildNodes().item(0);
         String str = val == null ? null : val.getNodeValue();
         if (str != null && str.length() == 1 && str.charAt(0) == '\u2002') {
            return "";
         } else {
            return str;
         }
      } else {
         // extract the aggregated value for vars (ie. w:r or w:p)
         NodeList children = e.getChildNodes();
         // Any other element concatenates its element children recursively, and w:br and w:cr each
         // add a newline after their own empty text. Example: w:r[w:t(a), w:br, w:t(b)] gives
         // "a\nb", the inverse of setTextToR.
         StringBuffer sb = new StringBuffer();
         for (int i=0; i<children.getLength(); i++) {
            Node c = children.item(i);
            // Text nodes directly under elements other than w:t are ignored, so only w:t content
            // counts.
            if (c instanceof Element) {
               String temp = getText((Element)c);
               if (temp != null && temp.length()>0){
                  sb.append(temp);
               }
               if (c.getNodeName().equals("w:br") || c.getNodeName().equals("w:cr")) {
                  sb.append("\n");
               }
            }
         }
         return sb.toString();
      }
   }

   /**
    * Checks if an element contains some text.
    *
    * @param e the actual document root
    */
   public boolean hasText(Element e) {
      // Mirrors getText but stops at the first hit. Only a w:t holding exactly one U+2002 is
      // blank; any other w:t, even one with no text node, counts as text.
      if (e.getNodeName().equals("w:t")) {
         // checks the single string
         Node val = e.getChildNodes().item(0);
         String str = val == null ? null : val.getNodeValue();
         if (str != null && str.length() == 1 && str.charAt(0) == '\u2002') {
            return false;
         } else {
            return true;
         }
      } else {
         // checks the aggregated value for vars (ie. w:r or w:p)
         NodeList children = e.getChildNodes();
         for (int i=0; i<children.getLength(); i++) {
            Node c = children.item(i);
            if (c instanceof Element) {
               if (hasText((Element)c)) {
                  return true;
               }
            }
         }
         // Elements with no w:t below them, such as w:rPr or w:br, have no text.
         return false;
      }
   }

   /**
    * Builds a w:hlink whose bookmark target is code and which encloses a bookmark named "loc" +
    * code. addErrorReport creates the bookmark named code and links back to "loc" + code, so the
    * report and the failing spot point at each other.
    */
   public Element createErrorLink(String code) {
      Element e = doc.getXml().createElement("w:hlink");
      e.setAttribute("w:bookmark", code);
      Element bookStart = doc.getXml().createElement("aml:annotation");
      // code must be at least five characters long, or substring throws. For "error12" the id is
      // "1000" + "12" = "100012", distinct from the id "12" that addErrorReport gives the
      // report-side bookmark.
      bookStart.setAttribute("aml:id", "1000"+code.substring(5));
      bookStart.setAttribute("w:type", "Word.Bookmark.Start");
      bookStart.setAttribute("w:name", "loc"+code);
      Element bookEnd = doc.getXml().createElement("aml:annotation");
      bookEnd.setAttribute("aml:id", "1000"+code.substring(5));
      bookEnd.setAttribute("w:type", "Word.Bookmark.End");
      bookEnd.setAttribute("w:name", "loc"+code);
      e.appendChild(bookStart);
      e.appendChild(bookEnd);
      return e;
   }

   /**
    * Returns the direct element children that hold visible text, in document order; they stay
    * attached until cleanup detaches and re-adds them.
    */
   public Vector findValueRun(Element e) {
      Vector vect = new Vector();
      NodeList children = e.getChildNodes();
      for (int i=0; i<children.getLength(); i++) {
         if (children.item(i) instanceof Element &&
             hasText((Element)children.item(i))) {
            vect.add(children.item(i));
         }
      }
      return vect;
   }

   /**
    * Sets an error object to a var that did not compute.
    *
    * @param e the element that did not compute
    */
   public void setError(WordMLDocument doc, Element e, String message, WordMLContext.PiGeneration context) {
      // clear its children
      NodeList children = e.getChildNodes();
      // Clearing first makes the ERROR marker replace whatever the element showed.
      while (children.getLength()>0) {
         e.removeChild(children.item(0));
      }

      // generate the error code for context
      String error = context.addLocalError(message);
      // The code returned by the context ties this link to its entry in the report written by
      // addErrorReport.
      Element l;
      e.appendChild(l = doc.getFactory().createErrorLink(error));
      // The run comes from the passed document's factory, and createRorPR places it under the link
      // according to the link's ancestors.
      Element r = doc.getFactory().setTextToElement("ERROR", l);
      Element pstyle = e.getOwnerDocument().createElement("w:rPr");
      Element rstyle = e.getOwnerDocument().createElement("w:rStyle");
      rstyle.setAttribute("w:val", "Hyperlink");
      pstyle.appendChild(rstyle);

      rstyle = e.getOwnerDocument().createElement("w:color");
      rstyle.setAttribute("w:val", "FF9900");
      pstyle.appendChild(rstyle);

      rstyle = e.getOwnerDocument().createElement("w:effect");
      rstyle.setAttribute("w:val", "blink-background");
      pstyle.appendChild(rstyle);

      // The properties go first in the run so they apply to the ERROR text, styling it as a
      // hyperlink with its own colour and a blinking background.
      r.insertBefore(pstyle, r.getFirstChild());
   }

   /**
    * Adds the error report as the first paragraphs of the first section of the body.
    */
   public void addErrorReport(WordMLContext.DocGeneration context) {
      // Assumes the root has a w:body whose first wx:sect child exists; the report goes at the
      // start of that section.
      Element body = getChildByNodeName(doc.getXml().getDocumentElement(), "w:body");
      Element sect = getChildByNodeName(body, "wx:sect");

      HashMap map = context.getErrors();
      // A null error map adds nothing, while an empty map still adds the title and the closing
      // paragraph.
      if (map != null) {
         // add Error found
         Element p = doc.getXml().createElement("w:p");
         Element pPr = doc.getXml().createElement("w:pPr");
         p.appendChild(pPr);
         Element jc = doc.getXml().createElement("w:jc");
         jc.setAttribute("w:val", "center");
         pPr.appendChild(jc);
         // The centred title paragraph becomes the first child of the section.
         sect.insertBefore(p, sect.getFirstChild());

         Element r = doc.getXml().createElement("w:r");
         p.appendChild(r);
         Element rPr = doc.getXml().createElement("w:rPr");
         r.appendChild(rPr);
         Element b = doc.getXml().createElement("w:b");
         rPr.appendChild(b);
         // color
         Element color = doc.getXml().createElement("w:color");
         color.setAttribute("w:val", "FF0000");
         rPr.appendChild(color);
         // size
         color = doc.getXml().createElement("w:sz");
         color.setAttribute("w:val", "48");
         rPr.appendChild(color);
         color = doc.getXml().createElement("w:sz-cs");
         color.setAttribute("w:val", "48");
         rPr.appendChild(color);
         // style
         color = doc.getXml().createElement("w:effect");
         color.setAttribute("w:val", "blink-background");
         rPr.appendChild(color);

         Element t = doc.getXml().createElement("w:t");
         r.appendChild(t);
         t.appendChild( doc.getXml().createTextNode("ERROR FOUND!") );

         // add details, each one right after the title (so numbered backwards)
         Iterator iter = map.entrySet().iterator();
         // Each detail is inserted directly after the title, so later entries land above earlier
         // ones, and counting down from the map size makes the numbers ascend down the page. With
         // entries A, B, C iterated in that order, A is #3, B is #2 above it and C is #1 on top.
         int count = map.size();
         // Captured before any detail is added, end stays the node that followed the title, so the
         // closing empty paragraph comes after all details. It is null for a section that was
         // empty, and insertBefore then appends.
         Node end = p.getNextSibling();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String errorCode = (String)entry.getKey();
            String message = (String)entry.getValue();

            Element p2 = doc.getXml().createElement("w:p");
            sect.insertBefore(p2, p.getNextSibling());

            // Only codes starting with error get a bookmark, named by the code and using the part
            // after the first five characters as its id; it is the target of the link built by
            // createErrorLink.
            if (errorCode.startsWith("error")) {
               Element bookStart = doc.getXml().createElement("aml:annotation");
               bookStart.setAttribute("aml:id", errorCode.substring(5));
               bookStart.setAttribute("w:type", "Word.Bookmark.Start");
               bookStart.setAttribute("w:name", errorCode);
               Element bookEnd = doc.getXml().createElement("aml:annotation");
               bookEnd.setAttribute("aml:id", errorCode.substring(5));
               bookEnd.setAttribute("w:type", "Word.Bookmark.End");
               bookEnd.setAttribute("w:name", errorCode);
               p2.appendChild(bookStart);
               p2.appendChild(bookEnd);
            }

            r = doc.getXml().createElement("w:r");
            p2.appendChild(r);
            rPr = doc.getXml().createElement("w:rPr");
            r.appendChild(rPr);
            // color
            color = doc.getXml().createElement("w:color");
            color.setAttribute("w:val", "FF0000");
            rPr.appendChild(color);
            // size
            color = doc.getXml().createElement("w:sz");
            color.setAttribute("w:val", "20");
            rPr.appendChild(color);
            color = doc.getXml().createElement("w:sz-cs");
            color.setAttribute("w:val", "20");
            rPr.appendChild(color);

            t = doc.getXml().createElement("w:t");
            r.appendChild(t);
            t.appendChild(doc.getXml().createTextNode("Error #" + count-- + ": "+message));

            Element l1 = doc.getXml().createElement("w:hlink");
            // The (jump) link targets the "loc" + code bookmark that createErrorLink placed at the
            // failing element.
            l1.setAttribute("w:bookmark", "loc"+errorCode);
            Element r1 = doc.getXml().createElement("w:r");
            l1.appendChild(r1);
            p2.appendChild(l1);

            rPr = doc.getXml().createElement("w:rPr");
            r1.appendChild(rPr);
            // color
            color = doc.getXml().createElement("w:color");
            color.setAttribute("w:val", "0000FF");
            rPr.appendChild(color);
            // size
            color = doc.getXml().createElement("w:sz");
            color.setAttribute("w:val", "20");
            rPr.appendChild(color);
            color = doc.getXml().createElement("w:sz-cs");
            color.setAttribute("w:val", "20");
            rPr.appendChild(color);

            t = doc.getXml().createElement("w:t");
            r1.appendChild(t);
            t.appendChild(doc.getXml().createTextNode("(jump)"));
         }

         p = doc.getXml().createElement("w:p");
         // An empty paragraph separates the report from the original content.
         sect.insertBefore(p, end);
      }
   }

   /**
    * Zips the platform-default bytes of in as a single entry named A and returns the archive in
    * Base64; decode reverses it.
    */
   private String encode(final String in) {
      // zip
      final byte[] bytes = in.getBytes();
      try {
         final ByteArrayOutputStream os = new ByteArrayOutputStream();
         final ZipOutputStream out = new ZipOutputStream(os);
         out.putNextEntry(new ZipEntry("A"));
         out.write(bytes, 0, bytes.length);
         out.closeEntry();
         out.close();
         return Base64.encodeBytes(os.toByteArray(), false);
      } catch( IOException e) {
         throw new RuntimeException("Cannot zip tree: "+e.getMessage());
      }
   }

   private String decode(final String in) {
      try {
         final ZipInputStream ins = new ZipInputStream(new ByteArrayInputStream(Base64.decode(in)));
         ZipEntry entry = ins.getNextEntry();
         // The buffer is sized from the entry's recorded size, and the bytes become text with the
         // platform default charset, so encode and decode must run with the same charset.
         byte[] bytes = new byte[(int)entry.getSize()];
         ins.read(bytes);
         return new String(bytes);
      } catch( IOException e) {
         throw new RuntimeException("Cannot zip tree: "+e.getMessage());
      }
   }

   /**
    * Undoes handleCondition: each ns0:if and ns0:else with a non-empty body attribute has it
    * Base64-decoded, parsed and removed, and the children of the stored copy are moved into the
    * element. The else list is collected only after the ifs are restored, so else blocks brought
    * back inside an if are handled too.
    */
   void reconstructDocument() {
      Element top = doc.getXml().getDocumentElement();
      NodeList nl = getAllChildrenByNodeName(top, "ns0:if");
      for (int i=0; i<nl.getLength(); i++) {
         Element e = (Element)nl.item(i);
         if (e.getAttribute("body") != null && !e.getAttribute("body").equals("")) {
            String hidden = Base64.decodeToString(e.getAttribute("body"));
            Document doc = parseXml(hidden);
            e.removeAttribute("body");
            // The parsed tree belongs to another document, so the copy of e that handleCondition
            // wrote inside its hiddens wrapper is deep-imported first; the local doc shadows the
            // field, hence this.doc.
            Element root = (Element)this.doc.getXml().importNode( doc.getFirstChild().getFirstChild(), true);
            if (root != null) {
               NodeList children = root.getChildNodes();
               while(children.getLength() != 0) {
                  e.appendChild( root.removeChild(children.item(0)));
               }
            }
         }
      }
      nl = getAllChildrenByNodeName(top, "ns0:else");
      for (int i=0; i<nl.getLength(); i++) {
         Element e = (Element)nl.item(i);
         if (e.getAttribute("body") != null && !e.getAttribute("body").equals("")) {
            String hidden = Base64.decodeToString(e.getAttribute("body"));
            Document doc = parseXml(hidden);
            e.removeAttribute("body");
            Element root = (Element)this.doc.getXml().importNode( doc.getFirstChild().getFirstChild(), true);
            if (root != null) {
               NodeList children = root.getChildNodes();
               while(children.getLength() != 0) {
                  e.appendChild( root.removeChild(children.item(0)));
               }
            }
         }
      }
   }

	/**
	 * Entry point for folding: walks from the document root and wraps any failure in a
	 * RuntimeException that carries only the message.
	 */
	protected void handleFoldedConditions() {
	   try {
	      Element top = doc.getXml().getDocumentElement();
	      handleFoldedConditions(top);
	   } catch (Exception e) {
	      log.error("Error while removing hidden conditions: " + e.getMessage());
	      throw new RuntimeException("Error while removing hidden conditions: " + e.getMessage());
	   }
	}

   /** 
    * Hides the condition in the if structures.
    */
   private void handleCondition(Element e) {
      // prepare an xml
      try {
         // A standalone document with a hiddens root receives a deep copy of e, so the serialized
         // text holds e with its attributes and children.
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         DocumentBuilder db = dbf.newDocumentBuilder();
         Document hidden = db.newDocument();
         Element hiddens = hidden.createElement("hiddens");
         hidden.appendChild( hiddens );

         // propagates the namespaces
         NamedNodeMap attrs = doc.getXml().getDocumentElement().getAttributes();
         // Copying every xmlns: declaration from the original root keeps the prefixes in the copy
         // declared, so the text can be parsed on its own.
         for (int i=0; i<attrs.getLength(); i++) {
            Node node = attrs.item(i);
            if (node.getNodeName().startsWith("xmlns:")) {
               hiddens.setAttribute( node.getNodeName(), node.getNodeValue());
            }
         }
         // transfers the elements
         Element toRemove = (Element)hiddens.getOwnerDocument().importNode(e, true);
         hiddens.appendChild(toRemove);
         // Once copied, e is emptied; its content survives only inside the body attribute until
         // reconstructDocument restores it.
         removeChildren(e);

          StringWriter wr = new StringWriter();
          // Serialized as UTF-8 without indentation, so parsing the text back adds no whitespace
          // text nodes.
          OutputFormat fmt = new OutputFormat(hidden, "UTF-8", false);
          
          XMLSerializer out = new XMLSerializer(wr, fmt);      
          out.serialize(hidden);
          String hiddenText = wr.toString();

         // insert the encoded elements
         e.setAttribute("body", Base64.encodeString(hiddenText));
   		} catch (ParserConfigurationException ex1) {
	         log.error("Error while converting document to String: " + ex1.getMessage(), ex1);
	         throw new RuntimeException("Error while converting document to String: " + ex1.getMessage());
   		} catch (IOException ex) {
	         log.error("Error while converting document to String: " + ex.getMessage(), ex);
	         throw new RuntimeException("Error while converting document to String: " + ex.getMessage());
         }
	}

   /** 
    * Hides the condition in the if structures.
    */
   private void handleFoldedConditions(Element e) {
      // Only ns0:if and ns0:else carrying wasHidding="true" are folded. The marker is removed
      // first, so the stored copy lacks it and a second pass leaves the element alone.
      if ((e.getNodeName().equals("ns0:if") || e.getNodeName().equals("ns0:else"))) {
         if (e.getAttribute("wasHidding") != null && e.getAttribute("wasHidding").equals("true")) {
            e.removeAttribute("wasHidding");
            handleCondition(e);
         }
      }
      // After folding, e has no children, so conditions nested inside it are folded with it rather
      // than separately.
      Node child = e.getFirstChild();
      while (child != null) {
         if (child instanceof Element) {
            handleFoldedConditions((Element)child);
         }
         child = child.getNextSibling();
      }      
    }

   /**
    * Parses text with Xerces into a fully expanded DOM without validation, external DTD loading or
    * external entities. Namespaces are off, so prefixed names such as ns0:if stay plain node
    * names, matching the name comparisons used throughout.
    */
   Document parseXml(String doc) {
     // parsing with default parser
      try {
         StringReader reader = new StringReader(doc);

         DOMParser parser = new DOMParser();
         parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
         parser.setFeature("http://xml.org/sax/features/validation", false);
         parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); // change from default
         parser.setFeature("http://xml.org/sax/features/namespaces", false);
         parser.setFeature("http://apache.org/xml/features/validation/schema", false);
         // external entities are never resolved
         parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
         parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parser.parse(new InputSource(reader));
         
         Document xml = parser.getDocument();
         // Any failure, including a null document, surfaces as a RuntimeException with a fixed
         // message; the cause is only logged.
         if (xml == null) {
            log.error("getXml(): Cannot generate XML");
            throw new RuntimeException("Document is not valid!");
         }
         return xml;
      } catch (Exception e) {
         log.error("getXml(): " + e.getMessage(), e);
         throw new RuntimeException("Invalid XML file");
      }
   }
}
