package com.zalvebex.ads.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Offer;

import java.util.HashMap;

/**
 * Network adapter whose ad loading and availability checks take into account both the configured
 * offer and an optional campaign offer.
 */
public interface OfferBasedNetworkWrapper {

    /**
     * Custom loading ad logic
     *
     * @param hostActivity       Activity hosting the ad
     * @param networkParameters  Map of String values for the ad network
     * @param defaultOfferData   Currently configured {@link Offer} for the network ad
     * @param campaignOfferData  Offer for Campaign, null if none found
     */
    void loadAd(@NonNull final Activity hostActivity, @NonNull final HashMap<String, String> networkParameters,
                @Nullable final Offer defaultOfferData, @Nullable final Offer campaignOfferData);

    /**
     * Determine if the network has an ad to be shown.
     *
     * @param defaultOfferData   Currently configured {@link Offer} for the network ad
     * @param campaignOfferData  Offer for Campaign, null if none found
     * @return {@code true} if an ad is available
     */
    boolean isAdAvailable(@Nullable Offer defaultOfferData, @Nullable Offer campaignOfferData);
}
