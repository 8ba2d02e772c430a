/*
 * Exercises FesaXMLToolkit's XPath value reads, document copying, schema validation and XPath
 * building on small inline documents. Validation uses a schema built with XSDBuilder from the
 * SCHEMA string. Each test parses its own documents, so the tests share no state.
 */
package cern.fesa.dms.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class FesaXMLToolkitTest {

	/**
	 * A unit must hold one or more dev elements, each with integer content and a required name
	 * attribute, which lets one document break two rules at once.
	 */
	private static final String SCHEMA =
		"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
		+ "<xs:element name='unit'><xs:complexType><xs:sequence>"
		+ "<xs:element name='dev' maxOccurs='unbounded'><xs:complexType>"
		+ "<xs:simpleContent><xs:extension base='xs:integer'>"
		+ "<xs:attribute name='name' type='xs:string' use='required'/>"
		+ "</xs:extension></xs:simpleContent></xs:complexType></xs:element>"
		+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";

	static XMLDocument parse(String xml) throws Exception {
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new StringReader(xml)));
		return parser.getDocument();
	}

	private static XMLSchema schema() throws Exception {
		return new XSDBuilder().build(new InputSource(new StringReader(SCHEMA)));
	}

	@Test
	public void valuesComeFromTheFirstMatchOrAreNull() throws Exception {
		// The second dev holds 8 with spaces around it, and the integer read is still expected to
		// give 8.
		XMLDocument doc = parse("<unit><dev name='a'>7</dev><dev name='b'> 8 </dev></unit>");
		// Where the XPath matches several nodes, the first one gives the value: a, not b.
		assertEquals("a", FesaXMLToolkit.getValueAsString(doc, "//dev/@name"));
		assertEquals("7", FesaXMLToolkit.getValueAsString(doc, "//dev"));
		assertEquals(Integer.valueOf(8), FesaXMLToolkit.getValueAsInteger(doc, "//dev[2]/text()"));
		// A missing attribute or element gives null, both as a string and as an integer.
		assertNull(FesaXMLToolkit.getValueAsString(doc, "//dev/@missing"));
		assertNull(FesaXMLToolkit.getValueAsInteger(doc, "//nothing"));
	}

	@Test
	public void aBadXPathOrANonNumberIsAnError() throws Exception {
		XMLDocument doc = parse("<unit><dev name='a'>7</dev></unit>");
		// A malformed XPath and a value that is not a number must both raise FesaXMLException.
		try {
			FesaXMLToolkit.getValueAsString(doc, "//dev[");
			fail("bad XPath accepted");
		} catch (FesaXMLException e) {
		}
		try {
			FesaXMLToolkit.getValueAsInteger(doc, "//dev/@name");
			fail("non-number accepted");
		} catch (FesaXMLException e) {
		}
	}

	@Test
	public void cloneReparseGivesAnEqualFreshDocument() throws Exception {
		XMLDocument doc = parse("<unit><dev name='a'>7</dev></unit>");
		// The element added after parsing must appear in the copy, which is a different object, so
		// the copy reflects changes made in memory and not only the parsed text.
		Element added = doc.createElement("dev");
		added.setAttribute("name", "b");
		added.appendChild(doc.createTextNode("9"));
		doc.getDocumentElement().appendChild(added);
		XMLDocument copy = FesaXMLToolkit.cloneReparse(doc);
		assertNotSame(doc, copy);
		assertEquals("9", FesaXMLToolkit.getValueAsString(copy, "//dev[@name='b']"));
		assertEquals(2, copy.getElementsByTagName("dev").getLength());
	}

	@Test
	public void validateAcceptsAValidDocumentAndReportsEachFault() throws Exception {
		FesaXMLToolkit.validate(parse("<unit><dev name='a'>7</dev></unit>"), schema());
		try {
			// The first dev lacks its name and the second holds x instead of an integer; the
			// message must run to at least three lines and mention name.
			FesaXMLToolkit.validate(parse("<unit><dev>7</dev><dev name='b'>x</dev></unit>"),
				schema());
			fail("invalid document accepted");
		} catch (FesaXMLException e) {
			String[] lines = e.getMessage().split("\n");
			assertTrue(e.getMessage(), lines.length >= 3);
			assertTrue(e.getMessage(), e.getMessage().indexOf("name") >= 0);
		}
	}

	@Test
	public void xPathNamesEachStepWithItsPosition() throws Exception {
		// x item(1) is the second x in document order, inside the second dev; positions count only
		// siblings of the same name, so other does not shift dev[2], and selecting the built path
		// returns the same node.
		XMLDocument doc = parse("<unit><dev/><other/><dev><x/><x/></dev></unit>");
		Element x = (Element) doc.getElementsByTagName("x").item(1);
		assertEquals("/unit[1]/dev[2]/x[2]", FesaXMLToolkit.getXPath(x));
		assertEquals(x, org.apache.xpath.XPathAPI.selectSingleNode(doc, FesaXMLToolkit.getXPath(x)));
	}
}
