/*
 * Stand-in for oracle.xml.schemavalidator.XSDValidator, which the served xmlparserv2 no longer
 * holds. It hands the work on to the served oracle.xml.parser.schema.XSDValidator: the document's
 * SAX events go through it, and its messages gather in getError().
 */
package oracle.xml.schemavalidator;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLError;

import org.xml.sax.SAXException;

public class XSDValidator
{
    private XMLSchema _schema;
    private XMLError _error = new XMLError();

    public void setSchema(XMLSchema schema)
    {
        _schema = schema;
    }

    public void validate(XMLDocument doc) throws SAXException
    {
        try
        {
            oracle.xml.parser.schema.XSDValidator validator =
                new oracle.xml.parser.schema.XSDValidator();
            validator.setError(_error);
            validator.setXMLSchema(_schema);
            doc.reportSAXEvents(validator);
        }
        catch (XSDException e)
        {
            throw new SAXException(e);
        }
    }

    public XMLError getError()
    {
        return _error;
    }
}
