/*
 * Checks that APIVersion parses dotted strings, prints them back unchanged and returns these exact
 * compareTo values, not just their signs.
 */
package com.zalvebex.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class APIVersionTest {

    @Test
    public void parsesComparesAndPrintsVersions() {
        APIVersion version = new APIVersion("1.2.3");
        assertEquals("1.2.3", version.toString());
        assertEquals(-2, new APIVersion("1.2").compareTo(new APIVersion(1, 3)));
        assertEquals(3, version.compareTo(new APIVersion(1, 2, 0)));
        // A two-part version compares equal to the same version with a trailing zero part.
        assertEquals(0, new APIVersion("1.2").compareTo(new APIVersion("1.2.0")));
        assertEquals(-3, new APIVersion("1.0").compareTo(new APIVersion("1.0.5")));
    }
}
