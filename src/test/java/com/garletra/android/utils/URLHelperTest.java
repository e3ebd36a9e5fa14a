/*
 * Checks URLHelper's string rules. getDomainName drops the scheme, port, path and a leading www
 * but keeps other subdomains such as m. normalizeURL keeps the scheme, host, port and path,
 * dropping the query and fragment. getLogoPath appends the domain to a base. Text that doesn't
 * parse, and null, give null.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLHelperTest {

    @Test
    public void givesTheDomainTheNormalisedUrlAndTheLogoPath() {
        String url = "https://www.example.com:8443/login/form?user=a#top";

        assertEquals("example.com", URLHelper.getDomainName(url));
        assertEquals("https://www.example.com:8443/login/form", URLHelper.normalizeURL(url));
        assertEquals("https://logos.example/example.com",
                URLHelper.getLogoPath("https://logos.example/", URLHelper.getDomainName(url)));
    }

    @Test
    public void plainAndBadUrls() {
        assertEquals("m.example.com", URLHelper.getDomainName("http://m.example.com"));
        assertEquals("http://example.com", URLHelper.normalizeURL("http://example.com"));

        assertNull(URLHelper.getDomainName("not a url"));
        assertNull(URLHelper.normalizeURL("not a url"));
        assertNull(URLHelper.getDomainName(null));
        assertNull(URLHelper.getLogoPath(null, "example.com"));
    }
}
