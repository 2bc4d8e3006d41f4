package com.zalvebex.data;

/**
 * An offer configured for a network ad; OfferBasedNetworkWrapper only passes it on.
 */
public class Offer {
}
