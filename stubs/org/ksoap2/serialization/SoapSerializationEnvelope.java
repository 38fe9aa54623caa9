// Stand-in for ksoap2-android, which no registry serves here: writes a SoapObject as the body of
// the request and reads the reply's body into SoapObjects and SoapPrimitives.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the properties are written in the method's namespace, made the default one. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The reply's result: the only property of the response element (the Result of a .NET
     * method), a Vector when it has several, null when none.
     *
     * @throws SoapFault when the server answered with a fault.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof SoapObject))
            return null;
        SoapObject response = (SoapObject) bodyIn;
        if (response.getPropertyCount() == 0)
            return null;
        if (response.getPropertyCount() == 1)
            return response.getProperty(0);
        Vector<Object> values = new Vector<>();
        for (int i = 0; i < response.getPropertyCount(); i++)
            values.add(response.getProperty(i));
        return values;
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof SoapObject)
            writeObject(writer, (SoapObject) bodyOut);
    }

    private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
        String namespace = object.getNamespace() == null ? "" : object.getNamespace();
        writer.setPrefix(dotNet ? "" : "n0", namespace);
        writer.startTag(namespace, object.getName());
        for (PropertyInfo property : object.properties) {
            String propertyNamespace = property.namespace != null ? property.namespace : dotNet ? namespace : "";
            Object value = property.getValue();
            if (value instanceof SoapObject) {
                writeObject(writer, (SoapObject) value);
                continue;
            }
            writer.startTag(propertyNamespace, property.getName());
            Object type = property.type != null ? property.type : value == null ? null : value.getClass();
            if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                if (type == String.class)
                    writer.attribute(XSI, "type", "d:string");
                else if (type == Integer.class)
                    writer.attribute(XSI, "type", "d:int");
                else if (type == Long.class)
                    writer.attribute(XSI, "type", "d:long");
                else if (type == Boolean.class)
                    writer.attribute(XSI, "type", "d:boolean");
                writer.text(value.toString());
            }
            writer.endTag(propertyNamespace, property.getName());
        }
        writer.endTag(namespace, object.getName());
    }

    /** The response element becomes bodyIn, a SoapObject holding its children. */
    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser, true);
    }

    /**
     * Reads the element the parser is on: one with child elements as a SoapObject (its children
     * as properties), one with text only as a SoapPrimitive, xsi:nil as null.
     */
    private Object readElement(XmlPullParser parser, boolean asObject) throws IOException, XmlPullParserException {
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject object = asObject ? new SoapObject(parser.getNamespace(), parser.getName()) : null;
        String namespace = parser.getNamespace(), name = parser.getName();
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null)
                    object = new SoapObject(namespace, name);
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if (object != null)
            return object;
        return nil ? null : new SoapPrimitive(namespace, name, text.toString());
    }
}
