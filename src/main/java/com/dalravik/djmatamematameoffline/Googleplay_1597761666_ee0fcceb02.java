/*
 * Opens the store page named by a string resource, picking the route by which store the build
 * targets: Amazon from the extracted app id, Samsung from the extracted id, or else Google Play.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1597761666_ee0fcceb02 {
    public void runIntent(Context context) {
        String parsedLink= context.getApplicationContext().getResources().getString(R.string.Googleplay_1597761666_ee0fcceb02_sublink);

        if (MarketLinks.isAmazonStore()) {
            final String appId = MarketLinks.extractAppId(parsedLink);
            // With an empty id there is no link to build, so a short toast is shown instead.
            if (appId.length() > 0)
                MarketLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (MarketLinks.isSamsungStore()) {
            String idSamsung = MarketLinks.extractSamsungId(context, parsedLink);
            // An empty or null Samsung id does nothing, with no toast.
            if ((idSamsung != null) && (!idSamsung.equals(""))) {
                MarketLinks.openLink(context, idSamsung, idSamsung);
            }
        }
        else {
        MarketLinks.openLink(context, "market://" + parsedLink,
                (parsedLink.startsWith("details?") || parsedLink.startsWith("developer?")) ?
                        "http://play.google.com/store/apps/" + parsedLink :
                        parsedLink.startsWith("dev?") ?
                                "https://play.google.com/store/apps/" + parsedLink :
                                "http://play.google.com/store/" + parsedLink);
        }
    }
}
