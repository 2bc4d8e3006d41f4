/*
 * Parses the XML with the DOM parser, optionally checks it against vast.xsd, and reads the first
 * Ad under the root element. An InLine ad yields its MediaFile elements. For a Wrapper ad, the
 * VASTAdTagURI is fetched over HTTP and the loop starts again on the fetched text. Every fetch in
 * one process call shares a single deadline, and at most five wrappers are followed. The injected
 * picker only decides whether any media file is usable, and on success the model returned by
 * getModel holds every media file found.
 */
package com.zalvebex.vast.processor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.log.FuseLog;
import com.zalvebex.vast.model.VASTMediaFile;
import com.zalvebex.vast.model.VASTModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Turns a VAST document into a {@link VASTModel}, following Wrapper ads to the InLine ad they
 * point at. process returns 0 or one of the VAST error codes below.
 */
public class VASTProcessor {
    private static final String TAG = "VAST - Processor";
    public static final int ERROR_NONE = 0;
    public static final int ERROR_XML_PARSE = 100;
    public static final int ERROR_SCHEMA_VALIDATION = 101;
    public static final int ERROR_WRAPPER_TIMEOUT = 301;
    public static final int ERROR_WRAPPER_LIMIT = 302;
    public static final int ERROR_NO_ADS = 303;
    public static final int ERROR_NO_SUPPORTED_MEDIA_FILE = 403;
    /**
     * Checked after incrementing, so five wrappers in a row are followed and a sixth returns
     * ERROR_WRAPPER_LIMIT.
     */
    private static final int MAX_WRAPPERS = 5;
    /**
     * Element names stepped through, one level at a time, from the Ad down to its MediaFile
     * elements.
     */
    private static final String[] MEDIA_FILE_PATH = {"InLine", "Creatives", "Creative", "Linear", "MediaFiles", "MediaFile"};

    @NonNull private final VASTMediaPicker mediaPicker;
    /**
     * Reset to null at the start of each process call and set only just before ERROR_NONE is
     * returned, so after a failed run getModel gives null rather than an earlier model.
     */
    @Nullable private VASTModel model;

    public VASTProcessor(@NonNull VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    /**
     * @param xml            the VAST document, null when it could not be fetched
     * @param validateSchema check each document against vast.xsd
     * @param timeoutMs      time allowed for fetching all wrapped documents
     */
    public int process(Context context, @Nullable String xml, boolean validateSchema, long timeoutMs) {
        // One deadline for the whole wrapper chain. For example, with timeoutMs 3000, later
        // fetches get only what is left of those 3000 ms.
        long deadline = System.currentTimeMillis() + timeoutMs;
        int wrappers = 0;
        model = null;
        while (true) {
            Document document = parse(xml);
            // A null or empty xml also ends here. So a first document that could not be fetched is
            // reported as ERROR_XML_PARSE.
            if (document == null) {
                return ERROR_XML_PARSE;
            }
            // Each fetched wrapper document is validated too, not only the first one. Parsing
            // comes first, so xml is non-null here.
            if (validateSchema && !isValid(xml)) {
                return ERROR_SCHEMA_VALIDATION;
            }
            List<Element> ads = children(Collections.singletonList(document.getDocumentElement()), "Ad");
            if (ads.isEmpty()) {
                return ERROR_NO_ADS;
            }
            // Only the first Ad counts, and any further Ad elements are ignored.
            List<Element> level = ads.subList(0, 1);
            List<Element> wrapper = children(level, "Wrapper");
            if (wrapper.isEmpty()) {
                // Narrows the list one element name at a time. If any step finds nothing, the list
                // becomes empty and stays empty, which gives no media files.
                for (String name : MEDIA_FILE_PATH) {
                    level = children(level, name);
                }
                List<VASTMediaFile> mediaFiles = new ArrayList<>();
                for (Element element : level) {
                    // getAttribute returns "" for a missing delivery or type, and the URL text is
                    // trimmed of surrounding whitespace.
                    mediaFiles.add(new VASTMediaFile(element.getTextContent().trim(), element.getAttribute("delivery"),
                            element.getAttribute("type"), intAttribute(element, "width"), intAttribute(element, "height")));
                }
                // The picker's choice is only tested for null. The model keeps the whole list, not
                // just the picked file.
                if (mediaPicker.pickVideo(mediaFiles) == null) {
                    return ERROR_NO_SUPPORTED_MEDIA_FILE;
                }
                model = new VASTModel(mediaFiles);
                return ERROR_NONE;
            }
            if (++wrappers > MAX_WRAPPERS) {
                return ERROR_WRAPPER_LIMIT;
            }
            List<Element> uri = children(wrapper, "VASTAdTagURI");
            // A Wrapper without a VASTAdTagURI, a non-200 answer, a failed fetch and a late fetch
            // all yield null here. Each of these is reported as ERROR_WRAPPER_TIMEOUT.
            xml = uri.isEmpty() ? null : fetch(uri.get(0).getTextContent().trim(), deadline);
            if (xml == null) {
                return ERROR_WRAPPER_TIMEOUT;
            }
        }
    }

    @Nullable
    public VASTModel getModel() {
        return model;
    }

    @Nullable
    private static Document parse(@Nullable String xml) {
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        try {
            // Any exception, such as one from an unclosed element, is logged and turned into null,
            // which process reports as ERROR_XML_PARSE.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            FuseLog.w(TAG, "VAST document is not well-formed", e);
            return null;
        }
    }

    private static boolean isValid(@NonNull String xml) {
        try {
            // Loads vast.xsd from this class's package resources on every call. A schema that
            // fails to load is caught like a failed validation and also gives false.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(VASTProcessor.class.getResource("vast.xsd"))
                    .newValidator().validate(new StreamSource(new StringReader(xml)));
            return true;
        } catch (Exception e) {
            FuseLog.w(TAG, "VAST document does not match the schema", e);
            return false;
        }
    }

    /**
     * The body of {@code url}, or null when it fails or the deadline passes first.
     */
    @Nullable
    private static String fetch(@NonNull String url, long deadline) {
        try {
            // Clamped to Integer.MAX_VALUE because the timeout setters take an int. A deadline
            // already past returns null without connecting.
            int remaining = (int) Math.min(Integer.MAX_VALUE, deadline - System.currentTimeMillis());
            if (remaining <= 0) {
                return null;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read timeouts each get the full remaining time, so together they can
            // run past the deadline. The check after reading catches that case.
            conn.setConnectTimeout(remaining);
            conn.setReadTimeout(remaining);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                // The body is decoded as UTF-8 whatever charset the response declares.
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return System.currentTimeMillis() < deadline ? body : null;
            }
        } catch (Exception e) {
            FuseLog.w(TAG, "Could not fetch wrapped VAST document from " + url, e);
            return null;
        }
    }

    @NonNull
    private static List<Element> children(@NonNull List<Element> parents, @NonNull String name) {
        List<Element> result = new ArrayList<>();
        for (Element parent : parents) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Looks only at direct children, in document order. Names are compared with
                // getNodeName, so a prefixed name such as "vast:Ad" does not match "Ad".
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static int intAttribute(@NonNull Element element, @NonNull String name) {
        try {
            // A missing attribute is "", which fails to parse and gives 0. Whitespace is trimmed,
            // so " 640 " gives 640.
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
