/*
 * Collects device and app facts for native code: advertising ID and tracking limit, app version,
 * screen metrics, model, OS, locale and WebView user agent. Display metrics are read once and
 * cached, so later size queries return the values from the first call. UpdateAdvertisingInfo must
 * succeed before the advertising getters return real values; until then they log the error and
 * return an empty string or false.
 */
package com.pelrivia.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class HardwareDescriptionProvider {
    private long peer;
    private Activity mainActivity;
    private DisplayMetrics displaymetrics = null;
    private AdvertisingIdClient.Info adIdInfo = null;
    public native void Log(String message);

    HardwareDescriptionProvider(Activity mainActivity_, long self) {
        peer = self;
        mainActivity = mainActivity_;
    }

    private String Capitalize(String s) {
        // Strings shorter than two characters, or null, become empty; otherwise only the first
        // letter is raised, so "acme" gives "Acme".
        if (s == null || s.length() < 2) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    private void UpdateDisplayMetricsIfNeeded() {
        // Filled once and never refreshed, so width and height keep the orientation from the first
        // call.
        if (displaymetrics == null) {
            displaymetrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
    }

    public String GetAdvertisingId() {
        try {
            // FIXME: Can throw exceptions
            return adIdInfo.getId();
        } catch (Exception e) {
            Log(e.toString());
            return "";
        }
    }

    public String GetApplicationVersion() {
        try {
            PackageInfo pInfo = mainActivity.getApplicationContext().getPackageManager()
                    .getPackageInfo(mainActivity.getPackageName(), 0);
            // Result looks like "1.2.0:42"; from API 28 the long version code is used instead of
            // the older int one.
            return pInfo.versionName + ":" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode);
        }
        catch (Exception e) {
            Log("Failed to get application's version");
        }
        return "";
    }

    public float GetDensity() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.density;
    }

    public int GetHeightPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.heightPixels;
    }

    public String GetModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker: model "acme X1" with maker "acme" gives "Acme X1", and model
        // "X1" gives "Acme X1" too.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return Capitalize(model);
        } else {
            return Capitalize(manufacturer) + " " + model;
        }
    }

    public String GetOSName() {
        return String.format("Android %s, SDK %d", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
    }

    public String GetSystemLocale() {
        // For example "en_US"; the country part is empty when the default locale has none.
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    public String GetUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(mainActivity.getApplicationContext());
        }
        catch (Exception | NoClassDefFoundError e) {
            Log(e.toString());
        }
        return "";
    }

    public int GetWidthPixels() {
        UpdateDisplayMetricsIfNeeded();
        return displaymetrics.widthPixels;
    }

    public boolean IsTrackingLimited() {
        try {
            return adIdInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Log(e.toString());
            return false;
        }
    }

    // Return request outcome
    public boolean UpdateAdvertisingInfo() {
        try {
            // This is a blocking call, and the library rejects calls from the main thread; such
            // failures and a missing library class land in the catch and return false.
            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mainActivity.getApplicationContext());
            return true;
        } catch (Exception |NoClassDefFoundError e) {
            Log(e.toString());
        }
        return false;
    }
}
