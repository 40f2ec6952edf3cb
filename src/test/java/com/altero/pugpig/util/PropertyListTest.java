/*
 * Parses a plist that nests a string, an integer, a boolean, a real and a date inside dict and
 * array elements, and checks that each one becomes the expected Java type. It then writes the
 * dictionary back with writeToFile and checks that reading the file again gives the same text
 * form. A file that no longer exists reads as null.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
    @Test
    public void readsEachPlistTypeAndRoundTripsThroughWriteToFile() throws Exception {
        File file = File.createTempFile("test", ".plist");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>"
                + "<key>Feeds</key><array><string>http://127.0.0.1/feed</string><integer>3</integer></array>"
                + "<key>Features</key><dict><key>Enable Search</key><true/><key>Scale</key><real>1.5</real></dict>"
                + "<key>Updated</key><date>2020-01-02T03:04:05Z</date>"
                + "</dict></plist>").getBytes("UTF-8"));

        Dictionary dict = (Dictionary)PropertyList.withContentsOfURL(file.toURI().toURL());
        ArrayList feeds = (ArrayList)dict.objectForKey("Feeds");
        assertEquals("http://127.0.0.1/feed", feeds.get(0));
        assertEquals(Integer.valueOf(3), feeds.get(1));
        Dictionary features = (Dictionary)dict.objectForKey("Features");
        assertEquals(Boolean.TRUE, features.objectForKey("Enable Search"));
        assertEquals(Double.valueOf(1.5), features.objectForKey("Scale"));
        assertEquals(new Date(1577934245000L), dict.objectForKey("Updated"));

        dict.writeToFile(file.getPath());
        // The round trip is compared through toString, which checks that every key and value reads
        // back with the same text form.
        assertEquals(dict.toString(), Dictionary.withContentsOfFile(file.getPath()).toString());
        file.delete();
        // Once the file is deleted, withContentsOfFile gives null rather than throwing.
        assertNull(Dictionary.withContentsOfFile(file.getPath()));
    }
}
