/*
 * Finds the location with the stored id in the activity's current list. It then starts
 * CharonVpnService with that location's name and server list, the user's credentials and the smart
 * route setting. The first match wins and the loop stops there. When no location has the id, no
 * service is started. The lookup happens when the task runs, not when it is posted, so it sees the
 * list as it is at that moment.
 */
package org.galvovel.core.activity;

import android.content.Intent;

import org.galvovel.core.logic.CharonVpnService;
import org.galvovel.core.model.LocationItem;
import org.galvovel.core.model.UserVo;


/**
 * Posted with the chosen location's id: starts CharonVpnService with that location's gateways and
 * the user's credentials.
 */
class StatusMessageTask implements Runnable {
    private final MainActivity activity;
    private final String locationId;

    StatusMessageTask(MainActivity activity, String locationId) {
        this.activity = activity;
        this.locationId = locationId;
    }

    @Override
    public void run() {
        UserVo user = activity.settings.getUser();
        for (LocationItem l : activity.locations) {
            if (l.id.equals(locationId)) {
                Intent intent = new Intent(activity, CharonVpnService.class);
                intent.putExtra(CharonVpnService.KEY_NAME, l.name);
                intent.putExtra(CharonVpnService.KEY_SERVERS, l.server);
                intent.putExtra(CharonVpnService.KEY_USERNAME, user.username);
                intent.putExtra(CharonVpnService.KEY_PASSWORD, user.password);
                intent.putExtra(CharonVpnService.KEY_SMART_ROUTE, activity.settings.isSmartRouteOn());
                activity.startService(intent);
                return;
            }
        }
    }
}
