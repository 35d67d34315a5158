/*
 * Stand-in for the bank-gateway host: its XML helpers, on jdom2.
 */
package kd.ebg.egf.common.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class JDomUtils {
    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name) {
        return addChild(parent, new Element(name));
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, name).setText(text);
    }

    /** The child's trimmed text, or null when there is no such child. */
    public static String getChildText(Element parent, String name) {
        return parent.getChildTextTrim(name);
    }

    public static Element string2Root(String xml, String charset) {
        try {
            return new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(Charset.forName(charset))))
                    .getRootElement();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("XML could not be read: " + e.getMessage(), e);
        }
    }

    public static String root2String(Element root, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE).setEncoding(charset)).output(new Document(root.detach()), out);
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException("XML could not be written: " + e.getMessage(), e);
        }
    }
}
