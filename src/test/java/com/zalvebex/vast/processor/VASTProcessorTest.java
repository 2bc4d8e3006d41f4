/*
 * Runs VASTProcessor against wrapper tags served by a local TestServer and against an inline tag
 * with extra media files. The first test pins the code returned for each way a wrapper chain can
 * end. The second checks that every MediaFile stays in the model and which one DefaultMediaPicker
 * picks.
 */
package com.zalvebex.vast.processor;

import static com.zalvebex.caching.vast.VastTagParserTaskTest.inlineTag;
import static com.zalvebex.caching.vast.VastTagParserTaskTest.wrapperTag;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalvebex.TestServer;
import com.zalvebex.vast.util.DefaultMediaPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VASTProcessorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(context));

    @Test
    public void wrapperChainsEndInTheirErrors() throws Exception {
        try (TestServer server = new TestServer()) {
            // The wrapper at /loop.xml points back to itself, so following it never reaches an
            // inline ad and the chain ends in 302.
            server.files.put("/loop.xml", wrapperTag(server.url("/loop.xml")).getBytes());
            server.files.put("/empty.xml", "<VAST version=\"3.0\"/>".getBytes());
            assertEquals(302, processor.process(context, wrapperTag(server.url("/loop.xml")), true, 5000));
            assertEquals(301, processor.process(context, wrapperTag(server.url("/missing.xml")), true, 5000));
            // This has the same target as the next line but gives 301 instead of 303, because the
            // last argument is 0 instead of 5000.
            assertEquals(301, processor.process(context, wrapperTag(server.url("/empty.xml")), true, 0));
            assertEquals(303, processor.process(context, wrapperTag(server.url("/empty.xml")), true, 5000));
            // A null tag returns 100.
            assertEquals(100, processor.process(context, null, false, 5000));
        }
    }

    @Test
    public void picksThePlayableFileNearestTheScreen() {
        // The two extra files go before the original mp4, giving three in all; the picker is
        // expected to return the webm.
        String xml = inlineTag("http://127.0.0.1/small.mp4", "video/mp4")
                .replace("<MediaFiles>", "<MediaFiles>"
                        + "<MediaFile delivery=\"progressive\" type=\"video/x-flv\" width=\"320\" height=\"470\">http://127.0.0.1/a.flv</MediaFile>"
                        + "<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"320\" height=\"480\">http://127.0.0.1/near.webm</MediaFile>");
        assertEquals(0, processor.process(context, xml, true, 5000));
        assertEquals(3, processor.getModel().getMediaFiles().size());
        assertEquals("http://127.0.0.1/near.webm",
                new DefaultMediaPicker(context).pickVideo(processor.getModel().getMediaFiles()).getValue());
    }
}
