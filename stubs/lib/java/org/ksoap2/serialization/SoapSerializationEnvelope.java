// Stand-in for ksoap2's SoapSerializationEnvelope: only the members this app calls (dotNet,
// setOutputSoapObject, getResponse), plus writing the SOAP 1.1 request and reading its reply,
// which HttpTransportSE uses.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /** True for .NET services: the method element takes the namespace as its default one. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapPrimitive response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        this.bodyOut = soapObject;
    }

    /** The text of the reply's first ...Result element, or null before a call. */
    public Object getResponse() {
        return response;
    }

    /** The request document: soap:Envelope/soap:Body/method with one element per property. */
    public String writeRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:xsi=\"").append(XSI_NS)
                .append("\" xmlns:xsd=\"").append(XSD_NS)
                .append("\" xmlns:soap=\"").append(ENV_NS).append("\">");
        sb.append("<soap:Body>");
        if (bodyOut != null) {
            String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
            String nsAttr = dotNet ? " xmlns=\"" : " xmlns:n0=\"";
            sb.append('<').append(tag).append(nsAttr).append(escape(bodyOut.namespace, true)).append("\">");
            for (PropertyInfo p : bodyOut.properties) {
                if (p.value == null) {
                    sb.append('<').append(p.name).append(" xsi:nil=\"true\" />");
                } else {
                    sb.append('<').append(p.name).append('>')
                            .append(escape(String.valueOf(p.value), false))
                            .append("</").append(p.name).append('>');
                }
            }
            sb.append("</").append(tag).append('>');
        }
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    /**
     * Reads a reply: the text of the first element inside the Body whose name ends with "Result"
     * becomes the response. A Fault in the Body is thrown as an IOException.
     */
    public void readResponse(String xml) throws IOException, XmlPullParserException {
        response = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        boolean inBody = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Body")) {
                inBody = true;
            } else if (inBody && name.equals("Fault")) {
                throw new IOException("SOAP fault: " + faultString(parser));
            } else if (inBody && name.endsWith("Result")) {
                response = new SoapPrimitive(parser.nextText());
                return;
            }
        }
        throw new XmlPullParserException("No ...Result element in the SOAP reply body");
    }

    private static String faultString(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("faultstring")) {
                return parser.nextText();
            }
        }
        return "";
    }

    /** Escapes text for an element's content or a double-quoted attribute value. */
    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"' && attribute) {
                sb.append("&quot;");
            } else if (c == '\r') {
                sb.append("&#13;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
