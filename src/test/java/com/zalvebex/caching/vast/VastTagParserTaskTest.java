/*
 * Feeds six parsing inputs through VastTagParserTask, each either inline XML or a URL on a local
 * TestServer. Results are collected by provider id. Each input must end in one listener callback:
 * a parsed object with the file name and the size the server reports, or a VAST error code paired
 * with an HTTP status. The cases cover an inline tag, a wrapper chain, malformed XML, a schema
 * failure, an unsupported type and a missing video.
 */
package com.zalvebex.caching.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvebex.TestServer;
import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.vast.util.DefaultMediaPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VastTagParserTaskTest {

    /**
     * A minimal VAST 2.0 inline ad with one progressive 640x360 media file, whose URL and MIME
     * type are supplied by the caller.
     */
    public static String inlineTag(String videoUrl, String type) {
        return "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"" + type + "\" width=\"640\" height=\"360\">"
                + videoUrl + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * A wrapper ad whose only content is the VASTAdTagURI pointing at tagUrl.
     */
    public static String wrapperTag(String tagUrl) {
        return "<VAST version=\"2.0\"><Ad><Wrapper><VASTAdTagURI>" + tagUrl + "</VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    /**
     * The second argument may be a VAST document or a URL to fetch one from, as the wrapper case
     * shows. The provider id is the key for the result.
     */
    private static ModelParsingInfo info(int providerId, String xmlOrUrl) {
        return new ModelParsingInfo(providerId, xmlOrUrl, true, "serve-" + providerId, null, null,
                false, null, null, 0, 5000);
    }

    @Test
    public void parsesInlineAndWrapperTagsAndReportsEachError() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/ad.mp4", new byte[1234]);
            String inline = inlineTag(server.url("/ad.mp4"), "video/mp4");
            server.files.put("/inline.xml", inline.getBytes());
            server.files.put("/wrapper.xml", wrapperTag(server.url("/inline.xml")).getBytes());

            Map<Integer, String> results = new ConcurrentHashMap<>();
            // One count for each of the six inputs. The await below fails if any input never
            // reaches a callback.
            CountDownLatch done = new CountDownLatch(6);
            VastTagParserTask task = new VastTagParserTask(RuntimeEnvironment.getApplication(),
                    new CacheableVastObjectFactory(new DefaultMediaPicker(RuntimeEnvironment.getApplication())),
                    new VastTagParserTask.Listener() {
                        @Override
                        public void onTagParsed(CacheableVastObject object) {
                            // Records the cached file name and size, for example "ad.mp4 1234" for
                            // the 1234-byte file the server holds.
                            results.put(object.providerId, object.filename + " " + object.fileSize);
                            done.countDown();
                        }

                        @Override
                        public void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo info) {
                            results.put(info.providerId, vastError + " " + httpResponseCode);
                            done.countDown();
                        }
                    });
            // Called directly rather than through execute. The concurrent map and the latch keep
            // the test correct if callbacks arrive on other threads.
            task.doInBackground(Arrays.asList(
                    info(1, inline),
                    info(2, server.url("/wrapper.xml")),
                    info(3, "<VAST version=\"2.0\"><Ad>"),
                    info(4, inline.replace(" width=\"640\"", "")),
                    info(5, inlineTag(server.url("/ad.mp4"), "video/x-flv")),
                    info(6, inlineTag(server.url("/missing.mp4"), "video/mp4"))));

            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals("ad.mp4 1234", results.get(1));
            // The wrapper must resolve to the same video as the inline tag.
            assertEquals("ad.mp4 1234", results.get(2));
            // Truncated XML gives a parse error with no HTTP status.
            assertEquals("100 0", results.get(3));
            // Removing width passes XML parsing but fails vast.xsd validation.
            assertEquals("101 0", results.get(4));
            // video/x-flv is not a type DefaultMediaPicker accepts, so no media file fits.
            assertEquals("403 0", results.get(5));
            // The tag itself parses, but the video URL returns 404. The task reports code 401
            // along with that HTTP status.
            assertEquals("401 404", results.get(6));
        }
    }
}
