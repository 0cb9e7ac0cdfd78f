/*
 * Static helpers for store links. The manufacturer checks choose a store, extractPackage pulls the
 * package after "id=", the two builders turn it into Amazon or Samsung link forms, and openLink
 * falls back from an app link to a web link.
 */
package com.dalravik.djmatamematameoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Picks the app store of the device and opens store links in it.
 */
final class MarketLinks {

    private MarketLinks() {
    }

    static boolean isAmazonStore() {
        // Case-insensitive compare against Build.MANUFACTURER, so a device from any other maker
        // gives false in both checks.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsungStore() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package named by the link's "id=" parameter, or "" when it has none.
     */
    private static String extractPackage(String link) {
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        start += 3;
        // "details?id=a.b&hl=en" gives "a.b"; without a following '&' the rest of the link is
        // taken.
        int end = link.indexOf('&', start);
        return (end < 0) ? link.substring(start) : link.substring(start, end);
    }

    /**
     * Turns "details?id=PACKAGE" into the Amazon store's "android?p=PACKAGE", or "" without an id.
     */
    static String extractAppId(String link) {
        String packageName = extractPackage(link);
        // A link without an id gives "" here but null from extractSamsungId, so callers test the
        // two results differently.
        return (packageName.length() > 0) ? "android?p=" + packageName : "";
    }

    /**
     * The Samsung store's link to the package, or null without an id.
     */
    static String extractSamsungId(Context context, String link) {
        String packageName = extractPackage(link);
        return (packageName.length() > 0) ? "samsungapps://ProductDetail/" + packageName : null;
    }

    /**
     * Views the app link, or the web link when no app takes the first.
     */
    static void openLink(Context context, String appLink, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException triggers the fallback; if no app takes the web link
            // either, that exception is thrown to the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }
}
