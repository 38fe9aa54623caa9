// Stand-in for ksoap2-android, which no registry serves here: a SOAP fault the server answered,
// thrown by SoapSerializationEnvelope.getResponse().
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;

    public SoapFault() {
    }

    /** Reads the Fault element the parser is on: faultcode, faultstring and faultactor. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("faultcode".equals(name))
                faultcode = parser.nextText();
            else if ("faultstring".equals(name))
                faultstring = parser.nextText();
            else if ("faultactor".equals(name))
                faultactor = parser.nextText();
            else
                SoapEnvelope.skip(parser);
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "'";
    }
}
