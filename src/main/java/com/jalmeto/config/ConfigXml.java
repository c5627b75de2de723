/*
 * Loads a configuration file into a string with getXml, then parseXml walks that text with an
 * Android pull parser and copies the attributes of Item elements into the public string fields and
 * the rememberPassword flag. The fields are filled only after parseXml runs; any attribute absent
 * from the text leaves its field as an empty string. During parsing, startElement records the
 * current tag name in key and characters clears it.
 */
package com.jalmeto.config;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;

public class ConfigXml {


    public String server = "";  //服务器地址

    public String port = "";   //端口号

    public String username = "";   //用户名

    public String password = "";     //密码

    public String domain = "";

    public String imsi = "";

    public String information = "";

    private String key = null;

    public boolean rememberPassword = false;


    public ConfigXml() {
    }

    public String getXml(String path) throws IOException {

        String xmlStr = null;
        try {
            File xmlFile = new File(path);
            InputStream ins = new FileInputStream(xmlFile);
            // The buffer is sized from available(), and the file is read with a single read call
            // before being decoded as UTF-8.
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            xmlStr = new String(buffer, "UTF-8");
            ins.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file, is printed and yields null instead of an
            // exception.
            return xmlStr;
        }

        return xmlStr;

    }

    public void parseXml(String xmlStr) {
        // A null xmlStr, as getXml returns on failure, throws NullPointerException here, before
        // any try block.
        InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());
        InputStreamReader xmlreader;
        try {
            xmlreader = new InputStreamReader(inputStream);
        } catch (Exception e) {

            return;
        }
        XmlPullParser parser = Xml.newPullParser();

        int evtType = -1;

        // Any parse error ends the loop silently, keeping whatever fields earlier Item elements
        // had already set.
        try {

            parser.setInput(xmlreader);
            evtType = parser.next();

            // Only START_DOCUMENT, START_TAG and TEXT events are handled; END_TAG falls through
            // the switch, so endElement is never reached from here.
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT: {
                        Log.d("KXmlParser", "起始节点：" + parser.getName());
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        startElement(parser);

                        break;
                    }
                    case XmlPullParser.TEXT: {
                        characters(parser);
                        break;
                    }
                }
                evtType = parser.next();
            }
        } catch (Exception e) {
        }
    }


    public void startElement(XmlPullParser parser) throws Exception {
        key = parser.getName();
        // Only Item tags are read, and with several Item elements the last value of each attribute
        // wins; for example <Item port="8300" remember="TRUE"/> sets port to "8300" and
        // rememberPassword to true.
        if (key.equals("Item")) {
            int count = parser.getAttributeCount();
            Log.d("KXmlParser", "count" + count);
            for (int i = 0; i < count; i++) {
                String name = parser.getAttributeName(i);
                if (name.equals("server")) {
                    server = parser.getAttributeValue(i);
                } else if (name.equals("port")) {
                    port = parser.getAttributeValue(i);
                } else if (name.equals("username")) {
                    username = parser.getAttributeValue(i);
                } else if (name.equals("password")) {
                    password = parser.getAttributeValue(i);
                } else if (name.equals("domain")) {
                    domain = parser.getAttributeValue(i);
                } else if (name.equals("imsi")) {
                    imsi = parser.getAttributeValue(i);
                } else if (name.equals("information")) {
                    information = parser.getAttributeValue(i);
                } else if (name.equals("remember")) {
                    // The match ignores case, so TRUE or True counts; any other value, including
                    // an empty one, sets the flag to false.
                    rememberPassword = parser.getAttributeValue(i).equalsIgnoreCase("true");
                }
            }
        }
    }


    public void characters(XmlPullParser parser) {
        // 取得内容
        String value = parser.getText();
        Log.d("ConfigXml", value);
        // The text is only logged and never stored; clearing key means it names a tag only between
        // a start tag and the next text event.
        key = null;
    }

    public void endElement(XmlPullParser parser) {
        // 读完一个完整元素
    }


}
