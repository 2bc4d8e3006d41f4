/*
 * Turns a parsed VAST model into a CacheableVastObject. It picks one media file with the injected
 * picker and records that file's location and delivery type on the model. It then sends an HTTP
 * HEAD request to the location to confirm a 200 status and read the content length. Every failure
 * surfaces as a VastParsingException that carries a VAST error code and the HTTP status, or -1
 * when there is no status. The returned object also carries the provider, serve, campaign, ttl and
 * display fields from the ModelParsingInfo.
 */
package com.zalvebex.caching.vast;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.log.FuseLog;
import com.zalvebex.vast.model.VASTMediaFile;
import com.zalvebex.vast.model.VASTModel;
import com.zalvebex.vast.processor.VASTMediaPicker;
import com.zalvebex.vast.processor.VASTProcessor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheableVastObjectFactory {
    private static final String TAG = "VastCache - CacheableVastObjectFactory";
    @NonNull private final VASTMediaPicker mediaPicker;

    public CacheableVastObjectFactory(@NonNull VASTMediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    @NonNull
    public CacheableVastObject getCacheableObject(VASTModel vastModel, ModelParsingInfo info)
            throws VastParsingException {
        VASTMediaFile selectedMediaFile = mediaPicker.pickVideo(vastModel.getMediaFiles());

        // No playable file was chosen, so no request is made and the HTTP code is -1.
        if (selectedMediaFile == null) {
            throw new VastParsingException("No media file found", VASTProcessor.ERROR_NO_SUPPORTED_MEDIA_FILE, -1);
        }

        final String fileLocation = selectedMediaFile.getValue();
        String deliveryType = selectedMediaFile.getDelivery();
        if (!TextUtils.isEmpty(fileLocation)) {
            // The model is updated before the HEAD request, so it keeps the picked location even
            // if the request later fails.
            vastModel.setPickedMediaFileLocation(fileLocation);
            vastModel.setPickedMediaFileDeliveryType(deliveryType);
            HttpURLConnection conn = null;
            try {
                // HEAD request to check availability and size of the media file
                URL url = new URL(fileLocation);
                conn = (HttpURLConnection) url.openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("HEAD");
                // Connecting and reading each time out after 5 seconds, and a timeout lands in the
                // IOException handler.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                // Only exactly 200 passes; other success codes such as 204 are also rejected.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A 404 maps to VAST error 401 and any other status maps to 400; for example
                    // 500 gives 400.
                    int vastError =
                            conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND ? 401 : 400;
                    FuseLog.w(TAG, "Problem creating CacheableVastObject.  " +
                            "Server returned non 200 response code: " + conn.getResponseCode() + " for url: " + fileLocation);
                    throw new VastParsingException("HEAD request returned non 200 response code " + conn.getResponseCode(),
                            vastError, conn.getResponseCode());
                } else {
                    // getContentLength returns -1 when the length header is absent, and that -1 is
                    // passed through as the file size.
                    int filesize = conn.getContentLength();
                    // Takes the text after the last slash, query included, so
                    // ".../ads/clip.mp4?x=1" gives "clip.mp4?x=1". With no slash, lastIndexOf
                    // returns -1 and the whole string is used.
                    String filename = fileLocation.substring(fileLocation.lastIndexOf('/') + 1);
                    return new CacheableVastObject(url, info.providerId, filename, filesize,
                            vastModel, info.serveId, info.campaignId, conn.getResponseCode(), info.ttl,
                            info.shouldShowPostroll, info.endcardScript, info.callToAction, info.closeButtonDelay);
                }
            } catch (IOException e) {
                FuseLog.w(TAG, "Problem creating CachableVastObject for url: " + fileLocation, e);
                throw new VastParsingException("Error occurred getting file info",
                        400, -1, e);
            } finally {
                // Runs on every path, including after the successful result has been built.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            throw new VastParsingException("No file location for found media file", VASTProcessor.ERROR_NO_SUPPORTED_MEDIA_FILE, -1);
        }
    }

    /**
     * A checked exception; callers read vastError and httpResponseCode directly from the public
     * fields.
     */
    class VastParsingException extends Exception {
        public int httpResponseCode;
        public int vastError;

        public VastParsingException(String message, int vastError, int httpResponseCode) {
            super(message);
            this.vastError = vastError;
            this.httpResponseCode = httpResponseCode;
        }
        public VastParsingException(String message, int vastError, int httpResponseCode, IOException e) {
            super(message, e);
            this.httpResponseCode = httpResponseCode;
            this.vastError = vastError;
        }
    }
}
