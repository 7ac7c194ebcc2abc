/*
 * Reads the symbol list aapt wrote to target/aapt/R.txt and checks each resource id two ways: by
 * reflection against the committed R class, and against the runtime resource table. A resource
 * that is added or renumbered in one place but not the other then fails the test.
 */
package com.sydelia.farmersmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The committed R.java and the resource table that aapt compiles stay one. */
public class ResourcesTest extends AppTestCase {

    /** Every resource aapt compiled has the id R.java gives it (R spells "A.B" as A_B). */
    @Test
    public void compiledResourcesKeepTheirIdsInR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
            String[] p = line.split(" ");   // int TYPE NAME 0xVALUE
            // Skips styleable entries and lines that do not start with "int", such as "int[]"
            // lines, because these hold attribute arrays and indexes, not resource ids.
            if (!p[0].equals("int") || p[1].equals("styleable")) {
                continue;
            }
            Field field;
            try {
                field = Class.forName(R.class.getName() + "$" + p[1]).getField(p[2]);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                throw new AssertionError("compiled but not in R: " + line);
            }
            int id = field.getInt(null);
            // The value is decoded as a long and then cast, so a hex id with its top bit set wraps
            // to the matching negative int instead of overflowing Integer.decode.
            assertEquals(line, (int) Long.decode(p[3]).longValue(), id);
            assertEquals(line, p[1], res.getResourceTypeName(id));
            // A resource entry name may contain dots, while its R field uses underscores, so the
            // dots are replaced before comparing.
            assertEquals(line, p[2], res.getResourceEntryName(id).replace('.', '_'));
            checked++;
        }
        // Keeps a missing or nearly empty R.txt from passing with nothing checked.
        assertTrue(checked > 10);
    }
}
