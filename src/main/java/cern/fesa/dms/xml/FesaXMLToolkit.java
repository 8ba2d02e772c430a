package cern.fesa.dms.xml;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLError;
import oracle.xml.schemavalidator.XSDValidator;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers over DOM nodes shared by the metamodel, instantiation and timing readers.
 */
public class FesaXMLToolkit {

	/**
	 * Returns the value of the first node the XPath selects from the given node, or null when it
	 * selects nothing. An attribute or text gives its value, an element its text content.
	 */
	public static String getValueAsString(Node node, String xpath)
		throws FesaXMLException {
		try {
			// Only the first selected node counts, in document order.
			Node result = XPathAPI.selectSingleNode(node, xpath);
			if (result == null)
				return null;
			// In DOM, getNodeValue is null for elements and documents, so their concatenated
			// descendant text is used instead.
			if (result.getNodeType() == Node.ELEMENT_NODE
				|| result.getNodeType() == Node.DOCUMENT_NODE)
				return result.getTextContent();
			return result.getNodeValue();
		} catch (TransformerException e) {
			throw new FesaXMLException("Bad XPath " + xpath + ": " + e.getMessage());
		}
	}

	/**
	 * As getValueAsString, read as an integer; a value that is not a number is an error.
	 */
	public static Integer getValueAsInteger(Node node, String xpath)
		throws FesaXMLException {
		String value = getValueAsString(node, xpath);
		if (value == null)
			return null;
		try {
			// Trimmed, so " 4 " reads as 4; "4.0" or an empty value throws.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			throw new FesaXMLException("Not an integer at " + xpath + ": " + value);
		}
	}

	/**
	 * Returns a new document parsed from the printed form of the given one, so that it holds
	 * nothing of the original's state.
	 */
	public static XMLDocument cloneReparse(XMLDocument doc)
		throws FesaXMLException {
		try {
			StringWriter text = new StringWriter();
			PrintWriter out = new PrintWriter(text);
			doc.print(out);
			// Flushed so the whole printed text is in the writer before it is parsed.
			out.flush();
			DOMParser parser = new DOMParser();
			parser.parse(new InputSource(new StringReader(text.toString())));
			return parser.getDocument();
		} catch (IOException e) {
			throw new FesaXMLException(e.getMessage());
		} catch (SAXException e) {
			throw new FesaXMLException(e.getMessage());
		}
	}

	/**
	 * Validates the document against the schema; an invalid document gives an exception with
	 * one validator message a line.
	 */
	public static void validate(XMLDocument doc, XMLSchema schema)
		throws FesaXMLException {
		try {
			XSDValidator validator = new XSDValidator();
			validator.setSchema(schema);
			validator.validate(doc);
			// An invalid document doesn't throw here; its messages collect in the validator's
			// error, so their count decides.
			XMLError error = validator.getError();
			int errnum = error.getNumMessages();
			if (errnum > 0) {
				StringBuffer s = new StringBuffer("Document is invalid:\n");
				for (int i = 0; i < errnum; i++) {
					s.append(error.formatErrorMesg(i) + "\n");
				}
				throw new FesaXMLException(s.toString());
			}
		} catch (SAXException e) {
			throw new FesaXMLException(e.getMessage());
		}
	}

	/**
	 * Prints the element and its content as XML.
	 */
	public static void display(Element elem, PrintStream out) {
		try {
			// An identity transform with indenting; failures print a stack trace rather than
			// propagate.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(elem), new StreamResult(out));
			out.flush();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Returns the absolute path of the element, each step with its position among the siblings of
	 * the same name, e.g. /equipment-model[1]/interface[1]/get-property[2].
	 */
	public static String getXPath(Element elem) {
		StringBuffer path = new StringBuffer();
		// Climbs only through elements, so the path stops below the document node and starts at
		// the root element.
		for (Node node = elem; node != null && node.getNodeType() == Node.ELEMENT_NODE;
			 node = node.getParentNode()) {
			// Counts earlier element siblings of the same name, 1-based as in XPath: one earlier
			// get-property gives get-property[2].
			int position = 1;
			for (Node sibling = node.getPreviousSibling(); sibling != null;
				 sibling = sibling.getPreviousSibling()) {
				if (sibling.getNodeType() == Node.ELEMENT_NODE
					&& sibling.getNodeName().equals(node.getNodeName()))
					position++;
			}
			// Prepended, since the walk runs from the element up to the root.
			path.insert(0, "/" + node.getNodeName() + "[" + position + "]");
		}
		return path.toString();
	}
}
