/*
 * Checks the start screen's last entry and the store link it opens. The link depends on
 * Build.MANUFACTURER: a market link by default, the Amazon and Samsung store schemes for those
 * makers, and the web link when only a browser resolves it. On Amazon, a toast is shown when the
 * link resource holds a developer link instead of an id. launch finds the launcher activity
 * through the package manager as a device would. openStoreLink sets the manufacturer first and
 * returns the data of the started activity, or null.
 */
package com.dalravik.djmatamematameoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private static final String DETAILS = "details?id=com.dalravik.djmatamematameoffline";

    /** Starts the launcher's activity of the manifest. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and then getComponent throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume to visible, so its list is
        // in place when callers read it.
        return Robolectric.buildActivity(main, launcher).setup().get();
    }

    private static String openStoreLink(String manufacturer) throws Exception {
        // MANUFACTURER is a static field that stays set for the rest of the test, so it is set
        // before launch, and each test sets its own.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        Activity activity = launch();
        new Googleplay_1597761666_ee0fcceb02().runIntent(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity also removes the intent it returns, so a second call sees the
        // next one or null.
        return (started == null) ? null : started.getDataString();
    }

    @Test
    public void listsAndOpensTheStoreLink() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        Activity activity = launch();
        ListView list = activity.findViewById(android.R.id.list);
        // The store entry is expected last, so its index is the count minus one.
        int last = list.getAdapter().getCount() - 1;
        assertEquals(activity.getString(R.string.Googleplay_1597761666_ee0fcceb02_title), list.getAdapter().getItem(last));

        shadowOf(list).performItemClick(last);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + DETAILS, started.getDataString());
    }

    @Test
    public void amazonAndSamsungDevicesOpenTheirStores() throws Exception {
        assertEquals("amzn://apps/android?p=com.dalravik.djmatamematameoffline", openStoreLink("Amazon"));
        assertEquals("samsungapps://ProductDetail/com.dalravik.djmatamematameoffline", openStoreLink("samsung"));
    }

    @Test
    public void theWebLinkOpensWhenNoAppTakesTheStoreLink() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an intent that nothing resolves throws instead of
        // being recorded. Only the web intent gets a resolver here, so the test expects the web
        // link to be the one started.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/" + DETAILS;
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

        assertEquals(web, openStoreLink("Google"));
    }

    @Test
    public void anAmazonLinkWithoutAnIdShowsAToast() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        final Activity activity = launch();
        Resources base = activity.getResources();
        // These Resources answer every string id with a developer link, so any string read through
        // them holds no details id.
        final Resources developerLink = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return "developer?name=Dalravik";
            }
        };
        // Only getApplicationContext is replaced, and its result replaces only getResources; the
        // activity's own resources stay real, so the expected toast text is still read correctly.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(activity) {
                    @Override
                    public Resources getResources() {
                        return developerLink;
                    }
                };
            }
        };

        new Googleplay_1597761666_ee0fcceb02().runIntent(context);

        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // No activity may start once the toast is shown.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
