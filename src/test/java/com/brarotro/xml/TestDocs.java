package com.brarotro.xml;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The one small WordML skeleton that the tests share, and a helper backed by a map of values.
 */
public class TestDocs {

	public static final String HEAD =
		"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
		+ "<?mso-application progid=\"Word.Document\"?>\n"
		+ "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
		+ " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\""
		+ " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
		+ " xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:ns0=\"scrittura\">";

	/** A document whose first section holds body, with extra styles (w:style elements). */
	public static String doc(String styles, String body) {
		return HEAD
			+ "<o:DocumentProperties><o:Title>Test</o:Title><o:LastAuthor>tester</o:LastAuthor></o:DocumentProperties>"
			+ "<w:styles><w:style w:type=\"paragraph\" w:default=\"on\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style>"
			+ styles + "</w:styles>"
			+ "<w:docPr><w:documentProtection w:edit=\"forms\" w:enforcement=\"on\"/></w:docPr>"
			+ "<w:body><wx:sect>" + body + "<w:sectPr/></wx:sect></w:body></w:wordDocument>";
	}

	public static String doc(String body) {
		return doc("", body);
	}

	/** A paragraph with one run of text. */
	public static String p(String text) {
		return "<w:p><w:r><w:t>" + text + "</w:t></w:r></w:p>";
	}

	/**
	 * The caller's part: values from a map (a loop index from the traversal context when the map
	 * holds none, and a literal true, false or integer as itself), conditions and expressions as
	 * value names, sub-templates from a map.
	 */
	public static class MapHelper implements WordMLDocument.WordMLDocumentHelper {
		public final HashMap values = new HashMap();
		public final HashMap templates = new HashMap();

		public WordMLDocument getTemplate(String name) {
			WordMLDocument doc = (WordMLDocument) templates.get(name);
			if (doc == null) {
				throw new RuntimeException("No template " + name);
			}
			return doc;
		}

		public Object getValue(HashMap map, Object pi, String name, WordMLDocument doc) {
			Object value = values.get(name);
			if (value == null && doc.getTraversalContext() != null) {
				value = doc.getTraversalContext().get(name);
			}
			if (value == null && name.matches("true|false|-?[0-9]+")) {
				value = name; // a literal evaluates to itself, as in the application's expressions
			}
			if (value == null) {
				throw new RuntimeException("No value " + name);
			}
			return value;
		}

		public String getLocalPort() {
			return "7001";
		}

		public boolean evaluate(HashMap map, String cond, Object pi, WordMLDocument doc) {
			return Boolean.valueOf(String.valueOf(getValue(map, pi, cond, doc))).booleanValue();
		}

		public boolean runClassTool(Object pi, Element e, WordMLDocument doc) {
			return true;
		}

		public Object evaluateExpression(String expression, Object pi, WordMLDocument doc) {
			return getValue(null, pi, expression, doc);
		}

		public String processOther(String name, String value, Object pi, String user) {
			return null;
		}

		public void prepareContext(HashMap sizeofMap, Object pi) {
		}

		public String setNewValue(WordMLDocument doc, Element e, Object pi, WordMLContext.PiGeneration context, String format) {
			String value = String.valueOf(getValue(context.getMap(), pi, e.getAttribute("name"), doc));
			doc.getFactory().removeChildren(e);
			doc.getFactory().setTextToElement(value, e);
			return value;
		}

		public void setNewValue(WordMLDocument doc, Element e, String pi, WordMLContext.PiGeneration context) {
			setNewValue(doc, e, (Object) pi, context, null);
		}

		public String findVariableName(String name) {
			return "Var " + name;
		}
	}
}
