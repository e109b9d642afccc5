/*
 * Shows the people a tracker is shared with or sends SMS to, and lets the user change that from
 * each row. App-user receivers (receiver type 2) get a name, a share or stop-sharing icon and a
 * permission switch, which has a live listener only when the viewer is an OWNER. Other receivers
 * show a name and mobile number with a remove icon. Taps send Volley requests, either through
 * ApiManager or as StringRequests built in this class, and each success listener updates or
 * removes the entry it captured when its request was built, then redraws. The coloocId and
 * userType given at construction apply to every row.
 */
package com.se.cpodmini.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.se.cpodmini.MyVolley;
import com.se.cpodmini.R;
import com.se.cpodmini.model.FriendList;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.ConfigURL;
import com.se.cpodmini.utils.SharedPrefernceManager;
import com.se.cpodmini.utils.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListAdapter extends ArrayAdapter<FriendList> {

    private Context context;
    private List<FriendList> items;
    /**
     * Provides the user id that is logged and the colooc access token used in the bearer header of
     * the requests built in this class.
     */
    private SharedPrefernceManager mPrefernceManager;
    /**
     * Set on each share-icon tap; each response listener keeps the entry that was selected when
     * its request was sent.
     */
    FriendList selectedFriend;
    /**
     * Entry of the row bound most recently; the row listeners look entries up again by position
     * instead of reading this field.
     */
    FriendList currentItem;
    /**
     * Tracker whose sharing list is shown; every share, stop and permission request carries it.
     */
    private String coloocId;
    /**
     * Viewer's role; only OWNER enables the permission switch, and equals is called on it, so it
     * must be non-null.
     */
    private String userType;

    public FriendListAdapter(Context context, int resId, List<FriendList> objects, String coloocId, String userType) {
        super(context, resId, objects);
        this.context = context;
        this.items = objects;
        mPrefernceManager = new SharedPrefernceManager(this.context);
        this.coloocId = coloocId;
        this.userType = userType;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        currentItem = new FriendList();
        // Entry for this row, taken from the list shared with the superclass.
        currentItem = items.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.friend_list_item, null);
            holder.tvFirstName = convertView.findViewById(R.id.tvFnameSh);
            holder.ivShareFriend = convertView.findViewById(R.id.ivShareFriend);
            holder.swAdminPrivilages = convertView.findViewById(R.id.swAdminPrivilages);
            holder.tvMobile = convertView.findViewById(R.id.tvMobile);
            holder.adminPrevilageTextView = convertView.findViewById(R.id.adminPrevilageTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is stored on the switch so that its listener reads the row's current entry
        // after the view has been recycled for another position.
        holder.swAdminPrivilages.setTag(position);
        // As the tap below reads it: shared 0 offers to share, anything else to stop or remove.
        holder.ivShareFriend.setImageResource(currentItem.getShared() != null && currentItem.getShared() == 0
                ? android.R.drawable.ic_menu_share : android.R.drawable.ic_menu_delete);
        // Receiver type 2 is laid out as an app user with the permission switch; every other type
        // is laid out as an SMS receiver with a mobile number.
        if (currentItem.getReceiverType() == 2) {
            holder.tvFirstName.setText(currentItem.getFirstName() + " " + currentItem.getLastName());
            holder.swAdminPrivilages.setVisibility(View.VISIBLE);
            holder.adminPrevilageTextView.setVisibility(View.VISIBLE);
            holder.tvMobile.setVisibility(View.GONE);
            // The old listener is cleared before setChecked, so restoring the saved state on a
            // recycled row does not fire a permission request for another entry.
            holder.swAdminPrivilages.setOnCheckedChangeListener(null);
            // Only an owner gets a listener, others see the permission switch disabled; a "W"
            // permission means write access and shows the switch on.
            if (userType.equals("OWNER")) {
                if (currentItem.getUserPermission() != null && currentItem.getUserPermission().equals("W")) {

                    holder.swAdminPrivilages.setChecked(true);
                } else {
                    holder.swAdminPrivilages.setChecked(false);
                }
                holder.swAdminPrivilages.setEnabled(true);
                holder.swAdminPrivilages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Uses the position set at bind time: a switch rebound for position 3
                        // updates items.get(3).
                        int position = (Integer) holder.swAdminPrivilages.getTag();
                        FriendList friendProfile = items.get(position);
                        // Checked sends W and unchecked sends R; the local entry changes only when
                        // the success listener runs.
                        String permission = (isChecked) ? "W" : "R";
                        ApiManager.getInstance(context)
                                .updateAdminPrivilleadges(coloocId, friendProfile.getId() + "", permission,
                                        userPermissionSuccessListener(friendProfile, permission), userPermissionErrorListener(), context);
                    }
                });
            } else {
                // Non-owners see the saved permission on a disabled switch, with no listener,
                // since the listener was cleared above.
                holder.swAdminPrivilages.setChecked(currentItem.getUserPermission() != null && currentItem.getUserPermission().equals("W"));
                holder.swAdminPrivilages.setEnabled(false);
            }
        } else {
            holder.tvFirstName.setText(currentItem.getName());
            holder.swAdminPrivilages.setVisibility(View.GONE);
            holder.adminPrevilageTextView.setVisibility(View.GONE);

            holder.tvMobile.setVisibility(View.VISIBLE);
            holder.tvMobile.setText(currentItem.getMobile());
        }
        // The listener is replaced on every bind and takes the row from the icon's parent in the
        // ListView, not from a captured index, so a recycled row acts on the entry it shows now.
        // It needs the icon's direct parent to be the row view the ListView holds.
        holder.ivShareFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("user", mPrefernceManager.getUserId());
                View view = (View) v.getParent();
                int position = ((ListView) view.getParent()).getPositionForView(view);
                selectedFriend = new FriendList();
                selectedFriend = items.get(position);
                Log.i("friend", selectedFriend.getId() + "");

                // For an app user, a shared flag of 0 sends a share request and any other value
                // sends a stop request; the flag is unboxed here, so it must be non-null.
                if (selectedFriend.getReceiverType() == 2) {

                    if (selectedFriend.getShared() == 0) {
                        shareColoocRequest(selectedFriend.getId() + "", coloocId, holder);
                    } else {
                        stopSharingRequest(coloocId, selectedFriend.getId() + "", holder);
                    }
                } else {
                    // An SMS receiver is removed by id through ApiManager.
                    ApiManager.getInstance(context)
                            .removeSmsReceiver(String.valueOf(selectedFriend.getId()),
                                    removeSmsReceiverSuccessListener(), removeSmsReceiverErrorListcener(),
                                    context);

                }

                // Redraws at once; the list itself changes only when a response arrives.
                notifyDataSetChanged();

            }
        });
        return convertView;
    }

    /**
     * A failed removal leaves the list and the row unchanged.
     */
    private ErrorListener removeSmsReceiverErrorListcener() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Captures selectedFriend when the listener is built, inside the tap handler just after the
     * field is set, so a later tap that changes the field does not redirect this response.
     */
    private Response.Listener<JSONObject> removeSmsReceiverSuccessListener() {
        final FriendList friend = selectedFriend;
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response, a missing status or any status other than "0" leaves the list
                // as it is; getString coerces a numeric status 0 to "0", so that also counts.
                if (response != null) {
                    if (response.has("status")) {
                        try {
                            if (response.getString("status").equals("0")) {
                                // A status of "0" is treated as success and removes the entry the
                                // request was for.
                                items.remove(friend);
                                FriendListAdapter.this.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private ErrorListener userPermissionErrorListener() {
        return new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Redrawn from the items, so the switch shows the permission that is saved.
                FriendListAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * profile and permission are captured for each toggle, so overlapping requests each update
     * their own entry; there is no redraw because the switch already shows the new state.
     */
    private Response.Listener<JSONObject> userPermissionSuccessListener(final FriendList profile, final String permission) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("res-->", response.toString());
                profile.setUserPermission(permission);
            }
        };
    }

    /**
     * Stops sharing the tracker with the given friend.
     *
     * @param coloocId
     * @param friendId
     */
    private void stopSharingRequest(final String coloocId, final String friendId, final ViewHolder holder) {
        // Posts to DELETE_COLOOC a JSON body holding the friend id as longParam and the tracker id
        // as stringParam, both as strings, for example {"longParam":"42","stringParam":"T1"}.
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONObject js = new JSONObject();
        try {
            js.put("longParam", friendId);
            js.put("stringParam", coloocId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Serialized once here; getBody returns its UTF-8 bytes.
        final String mRequestBody = js.toString();
        StringRequest stopSharingRequest = new StringRequest(StringRequest.Method.POST,
                ConfigURL.DELETE_COLOOC,
                stopSharingRequestSuccessListener(holder),
                stopSharingRequestErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                @SuppressLint({"NewApi", "LocalSuppress"})
                Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", current.getLanguage());
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Every parsed reply is reported as a success; only the listener's text comparison
                // decides the outcome.
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                // Declares the body as JSON so the server parses it that way.
                return "application/json; charset=utf-8";
            }
        };
        // Sent asynchronously; Volley delivers the listeners on the main thread, where changing
        // the list and notifying are allowed.
        queue.add(stopSharingRequest);
    }


    /**
     * Failures are only logged; the entry and its icon stay as they were.
     */
    private ErrorListener stopSharingRequestErrorListener() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("stop sharing error", error.toString());
            }
        };
    }

    private Response.Listener<String> stopSharingRequestSuccessListener(final ViewHolder holder) {
        // Captured when the request is built, so the entry that gets removed is the friend whose
        // icon was tapped, even if another tap comes before the reply.
        final FriendList friend = selectedFriend;
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.i("stop response", response.toString());
                // Only a body of exactly "0" counts as success and removes the entry the request
                // was for.
                if (response.toString().equals("0")) {
                    items.remove(friend);
                    FriendListAdapter.this.notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Shares the tracker with the given friend.
     *
     * @param sharerId
     * @param coloocId
     */
    private void shareColoocRequest(final String sharerId,
                                    final String coloocId, final ViewHolder holder) {
        // Same request shape as the stop request, but posted to SHARE_OWN_COLOOC with the friend
        // id as sharerId and the tracker id as coloocId.
        RequestQueue queue = MyVolley.getRequestQueue();
        JSONObject js = new JSONObject();
        try {
            js.put("sharerId", sharerId);
            js.put("coloocId", coloocId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String mRequestBody = js.toString();

        StringRequest shareColoocRequest = new StringRequest(
                StringRequest.Method.POST,
                ConfigURL.SHARE_OWN_COLOOC,
                shareColoocRequestSuccessListener(holder),
                shareColoocRequestErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same headers as the stop request, also read at send time.
                Map<String, String> params = new HashMap<String, String>();
                @SuppressLint({"NewApi", "LocalSuppress"})
                Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                params.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                params.put("Accept-Language", current.getLanguage());
                params.put("User-Agent", StringHelper.getUserAgent(context));
                params.put("x-app-type", "mini");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        queue.add(shareColoocRequest);

    }

    /**
     * Only logs; the row keeps its share icon, so another tap sends the request again.
     */
    private ErrorListener shareColoocRequestErrorListener() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Error -->", error.toString());
            }
        };
    }

    private Response.Listener<String> shareColoocRequestSuccessListener(final ViewHolder holder) {
        // Captured at build time, so the flag is set on the friend whose icon was tapped.
        final FriendList friend = selectedFriend;
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("response -->", response.toString());
                // On success the flag is updated and the list redrawn, so the row shows it shared.
                if (response.toString().equals("0")) {
                    // With the flag at 1, the next bind shows the delete icon, and another tap
                    // sends a stop request.
                    friend.setShared(1);
                    FriendListAdapter.this.notifyDataSetChanged();
                }
            }
        };
    }


    /**
     * Row views looked up once for each inflated row and kept in its tag.
     */
    private class ViewHolder {
        TextView tvFirstName;
        Switch swAdminPrivilages;
        TextView adminPrevilageTextView;
        ImageView ivShareFriend;
        TextView tvLastName, tvMobile;
    }
}
