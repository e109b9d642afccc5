/*
 * Builds a Firebase short dynamic link that carries the stored user id and first name plus a
 * tracker's id and name, and shares a link as plain text through a chooser. Both methods use the
 * static context last passed to get, shared by every caller. generateDeepLink casts that context
 * to Activity so the completion listener is tied to it, which means get must have been called with
 * an Activity. The finished short link reaches the caller only through the given listener, which
 * can then pass it to shareIntent.
 */
package com.se.cpodmini.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.se.cpodmini.R;

public class DeeplinkGeneator  {
    private static Context context;
    private static DeeplinkGeneator instance;
    private DeeplinkGeneator(Context context){
        DeeplinkGeneator.context = context;
    }

    public static DeeplinkGeneator get(Context context){
        // The stored context is replaced on every call, even when the instance already exists.
        DeeplinkGeneator.context = context;
        if(instance == null){
            instance = new DeeplinkGeneator(context);
        }
        return instance;
    }

    public void generateDeepLink(String coloocId, String coloocName, OnCompleteListener listener){
        SharedPrefernceManager preferenceManager = new SharedPrefernceManager(context);
        String userId = preferenceManager.getUserId();
        String userName = preferenceManager.getFiestName();
        // Example: main_url + "?userID=42&firstname=Ann&colooc=7&trackerName=Bike", with the
        // values appended exactly as given.
        String deeplink = context.getString(R.string.main_url)+"?userID="+userId+"&firstname="+userName+"&colooc="+coloocId+"&trackerName="+coloocName;
        // Building the short link runs asynchronously; the listener gets a task whose result holds
        // the short link on success.
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse(deeplink))
                .setDomainUriPrefix(context.getString(R.string.domain_prefix))
                .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
                .setIosParameters(new DynamicLink.IosParameters.Builder(context.getString(R.string.ios_package))
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setIpadBundleId(context.getString(R.string.ios_package))
                        .build())
                .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener((Activity)context,listener);
    }

    public static void shareIntent(Uri uri){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,context.getString(R.string.deeplink_subject));
        // The link is appended directly after the share body text, with no separator added.
        sendIntent.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.share_body)+uri);
        context.startActivity(Intent.createChooser(sendIntent, "Share link!"));
    }
}
