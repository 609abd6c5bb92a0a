/*
 * Writes two WordML templates into a temporary folder, registers a helper that supplies values and
 * loads templates, then loads the letter, cleans it, generates it and prints the result and its
 * structure. MapHelper resolves every name the same way: from its own map first, then from the
 * document's traversal context, failing when neither has a value. Conditions and expressions go
 * through that same lookup, so each is just a value name. The static builders wordml, p, t and
 * value put the template markup together as strings. The helper has to be registered with
 * setHelper before generateDocument runs.
 */
import com.brarotro.xml.WordMLContext;
import com.brarotro.xml.WordMLDocument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Generates a letter from a small template (a value, an if/else, a loop over a table and an insert
 * of a second template found beside it), then prints the generated WordML and its structure report.
 * After {@code mvn -B -q package -DskipTests}:
 * {@code java -cp "target/classes:target/lib/*" examples/GenerateDocument.java}
 */
public class GenerateDocument {

    /** The caller's part: values from a map, and templates from files in one folder. */
    static class MapHelper implements WordMLDocument.WordMLDocumentHelper {
        /**
         * Filled by main before generation. A key mapped to null counts as present, so its lookup
         * yields null and fails instead of reaching the traversal context.
         */
        final Map<String, Object> values = new HashMap<>();
        /**
         * Template names given to getTemplate are resolved against this folder, e.g.
         * "signature.xml" becomes a file inside it.
         */
        final File folder;

        MapHelper(File folder) {
            this.folder = folder;
        }

        /**
         * The map and pi arguments are ignored; only the name matters for the lookup.
         */
        public Object getValue(HashMap map, Object pi, String name, WordMLDocument doc) {
            // a name the map lacks may be a loop variable, found in the traversal context
            Object value = values.containsKey(name) ? values.get(name) : doc.getTraversalContext().get(name);
            // A name found nowhere stops generation with an exception rather than printing the
            // text "null".
            if (value == null) {
                throw new RuntimeException("No value " + name);
            }
            return value;
        }

        /**
         * Reads the element's name attribute and puts its value in place of the element's
         * children. For example, the placeholder run "client" inside ns0:value becomes the text
         * "Ann Smith".
         */
        public String setNewValue(WordMLDocument doc, Element e, Object pi, WordMLContext.PiGeneration context, String format) {
            String value = String.valueOf(getValue(context.getMap(), pi, e.getAttribute("name"), doc));
            // The placeholder children are dropped before the value text is set.
            doc.getFactory().removeChildren(e);
            doc.getFactory().setTextToElement(value, e);
            return value;
        }

        /**
         * Delegates to the five-argument form with no format.
         */
        public void setNewValue(WordMLDocument doc, Element e, String pi, WordMLContext.PiGeneration context) {
            setNewValue(doc, e, (Object) pi, context, null);
        }

        /**
         * The condition is a value name. Its value is turned into a string and parsed, so only
         * "true" in any case gives true. Here vip is Boolean.FALSE, which gives "false" and so
         * false.
         */
        public boolean evaluate(HashMap map, String cond, Object pi, WordMLDocument doc) {
            return Boolean.parseBoolean(String.valueOf(getValue(map, pi, cond, doc)));
        }

        /**
         * The expression is looked up as a plain name; null is passed for the map because getValue
         * ignores it.
         */
        public Object evaluateExpression(String expression, Object pi, WordMLDocument doc) {
            return getValue(null, pi, expression, doc);
        }

        /**
         * Each call reads the file anew. A failed read is rethrown unchecked with the template
         * name.
         */
        public WordMLDocument getTemplate(String name) {
            File file = new File(folder, name);
            try {
                return new WordMLDocument(file.getPath(), file, true, file.lastModified());
            } catch (IOException e) {
                throw new RuntimeException("No template " + name, e);
            }
        }

        /**
         * Fixed answers: class tools always report success, processOther returns null,
         * prepareContext does nothing, the port is the constant "7001", and variable names map to
         * themselves.
         */
        public boolean runClassTool(Object pi, Element e, WordMLDocument doc) { return true; }
        public String processOther(String name, String value, Object pi, String user) { return null; }
        public void prepareContext(HashMap sizeofMap, Object pi) { }
        public String getLocalPort() { return "7001"; }
        public String findVariableName(String name) { return name; }
    }

    /** A WordML document with the given styles and first section; ns0 is bound to "scrittura". */
    static String wordml(String styles, String body) {
        // The styles go after the default Normal style, and the body goes inside wx:sect ahead of
        // the closing w:sectPr. The ns0 prefix declared here is what the ns0: template elements
        // rely on.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            + "<?mso-application progid=\"Word.Document\"?>\n"
            + "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
            + " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\""
            + " xmlns:o=\"urn:schemas-microsoft-com:office:office\""
            + " xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" xmlns:ns0=\"scrittura\">"
            + "<o:DocumentProperties><o:Title>Example</o:Title></o:DocumentProperties>"
            + "<w:styles><w:style w:type=\"paragraph\" w:default=\"on\" w:styleId=\"Normal\"><w:name w:val=\"Normal\"/></w:style>"
            + styles + "</w:styles><w:body><wx:sect>" + body + "<w:sectPr/></wx:sect></w:body></w:wordDocument>";
    }

    static String p(String content) {
        return "<w:p>" + content + "</w:p>";
    }

    static String t(String text) {
        return "<w:r><w:t>" + text + "</w:t></w:r>";
    }

    /**
     * Keeps the name as a placeholder run inside the element, so the template shows the name until
     * the value replaces it.
     */
    static String value(String name) {
        return "<ns0:value name=\"" + name + "\">" + t(name) + "</ns0:value>";
    }

    static void write(File folder, String name, String wordml) throws IOException {
        File file = new File(folder, name);
        // Registered after the folder; Java deletes registered files in reverse order, so the
        // files go first and the folder is empty when its own turn comes.
        file.deleteOnExit();
        Files.write(file.toPath(), wordml.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        File folder = Files.createTempDirectory("wordml-example").toFile();
        folder.deleteOnExit();
        // The letter uses a value, an if with its else, a loop whose table row shows the loop
        // variable "line", and an insert of signature.xml.
        write(folder, "letter.xml", wordml("",
            p(t("Dear ") + value("client") + t(","))
            + "<ns0:if condition=\"vip\">" + p(t("Thank you for being one of our VIP clients.")) + "</ns0:if>"
            + "<ns0:else>" + p(t("Thank you for your order.")) + "</ns0:else>"
            + "<ns0:loop variable=\"line\" from=\"first\" to=\"lines\"><w:tbl>"
            + "<w:tr><w:tc>" + p(t("Line")) + "</w:tc></w:tr>"
            + "<w:tr><w:tc>" + p(value("line")) + "</w:tc></w:tr></w:tbl></ns0:loop>"
            + p("<ns0:insert path=\"signature.xml\"/>")));
        // Its Signature style is declared in its own styles block, alongside the paragraph that
        // uses it.
        write(folder, "signature.xml", wordml(
            "<w:style w:type=\"paragraph\" w:styleId=\"Signature\"><w:name w:val=\"Signature\"/></w:style>",
            p("<w:pPr><w:pStyle w:val=\"Signature\"/></w:pPr>" + t("Kind regards, ") + value("sender"))));

        MapHelper helper = new MapHelper(folder);
        helper.values.put("client", "Ann Smith");
        helper.values.put("vip", Boolean.FALSE);
        helper.values.put("first", 1);
        helper.values.put("lines", 3);
        helper.values.put("sender", "The Shop");
        // The helper is static on WordMLDocument, so it must be set before generation asks it for
        // values and sub-templates.
        WordMLDocument.setHelper(helper);

        WordMLDocument doc = helper.getTemplate("letter.xml");
        doc.cleanTemplate();
        // pi is the caller's own object, handed back to the helper; sub-templates come from the helper
        doc.generateDocument(null, false, false);
        System.out.println(doc);
        doc.getStructure(System.out);
        System.out.println();
    }
}
