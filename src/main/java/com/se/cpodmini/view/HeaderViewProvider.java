/*
 * Builds the detail header view for one item from plain values. It inflates a layout and fills in
 * the name, address, time, temperature and altitude, and sets the battery, use-case, sync, share
 * and energy-saving icons from flags and codes. A single shared instance is used, and the context
 * for inflation sits in a static field that the latest get() call overwrites.
 */
package com.se.cpodmini.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.se.cpodmini.R;
import com.se.cpodmini.utils.DateTimeFormattter;
import com.se.cpodmini.utils.IdProvider;

public class HeaderViewProvider {
    private static HeaderViewProvider instance;
    /**
     * Static and shared by every caller, so a header is always inflated with the context passed to
     * the most recent get().
     */
    private static Context context;

    private HeaderViewProvider(Context context){
        HeaderViewProvider.context = context;
    }

    /**
     * The context is replaced on every call even after the instance exists, because the instance
     * keeps no state of its own.
     */
    public static HeaderViewProvider get(Context context){
        HeaderViewProvider.context = context;
        if(instance == null){
            instance = new HeaderViewProvider(context);
        }
        return instance;
    }

    public View inflateHeaderView(int color, String name, String address, String usecaseId, boolean isEnergySaving, int syncStatus, String userType, String permission, boolean isLowBattery,    String temperature, String altitude, int batteryLvl,String updatedAt){
        View convertView;
        // Inflated with no parent and not attached, so the caller must add the returned view to a
        // container.
        convertView = LayoutInflater.from(context).inflate(R.layout.view_header_detail, null ,false);

        RelativeLayout relativeLayout = convertView.findViewById(R.id.rlHeaderWrapper);
        TextView tvName = convertView.findViewById(R.id.tvUsacaseName);
        TextView tvAddress = convertView.findViewById(R.id.tvAddress);
        final ImageView ivUsecase = convertView.findViewById(R.id.ivUsecase);
        final ImageView ivHandle = convertView.findViewById(R.id.ivHandle);
        final ImageView ivSync = convertView.findViewById(R.id.ivSync);
        final ImageView ivShareSmall = convertView.findViewById(R.id.ivShareSmall);
        final ImageView ivBatt = convertView.findViewById(R.id.ivLowBattery);

        final TextView tvTemperature = convertView.findViewById(R.id.tvTemperature);

        final LinearLayout llAltitude = convertView.findViewById(R.id.llAltitude);
        final TextView tvAltitude = convertView.findViewById(R.id.tvAltitude);

        final TextView tvAddressUpdated = convertView.findViewById(R.id.tvAddressUpdatedAt);

        final int battImage = IdProvider.get(context).getBatteryLevelImageWhite(batteryLvl);
        ivBatt.setImageResource(battImage);
        if(isEnergySaving) {
            ivHandle.setVisibility(View.VISIBLE);
        }else{
            ivHandle.setVisibility(View.GONE);
        }

        int chosenType = 0;
        try{
            // A null or non-numeric id throws NumberFormatException, which is ignored and leaves
            // 0. For example, "abc" gives 0, which becomes 11 below.
            chosenType = Integer.parseInt(usecaseId);
        }catch(NumberFormatException e){

        }

        // unknown or missing use case types fall back to "other"
        if(chosenType == 0){
            chosenType = 11;
        }
        int usecaseImageId = R.drawable.ic_header_other;
        // Ids with no case here, such as 12 or 25, keep the ic_header_other default.
        switch(chosenType){
            case 7:
                usecaseImageId = R.drawable.ic_car_haeder;
                break;

            case 8:
                usecaseImageId = R.drawable.ic_header_motorbike;
                break;
            case 9:
                usecaseImageId = R.drawable.ic_header_bike;
                break;
            case 10:
                usecaseImageId = R.drawable.ic_header_golfbag;
                break;
            case 11:
                usecaseImageId = R.drawable.ic_header_other;
                break;
            case 19:
                usecaseImageId = R.drawable.ic_header_launched;
                break;
            case 20:
                usecaseImageId = R.drawable.ic_header_landed;
                break;
            case 21:
                usecaseImageId = R.drawable.ic_header_stroller;
                break;
            case 22:
                usecaseImageId = R.drawable.ic_header_scooter;
                break;
            case 23:
                usecaseImageId = R.drawable.ic_header_snowmobile;
                break;
            case 24:
                usecaseImageId = R.drawable.ic_header_bag;
                break;
            case 26:
                usecaseImageId = R.drawable.ic_header_skis;
                break;
        }

        // color is used as an ARGB color value, not as a color resource id.
        relativeLayout.setBackgroundColor(color);
        // A null, empty or literal "null" name falls back to the app name, and both are shown in
        // upper case.
        if(name != null && !name.isEmpty() && !name.equals("null")) {
            tvName.setText(name.toUpperCase());
        }else{
            tvName.setText(context.getString(R.string.app_name).toUpperCase());
        }

        // The sync icon appears only for status 3 and is hidden for every other value.
        if (syncStatus == 3) {
            ivSync.setVisibility(View.VISIBLE);
        } else {
            ivSync.setVisibility(View.GONE);
        }

        // The small share icon appears only when userType is "SHARED" and permission is "R", and
        // both must be non-null.
        if(userType != null && permission != null&& userType.equals("SHARED") && permission.equals("R")){
            ivShareSmall.setVisibility(View.VISIBLE);
        } else {
            ivShareSmall.setVisibility(View.GONE);
        }


        ivUsecase.setImageResource(usecaseImageId);

        // As with the name, the literal text "null" counts as missing and leaves the field empty.
        if(address != null && !address.equals("null")) {
            // Unlike the other text fields, an empty address is still set here.
            tvAddress.setText(address);
        }
        if(updatedAt != null && !updatedAt.isEmpty() && !updatedAt.equals("null")) {
            tvAddressUpdated.setText(DateTimeFormattter.timestampToRequiredFormat(updatedAt));
        }

        if(temperature != null && !temperature.isEmpty() && !temperature.equals("null")) {
            // Rounds to the nearest whole degree, so "21.6" shows "22 ℃". Text that is not a
            // number makes parseDouble throw, and this method does not catch it.
            tvTemperature.setText((int) Math.round(Double.parseDouble(temperature)) + " ℃");
        }

        // Only the exact text "0" hides the row. "0.0" or "0.4" still shows it, with the value
        // rounded to 0.
        if(altitude != null && !altitude.isEmpty() && !altitude.equals("null") && !altitude.equals("0")) {
            tvAltitude.setText((int) Math.round(Double.parseDouble(altitude)) + "");
            llAltitude.setVisibility(View.VISIBLE);
        } else {
            llAltitude.setVisibility(View.GONE);
        }

        // Fields whose value was missing keep whatever the layout defines.
        return convertView;
    }

}
