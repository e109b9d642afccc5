/*
 * Shows one person a tracker is shared with, and lets the owner grant or take back write
 * permission with a switch. bind picks the layout from the receiver type: type 2 shows the full
 * name and the permission switch, and any other type shows the name and the mobile number.
 * Toggling the switch sends the new permission through ApiManager. On success the value is stored
 * on the item, and on failure the row is bound again so the switch returns to the stored value.
 * The remove icon passes the item and position to the section's listener.
 */
package com.se.cpodmini.adapter.viewholder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.se.cpodmini.R;
import com.se.cpodmini.model.FriendList;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.view.ShareSection;

import org.json.JSONObject;

public class ShareHolder extends RecyclerView.ViewHolder {

    private TextView tvFirstName, tvLastName;
    private ImageView ivShareFriend;
    private TextView tvMobile,adminPrevilageTextView;
    private Switch swAdminPrivilages;


    public ShareHolder(View itemView) {
        super(itemView);
        tvFirstName = itemView.findViewById(R.id.tvFnameSh);
        ivShareFriend = itemView.findViewById(R.id.ivShareFriend);
        swAdminPrivilages=itemView.findViewById(R.id.swAdminPrivilages);
        tvMobile = itemView.findViewById(R.id.tvMobile);
        adminPrevilageTextView=itemView.findViewById(R.id.adminPrevilageTextView);
    }

    public void bind(final Context context,final FriendList item, final int position, final ShareSection.OnShareListInteractionListener mListener, final String coloocId, final String userRole) {
      // The item shown, so a failed update restores only a row that still shows it.
      swAdminPrivilages.setTag(item);
      if(item.getReceiverType()==2) {
          tvFirstName.setText(item.getFirstName()+" "+item.getLastName());
          swAdminPrivilages.setVisibility(View.VISIBLE);
          adminPrevilageTextView.setVisibility(View.VISIBLE);
          tvMobile.setVisibility(View.GONE);
          // The listener is cleared before setChecked, so setting the stored state during bind,
          // including the rebind after a failure, sends no update request.
          swAdminPrivilages.setOnCheckedChangeListener(null);
          // userRole must not be null, and the match is case-sensitive, so only exactly "OWNER"
          // enables the switch.
          if(userRole.equals("OWNER")){
              if (item.getUserPermission()!=null && item.getUserPermission().equals("W")) {
                  swAdminPrivilages.setChecked(true);
              }
              else{
                  swAdminPrivilages.setChecked(false);
              }
              swAdminPrivilages.setEnabled(true);
              swAdminPrivilages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                  @Override
                  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                      // Checked maps to "W" and unchecked to "R", the same rule the code above
                      // uses to decide what shows as checked.
                      String userPermission= isChecked?"W":"R";
                      // The item and the new value are captured now, so the success listener
                      // updates the item that was shown when the user toggled, even if the row has
                      // been reused since.
                      ApiManager.getInstance(context).updateAdminPrivilleadges(coloocId,item.getId()+"",userPermission,userPermissionSuccessListener(item,userPermission), userPermissionErrorListener(context,item,position,mListener,coloocId,userRole),context);
                  }
              });
          }
          else{
              // A user other than the owner sees the permission on a disabled switch.
              swAdminPrivilages.setChecked(item.getUserPermission()!=null && item.getUserPermission().equals("W"));
              swAdminPrivilages.setEnabled(false);
          }
      }
      else {

          tvFirstName.setText(item.getName());
          swAdminPrivilages.setVisibility(View.GONE);
          adminPrevilageTextView.setVisibility(View.GONE);
          tvMobile.setVisibility(View.VISIBLE);
          tvMobile.setText(item.getMobile());
      }
            // Replaced on every bind, so a reused row removes the item it currently shows.
            ivShareFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onRemoveButtonClickListener(item, position);
                }
            });

    }

    /**
     * On a failure the row, if it still shows the item, is bound again and so shows the stored
     * permission.
     */
    private Response.ErrorListener userPermissionErrorListener(final Context context, final FriendList item, final int position, final ShareSection.OnShareListInteractionListener mListener, final String coloocId, final String userRole) {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (swAdminPrivilages.getTag() == item) {
                    // Rebinding clears the switch listener before setting the stored value, so
                    // restoring the switch does not send a second request.
                    bind(context, item, position, mListener, coloocId, userRole);
                }
            }
        };
    }

    /**
     * The item is changed locally only after the server accepts the request; the switch already
     * shows the new value, so nothing is redrawn.
     */
    private Response.Listener<JSONObject> userPermissionSuccessListener(final FriendList friend, final String userPermission) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("res-->", response.toString());
                friend.setUserPermission(userPermission);
            }
        };
    }
}
