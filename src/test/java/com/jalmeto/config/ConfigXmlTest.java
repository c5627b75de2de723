package com.jalmeto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigXmlTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsItemAttributes() throws Exception {
        File file = tmp.newFile(CommonData.ConfigXmlname + ".xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Config><Item server=\"cam.example\""
                + " port=\"8300\" username=\"admin\" password=\"pw\" domain=\"home\" imsi=\"460001\""
                + " information=\"info\" remember=\"TRUE\"/></Config>").getBytes(StandardCharsets.UTF_8));
        ConfigXml config = new ConfigXml();
        config.parseXml(config.getXml(file.getPath()));

        assertEquals("cam.example", config.server);
        assertEquals("8300", config.port);
        assertEquals("admin", config.username);
        assertEquals("pw", config.password);
        assertEquals("home", config.domain);
        assertEquals("460001", config.imsi);
        assertEquals("info", config.information);
        assertTrue(config.rememberPassword);
        assertNull(config.getXml(new File(tmp.getRoot(), "missing.xml").getPath()));
    }
}
