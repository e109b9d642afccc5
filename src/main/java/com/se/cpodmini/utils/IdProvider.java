package com.se.cpodmini.utils;

import android.content.Context;

import com.se.cpodmini.R;

/**
 * Shared instance that maps use-case ids and battery levels to resource ids. The use-case ids are
 * those of the category picker (7 car, 8 motorbike, 22 moped, 9 bike, 23 snowmobile, 21 stroller,
 * 10 golf bag, 24 bag, 26 skis, 25 other), 11 other, and 19 launched / 20 landed for "mini"
 * trackers. Any other id gets "other".
 */
public class IdProvider {
    private static IdProvider instance;

    /**
     * The ids need no context; the parameter keeps the call shape of the other providers.
     */
    public static IdProvider get(Context context) {
        // Created on first use and then always reused. The context is ignored.
        if (instance == null) {
            instance = new IdProvider();
        }
        return instance;
    }

    /**
     * Drawable id of the small use-case icon. Launched and landed have no small icon, so they use
     * their header icons.
     */
    public int getUsecaseSmallImageId(int usecase) {
        // The default for every id not listed below, including 0 and negative ids.
        int imageId = R.drawable.other;
        switch (usecase) {
            case 7:
                imageId = R.drawable.car;
                break;
            case 8:
                imageId = R.drawable.motorcycle;
                break;
            case 9:
                imageId = R.drawable.bike;
                break;
            case 10:
                imageId = R.drawable.golfbag;
                break;
            case 11:
                imageId = R.drawable.other;
                break;
            case 19:
                imageId = R.drawable.ic_header_launched;
                break;
            case 20:
                imageId = R.drawable.ic_header_landed;
                break;
            case 21:
                imageId = R.drawable.stroller;
                break;
            case 22:
                imageId = R.drawable.moped;
                break;
            case 23:
                imageId = R.drawable.snowmobile;
                break;
            case 24:
                imageId = R.drawable.bag;
                break;
            case 25:
                imageId = R.drawable.other;
                break;
            case 26:
                imageId = R.drawable.skis;
                break;
        }
        return imageId;
    }

    /**
     * String resource id of the use-case name.
     */
    public int getUseCaseNameByUsecase(int usecase) {
        // The default for every id not listed below, as in getUsecaseSmallImageId.
        int nameId = R.string.other;
        switch (usecase) {
            case 7:
                nameId = R.string.car;
                break;
            case 8:
                nameId = R.string.motorbike;
                break;
            case 9:
                nameId = R.string.bike;
                break;
            case 10:
                nameId = R.string.golf_bag;
                break;
            case 11:
                nameId = R.string.other;
                break;
            case 19:
                nameId = R.string.launched;
                break;
            case 20:
                nameId = R.string.landed;
                break;
            case 21:
                nameId = R.string.stroller;
                break;
            case 22:
                nameId = R.string.moped;
                break;
            case 23:
                nameId = R.string.snowmobile;
                break;
            case 24:
                nameId = R.string.bag;
                break;
            case 25:
                nameId = R.string.other;
                break;
            case 26:
                nameId = R.string.skis;
                break;
        }
        return nameId;
    }

    /**
     * Battery icon for the list, by the server's battery status: 1 high, 2 medium, 3 low. Any other
     * level gets the plain battery icon.
     */
    public int getBatteryLevelImageGrey(int batteryLevel) {
        // The icons must stay in the order high, medium, low to match levels 1, 2 and 3.
        return batteryImage(batteryLevel, R.drawable.ic_battery_high_grey, R.drawable.ic_battery_medium_grey, R.drawable.ic_battery_low_grey);
    }

    /**
     * Battery icon for the coloured header, light on the status colour; levels as above.
     */
    public int getBatteryLevelImageWhite(int batteryLevel) {
        return batteryImage(batteryLevel, R.drawable.ic_battery_high_white, R.drawable.ic_battery_medium_white, R.drawable.ic_battery_low_white);
    }

    private int batteryImage(int batteryLevel, int... imageByLevel) {
        // Level n picks icon n-1, so with three icons level 2 gives medium. Levels 0, 4 and any
        // negative level give the plain battery icon.
        return batteryLevel >= 1 && batteryLevel <= imageByLevel.length ? imageByLevel[batteryLevel - 1] : R.drawable.ic_battery;
    }
}
