package com.zalvebex.util;

/**
 * Stand-in for the app store's In-App billing connection, which this library only passes on
 * (see LocalizedPrice). It connects to nothing.
 */
public class InAppBillingConnection {
}
