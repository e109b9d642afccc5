/*
 * Shows a blocking loader: a dialog that cannot be cancelled, has no title and has a transparent
 * background, playing a looping Lottie animation. show() must run before dismiss(), and
 * isShowing() may be called at any time.
 */
package com.se.cpodmini.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;
import com.se.cpodmini.R;

public class SparaLoaderDialog {
    private Dialog dialog;
    private Context context;
    private LottieAnimationView animationView;

    public void show() {
        // Each call builds a new Dialog and drops the previous reference, so dismiss() only
        // reaches the latest one.
        dialog = new Dialog(context);

        // Window features must be requested before setContentView, so this order is required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.setContentView(R.layout.spara_loader_dialog);
        animationView = dialog.findViewById(R.id.animation_view);
        animationView.setAnimation("animation_hud.json");
        animationView.loop(true);
        animationView.playAnimation();

        dialog.show();

    }

    public void dismiss() {
        // Before the first show(), animationView and dialog are null, so this call throws.
        animationView.clearAnimation();
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public SparaLoaderDialog(Context context) {
        this.context = context;
    }

}
