/*
 * Checks that GpxParser refuses a GPX 1.0 document and a 1.1 document with a non-numeric latitude,
 * giving each its own result, and stores nothing from either.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;

import com.ralrovex.common.GpxParser.GpxException.ParseResult;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {
    private final FeatureStore store = new FeatureStore(RuntimeEnvironment.getApplication());
    /**
     * A DialogHost whose every method answers with the test's FeatureStore, so whatever the parser
     * asks its host for reaches this store.
     */
    private final GpxParser parser = new GpxParser((DialogHost) Proxy.newProxyInstance(DialogHost.class.getClassLoader(),
            new Class<?>[] {DialogHost.class}, (proxy, method, args) -> store));

    private ParseResult parse(String gpx) {
        return parser.parse(new ByteArrayInputStream(gpx.getBytes()), "test");
    }

    @Test
    public void gpx10AndBrokenFilesAreRefused() {
        assertEquals(ParseResult.NotGPX_1_1, parse("<gpx xmlns=\"http://www.topografix.com/GPX/1/0\"><wpt lat=\"60\" lon=\"25\"/></gpx>"));
        assertEquals(ParseResult.ParseError, parse("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"sixty\" lon=\"25\"/></gpx>"));
        // The broken file's only waypoint is not kept either, so a parse error leaves no partial
        // import behind.
        assertEquals(0, store.getFeatures(false).size());
    }
}
