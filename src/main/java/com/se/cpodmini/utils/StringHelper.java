package com.se.cpodmini.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.se.cpodmini.R;

import java.util.Locale;

/**
 * Text helpers shared by the screens and the requests.
 */
public class StringHelper {

    /** "cpodmini/&lt;app version&gt; (Android &lt;release&gt;; &lt;model&gt;)", sent with every request. */
    public static String getUserAgent(Context context) {
        // Stays empty when the package lookup fails, which gives "cpodmini/ (Android ...)".
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "cpodmini/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** Whether a number with its country code ("+46...") is a valid phone number. */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            // A null default region means the number must start with "+" and its country code. A
            // number such as "0701234567" fails to parse and gives false.
            return phoneNumberUtil.isValidNumber(phoneNumberUtil.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The dialing code of the SIM's country, or else of the device's locale, such as "+46". */
    public static String getCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lower-case ISO code such as "se", or an empty one when there is
        // no SIM.
        String region = manager != null ? manager.getSimCountryIso() : null;
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        // Region codes are upper case, so "se" becomes "SE" and gives 46. Locale.ROOT keeps the
        // conversion independent of the device language.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ROOT));
        // An unknown or empty region gives code 0, and then only "+" is returned.
        return code == 0 ? "+" : "+" + code;
    }

    /** The label of a position's guard status, the colorStatus 1 to 4 of the tracker's history. */
    public static String getGuardStatusById(Integer colorStatus, Context context) {
        // Null comes back for a null status and for any value outside 1 to 4.
        if (colorStatus == null) {
            return null;
        }
        switch (colorStatus) {
            case 1:
                return context.getString(R.string.guard_status_inside);
            case 2:
                return context.getString(R.string.guard_status_outside);
            case 3:
                return context.getString(R.string.guard_status_none);
            case 4:
                return context.getString(R.string.guard_status_recovery);
            default:
                return null;
        }
    }
}
