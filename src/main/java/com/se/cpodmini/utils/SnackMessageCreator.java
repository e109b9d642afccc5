/*
 * Builds and shows Material snackbars with white message text, at most five lines, on a background
 * taken from a colour resource. The overloads differ in message type and duration. All but the
 * Spanned one return the shown Snackbar so callers can dismiss or change it.
 */
package com.se.cpodmini.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.se.cpodmini.R;

/**
 * 
 * Helper class for creating and showing snackbar, the application has unified
 * theme on showing snacks, so this class helper can create or show a themed
 * snack
 * 
 *
 */

public class SnackMessageCreator {

	/**
	 * Custom duration in milliseconds, longer than LENGTH_LONG, used only by the
	 * SpannableStringBuilder overload.
	 */
	private static final int LENGTH_LONG_EXTENDED = 8000;


	public static Snackbar createSnackBar(SpannableStringBuilder spannableMsg, View view, Context context, int colorId) {
		Snackbar snackbar = Snackbar.make(view, spannableMsg,
				LENGTH_LONG_EXTENDED);
		ViewGroup snackbarView = (ViewGroup) snackbar.getView();

		// snackbar_text is the message TextView inside the Material Snackbar layout; styling it
		// directly sets the text colour and line limit.
		TextView txtvw = snackbarView.findViewById(R.id.snackbar_text);

		txtvw.setTextColor(Color.WHITE);
		txtvw.setGravity(Gravity.CENTER_HORIZONTAL);
		txtvw.setMaxLines(5);
		// colorId must be a colour resource id, since ContextCompat.getColor resolves it against
		// the given context.
		snackbarView.setBackgroundColor(ContextCompat.getColor(context, colorId));
		snackbar.show();
		return snackbar;

	}

	public static Snackbar createSnackBar(String message, View view, Context context, int colorId) {
		Snackbar snackbar = Snackbar.make(view,message,Snackbar.LENGTH_LONG);
		ViewGroup snackbarView = (ViewGroup) snackbar.getView();

		TextView txtvw = snackbarView.findViewById(R.id.snackbar_text);

		txtvw.setTextColor(Color.WHITE);
		txtvw.setMaxLines(5);
		snackbarView.setBackgroundColor(ContextCompat.getColor(context, colorId));
		snackbar.show();
		return snackbar;


	}
	
	/**
	 * Same styling as the String overload but returns nothing, so the caller cannot dismiss it.
	 */
	public static void createSnackBar(Spanned message, View view, Context context, int colorId) {
		Snackbar snackbar = Snackbar.make(view,message,Snackbar.LENGTH_LONG);
		ViewGroup snackbarView = (ViewGroup) snackbar.getView();

		TextView txtvw = snackbarView.findViewById(R.id.snackbar_text);

		txtvw.setTextColor(Color.WHITE);
		txtvw.setMaxLines(5);
		snackbarView.setBackgroundColor(ContextCompat.getColor(context, colorId));
		snackbar.show();
	}
	/**
	 * LENGTH_INDEFINITE keeps the bar up until it is dismissed, so the caller should keep the
	 * returned Snackbar to close it.
	 */
	public static Snackbar createIndefiniteSnackBar(String message, View view, Context context, int colorId) {
		Snackbar snackbar = Snackbar.make(view,message,Snackbar.LENGTH_INDEFINITE);
		ViewGroup snackbarView = (ViewGroup) snackbar.getView();

		TextView txtvw = snackbarView.findViewById(R.id.snackbar_text);

		txtvw.setTextColor(Color.WHITE);

		txtvw.setMaxLines(5);
		snackbarView.setBackgroundColor(ContextCompat.getColor(context, colorId));
		snackbar.show();
		return snackbar;
	}
}
