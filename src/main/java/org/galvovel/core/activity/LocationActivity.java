/*
 * Lists the locations stored in AppSettings, with each row showing the location's name and the
 * flag for its nation. A tap stores the location's id and name as the selection, sets RESULT_OK
 * and finishes, so the caller can read the new choice from AppSettings in its result handler.
 */
package org.galvovel.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.model.AppSettings;
import org.galvovel.core.model.LocationItem;
import org.galvovel.core.util.FlagUtil;

import java.util.List;

/**
 * Lists the stored locations; a tap stores the choice and returns RESULT_OK.
 */
public class LocationActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * The same list the adapter shows, kept so onItemClick can map a tapped position back to its
     * item.
     */
    private List<LocationItem> locations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity);
        locations = AppSettings.getInstance(this).getLocations();
        ListView list = (ListView) findViewById(R.id.locationList);
        list.setAdapter(new ArrayAdapter<LocationItem>(this, R.layout.location_item, R.id.locationName, locations) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView either reuses convertView or inflates location_item, and fills
                // locationName with the item's toString. The next lines overwrite that text with
                // the item's name and set the flag.
                View view = super.getView(position, convertView, parent);
                LocationItem l = getItem(position);
                ((TextView) view.findViewById(R.id.locationName)).setText(l.name);
                ((ImageView) view.findViewById(R.id.locationFlag)).setImageDrawable(FlagUtil.getFlagDrawable(l.nation));
                return view;
            }
        });
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationItem l = locations.get(position);
        AppSettings.getInstance(this).setSelectedLocation(l.id, l.name);
        setResult(RESULT_OK);
        finish();
    }
}
