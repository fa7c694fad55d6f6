/* Stand-in for the myapps platform's cn.myapps.designtime.common.util.xml.JaxbUtils: a bean as XML (java.beans.XMLEncoder). */
package cn.myapps.designtime.common.util.xml;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class JaxbUtils {

    public static String convertToXml(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out, StandardCharsets.UTF_8.name(), true, 0)) {
            encoder.writeObject(object);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
