/*
 * Bundles the inputs for parsing one VAST tag: the tag source, a schema validation flag, the
 * processing timeout, and the per-ad values that are copied into the cached object. The only
 * transformation is converting ttl from seconds to milliseconds.
 */
package com.zalvebex.caching.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

// encapsulates all information needed to parse a vast tag
public class ModelParsingInfo {
    public final int providerId;
    /**
     * VastTagParserTask treats this as a URL when URLUtil accepts it as a valid URL, and otherwise
     * as raw XML.
     */
    @NonNull public final String xmlOrUrl;
    public final boolean shouldValidateSchema;
    @Nullable public final String serveId;
    @Nullable public final Integer campaignId;
    /**
     * Holds milliseconds after construction; null means no ttl was supplied.
     */
    @Nullable public final Integer ttl;
    public final long processingTimeout;
    public final boolean shouldShowPostroll;
    @Nullable public final String endcardScript;
    @Nullable public final String callToAction;
    public final int closeButtonDelay;

    public ModelParsingInfo(int providerId,
                            @NonNull String    xmlOrUrl,
                            boolean shouldValidateSchema,
                            @Nullable  String  serveId,
                            @Nullable  Integer campaignId,
                            @Nullable  Integer ttl,
                            boolean     shouldShowPostroll,
                            @Nullable   String  endcardScript,
                            @Nullable   String  callToAction,
                            int    closeButtonDelay,
                            long   processingTimeout) {
        this.providerId = providerId;
        this.xmlOrUrl = xmlOrUrl;
        this.shouldValidateSchema = shouldValidateSchema;
        this.serveId = serveId;
        this.campaignId = campaignId;
        // For example, 3600 becomes 3600000. A null stays null rather than taking a default.
        this.ttl = ttl != null ? (ttl * 1000) : null;
        this.shouldShowPostroll = shouldShowPostroll;
        this.endcardScript = endcardScript;
        this.callToAction = callToAction;
        this.closeButtonDelay = closeButtonDelay;
        this.processingTimeout = processingTimeout;
    }
}
