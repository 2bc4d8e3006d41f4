/*
 * Parses a batch of VAST tags concurrently. For each tag, a pool task fetches the XML if the
 * source is a URL and processes it into a VASTModel. It then asks the factory for a
 * CacheableVastObject and reports the result or each failure to the listener. Listener callbacks
 * run on pool threads, so callbacks for different tags can overlap and arrive in any order.
 */
package com.zalvebex.caching.vast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.vast.model.VASTModel;
import com.zalvebex.vast.processor.VASTMediaPicker;
import com.zalvebex.vast.processor.VASTProcessor;
import com.zalvebex.vast.util.DefaultMediaPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VastTagParserTask {
    @NonNull private final Context mContext;
    @NonNull private final Listener mListener;
    @NonNull private final ExecutorService mThreadPool;
    @NonNull private final CacheableVastObjectFactory mCacheableVastObjectFactory;

    /**
     * For onParsingError, httpResponseCode is 0 for processing errors and -1 for XML fetch errors.
     * For factory errors it is the HEAD status, or -1 when no status was received.
     */
    public interface Listener {
        public void onTagParsed(CacheableVastObject object);
        public void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo info);
    }

    public VastTagParserTask(@NonNull Context context,
                             @NonNull CacheableVastObjectFactory cacheableVastObjectFactory,
                             @NonNull Listener listener) {
        this.mContext = context;
        this.mListener = listener;
        // At most three tags are handled at once; any further submissions wait in the executor's
        // queue.
        this.mThreadPool = Executors.newFixedThreadPool(3);
        this.mCacheableVastObjectFactory = cacheableVastObjectFactory;
    }

    private class ProcessorRunnable implements Runnable {
        private final ModelParsingInfo info;

        public ProcessorRunnable(@NonNull ModelParsingInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            String vastXml;
            // Any string that URLUtil does not accept as a URL is passed on as XML text.
            if (URLUtil.isValidUrl(info.xmlOrUrl)) {
                vastXml = loadVastXmlFromUrl(info);
            } else {
                vastXml = info.xmlOrUrl;
            }
            VASTModel model = loadModelFromXml(vastXml, info);
            // A null model means loadModelFromXml has already reported the error, so the task
            // stops without a second callback.
            if (model == null) {
                return;
            }

            try {
                CacheableVastObject obj = mCacheableVastObjectFactory.getCacheableObject(model, info);
                mListener.onTagParsed(obj);
            } catch (CacheableVastObjectFactory.VastParsingException e) {
                mListener.onParsingError(e.vastError, e.httpResponseCode, info);
            }
        }
    };

    // parses each tag on the thread pool
    public void doInBackground(List<ModelParsingInfo> modelParsingInfos) {
        // submit returns at once, so this method does not wait for any tag to finish.
        for (ModelParsingInfo info : modelParsingInfos) {
            mThreadPool.submit(new ProcessorRunnable(info));
        }
    }

    @Nullable
    private VASTModel loadModelFromXml(@NonNull String xml, @NonNull ModelParsingInfo info) {
        // A fresh picker and processor are created for each tag, so the model read back through
        // getModel comes only from this tag's processing.
        VASTMediaPicker mediaPicker = new DefaultMediaPicker(mContext);
        VASTProcessor processor = new VASTProcessor(mediaPicker);
        final int error = processor.process(mContext, xml, info.shouldValidateSchema,
                info.processingTimeout);
        if (error == VASTProcessor.ERROR_NONE) {
            return processor.getModel();
        } else {
            // The HTTP code is 0 because no request is made at this stage.
            mListener.onParsingError(error, 0, info);
            return null;
        }
    }

    @Nullable
    private String loadVastXmlFromUrl(@NonNull ModelParsingInfo info) {
        // must call on background thread since getting XML from server requires network
        BufferedReader in = null;
        try {
            URL url = new URL(info.xmlOrUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while((line = in.readLine()) != null) {
                // readLine strips line terminators, so each line, including the last, is
                // re-terminated with the platform separator.
                sb.append(line).append(System.getProperty("line.separator"));
            }
            return sb.toString();
        } catch (Exception e) {
            mListener.onParsingError(100, -1, info);
            return null;
        } finally {
            // A failure to close is ignored so that it does not replace the result already
            // returned.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
