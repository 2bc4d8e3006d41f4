package com.zalvebex.ads.adapters;

import com.zalvebex.util.InAppBillingConnection;

/**
 * Receives the In-App billing connection.
 */
public interface LocalizedPrice {
    /**
     * Implementations get the connection through this call rather than at construction time.
     */
    public void injectIAPBillingConnection(InAppBillingConnection connection);
}
