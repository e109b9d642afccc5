/*
 * Lists the guard zones of one tracker, identified by the coloocId extra, in a single sectioned
 * RecyclerView. The list is fetched again in every onResume, so zones added or edited in the
 * screens it opens show up on return. The GeofenceSection holds a reference to geofenceList and
 * reports row and remove taps back through the listener interface. The activity owns that list,
 * refills it from the server reply and tells the adapter. A failed request leaves the shown list
 * as it was.
 */
package com.se.cpodmini;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.se.cpodmini.model.Geofence;
import com.se.cpodmini.model.GeofenceWrap;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.view.GeofenceSection;

import java.util.ArrayList;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * A tracker's guard zones, loaded from GEOFENCE_LIST each time the screen shows. A row opens
 * AddGeofenceActivity to edit the zone, its remove icon deletes it, add opens
 * SelectGuardTypeActivity. The tracker's extras are handed on to both.
 */
public class GeofenceListActivity extends AppCompatActivity implements GeofenceSection.OnGeofenceAdapterInteractionListener {

    /**
     * Shared with the section by reference. It is cleared and refilled in place, never replaced,
     * so the section always sees the current items.
     */
    private final ArrayList<Geofence> geofenceList = new ArrayList<>();
    private final SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();
    private GeofenceSection section;
    private String coloocId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_list);
        coloocId = getIntent().getStringExtra("coloocId");

        section = new GeofenceSection(SectionParameters.builder()
                .itemResourceId(R.layout.geofence_list_item)
                .headerResourceId(R.layout.section_header)
                .emptyResourceId(R.layout.geofence_empty_item)
                .build(), geofenceList, this, getString(R.string.geofence));
        // Row taps and remove taps come back to this activity through the two listener methods
        // below.
        section.setmListener(this);
        sectionAdapter.addSection(section);
        RecyclerView rvGeofenceList = findViewById(R.id.rvGeofenceList);
        rvGeofenceList.setLayoutManager(new LinearLayoutManager(this));
        rvGeofenceList.setAdapter(sectionAdapter);

        findViewById(R.id.ibBackGeofenceList).setOnClickListener(v -> finish());
        // All extras of the launching intent, coloocId included, are copied so the next screen
        // knows which tracker it works on.
        findViewById(R.id.ibAddGeofence).setOnClickListener(v ->
                startActivity(new Intent(this, SelectGuardTypeActivity.class).putExtras(getIntent())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate covers both the first showing and every return from
        // the edit or add screens.
        loadGeofences();
    }

    private void loadGeofences() {
        ApiManager.getInstance(this).getSparaFence(this, coloocId, response -> {
            // The JSONObject from the network layer is turned back into text so Gson can map it
            // onto the wrapper model.
            GeofenceWrap geofenceWrap = new Gson().fromJson(response.toString(), GeofenceWrap.class);
            // Only a status of "0" counts as success. Any other status, or a null parse, leaves
            // the current rows untouched.
            if (geofenceWrap != null && "0".equals(geofenceWrap.getStatus())) {
                geofenceList.clear();
                geofenceList.addAll(geofenceWrap.getResultList());
                // The whole adapter is redrawn, since the list may have changed in size as well as
                // content.
                sectionAdapter.notifyDataSetChanged();
            }
        }, error -> { });
    }

    @Override
    public void onGeofenceItemClickListener(Geofence data, int position) {
        Intent edit = new Intent(this, AddGeofenceActivity.class).putExtras(getIntent());
        // The redirect value 3 and the tapped zone are passed on top of the tracker's extras. The
        // position argument is not used.
        edit.putExtra("com.spara.activity.redirect", 3);
        edit.putExtra("geofence", data);
        startActivity(edit);
    }

    @Override
    public void onGeofenceDeleteClickListener(Geofence data, int position) {
        // The list is reloaded from the server only after the delete call succeeds, so the removed
        // row disappears at that point.
        ApiManager.getInstance(this).deleteGeofence(data, response -> loadGeofences(), error -> { }, this);
    }
}
