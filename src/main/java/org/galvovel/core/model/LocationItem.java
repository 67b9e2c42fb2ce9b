/*
 * A plain holder for one location, with JSON conversion both ways: serialize writes a list as an
 * array string, and parse reads such an array back. Identity is by id alone, so hashing and list
 * lookups treat two items with the same id as one location even when their other fields differ.
 */
package org.galvovel.core.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One location of the list. server names its gateways as host:port, separated by spaces, in the
 * order they are tried. Two items are equal when their ids are equal.
 */
public class LocationItem {
    public String id;
    public String nation;
    public String name;
    public String server;
    public int status;

    @Override
    public boolean equals(Object o) {
        return o instanceof LocationItem && id != null && id.equals(((LocationItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public static String serialize(List<LocationItem> list) {
        JSONArray array = new JSONArray();
        try {
            for (LocationItem l : list) {
                array.put(new JSONObject().put("id", l.id).put("nation", l.nation).put("name", l.name)
                        .put("server", l.server).put("status", l.status));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    public static List<LocationItem> parse(JSONArray array) {
        List<LocationItem> list = new ArrayList<>();
        // A null array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            LocationItem l = new LocationItem();
            // A missing id stays null, while the other strings default to empty and status
            // defaults to 0.
            l.id = o.optString("id", null);
            l.nation = o.optString("nation", "");
            l.name = o.optString("name", "");
            l.server = o.optString("server", "");
            l.status = o.optInt("status");
            list.add(l);
        }
        return list;
    }
}
