package com.se.cpodmini.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.se.cpodmini.R;

/**
 * Shared instance that builds map marker icons; each get call replaces the static context used to
 * load the drawables, as in ColorProvider. The markers need Google Play services at run time,
 * since BitmapDescriptorFactory only works once the maps SDK is initialised.
 */
public class IconProvider {
    private static IconProvider instance;
    private static Context context;

    public static IconProvider get(Context context) {
        // The context is replaced on every call, so drawables load from the latest caller's
        // context. The static field keeps that context alive until the next call.
        IconProvider.context = context;
        if (instance == null) {
            instance = new IconProvider();
        }
        return instance;
    }

    /**
     * The use-case icon tinted with the tracker colour.
     */
    public BitmapDescriptor provideMapMarker(String usecase, int color) {
        return BitmapDescriptorFactory.fromBitmap(provideUsecaseBitmap(usecase, color));
    }

    /**
     * The use-case marker with a white badge in its top right corner that shows how many trackers
     * share the position. The parent view is not needed to draw it.
     */
    public BitmapDescriptor provideMapMutipleMarker(String usecase, int color, int count, ViewGroup parent) {
        Bitmap marker = provideUsecaseBitmap(usecase, color);
        // provideUsecaseBitmap returns a new mutable bitmap. A Canvas needs that, and drawing on
        // it changes no shared image.
        Canvas canvas = new Canvas(marker);
        // The badge radius is a quarter of the width. For a 96 px icon that gives radius 24 and
        // centre (72, 24).
        float badgeRadius = marker.getWidth() / 4f;
        float centerX = marker.getWidth() - badgeRadius;
        float centerY = badgeRadius;

        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, badgeRadius, badgePaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text is 1.2 times the badge radius, about 28.8 px for radius 24.
        textPaint.setTextSize(badgeRadius * 1.2f);
        // Ascent is negative, so subtracting half of (descent + ascent) lowers the baseline and
        // centres the digits on the badge.
        canvas.drawText(String.valueOf(count), centerX, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        return BitmapDescriptorFactory.fromBitmap(marker);
    }

    /**
     * The use-case marker with the cell-id icon drawn over its lower right quarter, for positions
     * that come from a cell tower. The parent view is not needed to draw it.
     */
    public BitmapDescriptor provideMapCellIdMarker(String usecase, int color, ViewGroup parent) {
        Bitmap marker = provideUsecaseBitmap(usecase, color);
        Bitmap cellId = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cellid);
        Canvas canvas = new Canvas(marker);
        int width = marker.getWidth();
        int height = marker.getHeight();
        // A null source rect draws the whole cell-id bitmap, scaled into the lower right quarter.
        canvas.drawBitmap(cellId, null, new Rect(width / 2, height / 2, width, height), null);
        return BitmapDescriptorFactory.fromBitmap(marker);
    }

    /**
     * Returns a new bitmap in which every visible pixel of the given bitmap takes the given colour
     * and keeps its alpha. The given bitmap is not changed.
     */
    public Bitmap proivdeColoredIcon(Bitmap bitmap, int color) {
        // ARGB_8888 gives the copy an alpha channel whatever the source's config.
        Bitmap colored = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colored);
        Paint paint = new Paint();
        // With SRC_IN the filter colour shows only where the source pixel has alpha, which keeps
        // the icon's outline.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return colored;
    }

    /**
     * A dot in the colour of the history point's status, as ColorProvider.getColorByStatus maps
     * it. The round_active shape is drawn 48dp wide, since a shape has no bitmap to decode.
     */
    public BitmapDescriptor getHistoryMarkerIcon(int colorStatus) {
        int color = ColorProvider.get(context).getColorByStatus(colorStatus);
        // 48dp converted to pixels: at density 2.0 this is 96 px.
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        Drawable shape = ContextCompat.getDrawable(context, R.drawable.round_active);
        Bitmap dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The bounds must be set before draw, or the shape draws at zero size.
        shape.setBounds(0, 0, size, size);
        shape.draw(new Canvas(dot));
        return BitmapDescriptorFactory.fromBitmap(proivdeColoredIcon(dot, color));
    }

    /**
     * The use case arrives as the category text. As in the tracker list, a category that does not
     * parse falls back to 7 and 0 becomes 10.
     */
    private Bitmap provideUsecaseBitmap(String usecase, int color) {
        int usecaseId = 7;
        try {
            usecaseId = Integer.parseInt(usecase);
            // Category 0 is shown as 10, the golf bag.
            if (usecaseId == 0) {
                usecaseId = 10;
            }
        } catch (NumberFormatException e) {
            // A null or non-numeric category lands here too, since parseInt throws
            // NumberFormatException for both. It draws the car icon.
            usecaseId = 7;
        }
        int imageId = IdProvider.get(context).getUsecaseSmallImageId(usecaseId);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), imageId);
        return proivdeColoredIcon(icon, color);
    }
}
