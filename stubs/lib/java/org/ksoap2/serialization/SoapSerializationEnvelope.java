// Stand-in for ksoap2's SoapSerializationEnvelope: only the members this app calls (dotNet,
// setOutputSoapObject, getResponse), plus writing the SOAP 1.1 request and reading its reply,
// which HttpTransportSE uses.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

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
        int i = 0;
        int depth = 0;
        int bodyDepth = -1;
        while (i < xml.length()) {
            int lt = xml.indexOf('<', i);
            if (lt < 0) {
                break;
            }
            if (xml.startsWith("<?", lt)) {
                i = endOf(xml, "?>", lt);
            } else if (xml.startsWith("<!--", lt)) {
                i = endOf(xml, "-->", lt);
            } else if (xml.startsWith("<![CDATA[", lt)) {
                i = endOf(xml, "]]>", lt);
            } else if (xml.startsWith("<!", lt)) {
                i = tagEnd(xml, lt) + 1;
            } else if (xml.startsWith("</", lt)) {
                i = tagEnd(xml, lt) + 1;
                depth--;
                if (depth < bodyDepth) {
                    bodyDepth = -1;
                }
            } else {
                int gt = tagEnd(xml, lt);
                boolean empty = xml.charAt(gt - 1) == '/';
                String local = localName(xml, lt + 1);
                i = gt + 1;
                if (bodyDepth < 0 && !empty && local.equals("Body")) {
                    bodyDepth = depth + 1;
                } else if (bodyDepth >= 0 && local.equals("Fault")) {
                    throw new IOException("SOAP fault: " + (empty ? "" : faultString(xml, i)));
                } else if (bodyDepth >= 0 && local.endsWith("Result")) {
                    response = new SoapPrimitive(empty ? "" : textUntilClose(xml, i));
                    return;
                }
                if (!empty) {
                    depth++;
                }
            }
        }
        throw new XmlPullParserException("No ...Result element in the SOAP reply body");
    }

    private static String faultString(String xml, int from) throws XmlPullParserException {
        int at = xml.indexOf("faultstring", from);
        if (at < 0) {
            return "";
        }
        int start = tagEnd(xml, at) + 1;
        return textUntilClose(xml, start);
    }

    /** The unescaped text from 'from' up to the end tag that closes the element open there. */
    private static String textUntilClose(String xml, int from) throws XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        int i = from;
        while (true) {
            int lt = xml.indexOf('<', i);
            if (lt < 0) {
                throw new XmlPullParserException("Unclosed element in the SOAP reply");
            }
            text.append(unescape(xml.substring(i, lt)));
            if (xml.startsWith("<![CDATA[", lt)) {
                int end = endOf(xml, "]]>", lt);
                text.append(xml, lt + 9, end - 3);
                i = end;
            } else if (xml.startsWith("<!--", lt)) {
                i = endOf(xml, "-->", lt);
            } else if (xml.startsWith("<?", lt)) {
                i = endOf(xml, "?>", lt);
            } else if (xml.startsWith("</", lt)) {
                i = tagEnd(xml, lt) + 1;
                if (depth == 0) {
                    return text.toString();
                }
                depth--;
            } else {
                int gt = tagEnd(xml, lt);
                if (xml.charAt(gt - 1) != '/') {
                    depth++;
                }
                i = gt + 1;
            }
        }
    }

    private static int endOf(String xml, String end, int from) throws XmlPullParserException {
        int at = xml.indexOf(end, from);
        if (at < 0) {
            throw new XmlPullParserException("Unterminated markup in the SOAP reply");
        }
        return at + end.length();
    }

    /** Index of the '>' that ends the tag starting at 'from', skipping quoted attribute values. */
    private static int tagEnd(String xml, int from) throws XmlPullParserException {
        char quote = 0;
        for (int i = from; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        throw new XmlPullParserException("Unterminated tag in the SOAP reply");
    }

    private static String localName(String xml, int from) {
        int end = from;
        while (end < xml.length()) {
            char c = xml.charAt(end);
            if (Character.isWhitespace(c) || c == '/' || c == '>') {
                break;
            }
            end++;
        }
        String qName = xml.substring(from, end);
        return qName.substring(qName.indexOf(':') + 1);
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

    private static String unescape(String s) throws XmlPullParserException {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s, i, amp);
            int semi = s.indexOf(';', amp);
            if (semi < 0) {
                throw new XmlPullParserException("Bad entity in the SOAP reply");
            }
            String name = s.substring(amp + 1, semi);
            if (name.equals("lt")) {
                sb.append('<');
            } else if (name.equals("gt")) {
                sb.append('>');
            } else if (name.equals("amp")) {
                sb.append('&');
            } else if (name.equals("quot")) {
                sb.append('"');
            } else if (name.equals("apos")) {
                sb.append('\'');
            } else if (name.startsWith("#")) {
                try {
                    int code = name.startsWith("#x") || name.startsWith("#X")
                            ? Integer.parseInt(name.substring(2), 16)
                            : Integer.parseInt(name.substring(1));
                    sb.appendCodePoint(code);
                } catch (IllegalArgumentException e) {
                    throw new XmlPullParserException("Bad character reference &" + name + ";");
                }
            } else {
                throw new XmlPullParserException("Unknown entity &" + name + ";");
            }
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        sb.append(s, i, s.length());
        return sb.toString();
    }
}
