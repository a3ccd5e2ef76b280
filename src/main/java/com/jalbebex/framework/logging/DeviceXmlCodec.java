/*
 * Converts between device data and wire formats. encodeDeviceConfig packs a WifiConfig into one
 * URL-encoded string of fixed-width length fields followed by values. parseDevices reads an XML
 * list into RemoteDevice objects through parseDeviceList, parseDevice, readElement and readText,
 * while skipElement consumes any unknown element. Each step starts on a START_TAG and returns with
 * the parser on the matching END_TAG, so the caller's loop can continue. toInputStream turns an
 * XML string into the stream parseDevices expects.
 */
package com.jalbebex.framework.logging;

import android.util.Xml;

import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeviceXmlCodec {

    /**
     * group holds the password's byte length in three digits and pwdGroup holds the SSID's
     * character length in two. The fixed camera value and the six zeros also get two-digit
     * lengths. OPEN puts 0 as the fourth character and any other type puts 2. Example: SSID home,
     * password abc, OPEN gives 1000000030400000000606 followed by abchomecamera000000, before URL
     * encoding. Lengths above 999 or 99 add digits and shift the later fields.
     */
    public static String encodeDeviceConfig(WifiConfig config)
    {
        String group = String.format("%03d", config.getPassword().getBytes().length);
        String pwdGroup = String.format("%02d", config.getSsid().length());
        String ssid = "camera";
        String prefix = "100" + (config.getSecurityType() == WifiConfig.SecurityType.WEP ? "2" : (config.getSecurityType() == WifiConfig.SecurityType.OPEN ? "0" : "2")) + "00" + group + pwdGroup + "0000000" + String.format("%02d", ssid.length()) + String.format("%02d", "000000".length());
        String suffix = config.getSsid() + ssid + "000000";
        String dataGroup = prefix + config.getPassword() + suffix;

        // The logged copy shows HIDDEN where the password goes, and after encoding only the length
        // is logged.
        AppLog.debug("Config device", "Original value: " + prefix + "HIDDEN" + suffix);

        try
        {
            // URL encoding turns spaces into + and other reserved characters into %XX, so the
            // result can be longer than the raw string.
            dataGroup = URLEncoder.encode(dataGroup, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        AppLog.debug("Config device", "Encoded value length: " + dataGroup.length());
        return dataGroup;
    }

    /**
     * UTF-8 is a charset that every Java platform must support, so the catch that leaves null is
     * not expected to run.
     */
    public static InputStream toInputStream(String xmlString)
    {
        InputStream is = null;
        try
        {
            is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * A null encoding lets the parser detect it from the stream, and nextTag moves to the root
     * start tag. The stream is closed in finally, also when parsing throws.
     */
    public static List<RemoteDevice> parseDevices(InputStream in) throws IOException, XmlPullParserException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return parseDeviceList(parser);
        }
        finally
        {
            in.close();
        }
    }

    private static List<RemoteDevice> parseDeviceList(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // The root must be wl, or require throws XmlPullParserException. Child elements are
        // consumed whole, so the first END_TAG this loop sees is the root's own. Each w child
        // becomes one device, other elements are skipped and text between them is ignored.
        parser.require(XmlPullParser.START_TAG, null, "wl");
        List<RemoteDevice> results = new ArrayList<RemoteDevice>();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("w"))
            {
                results.add(parseDevice(parser));
            }
            else
            {
                skipElement(parser);
            }
        }
        return results;
    }

    private static RemoteDevice parseDevice(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "w");
        RemoteDevice device = new RemoteDevice();
        // s sets the address and a sets the id. A repeated child overwrites the earlier value, and
        // a missing one is never set by this method.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("s"))
            {
                device.setDeviceAddress(readElement(parser, "s"));
            }
            else if (name.equals("a"))
            {
                device.setDeviceId(readElement(parser, "a"));
            }
            else
            {
                skipElement(parser);
            }
        }
        return device;
    }

    private static String readElement(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, name);
        String pMacAddress = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, name);
        return pMacAddress;
    }

    /**
     * For an empty element, next already returns its END_TAG and the result is an empty string.
     * Otherwise nextTag moves from the text to the closing tag, and it throws if a child element
     * follows the text.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }

        return result;
    }

    /**
     * Counts nesting from the current START_TAG. For an element x holding an empty y, depth goes
     * 1, 2, 1, 0, and the method returns on x's END_TAG.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
