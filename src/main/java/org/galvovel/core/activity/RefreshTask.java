/*
 * Computes the time left as retryDelay minus the time since retryStartedAt, floored at zero, and
 * shows it as hours, minutes and seconds. For example, 3725000 ms left gives 3725 s, shown as
 * 01:02:05. At zero it fetches the locations again instead of reposting itself, which ends the
 * one-second loop.
 */
package org.galvovel.core.activity;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.util.TimeUtil;

import java.util.Locale;

/**
 * The VIP countdown: every second the time left; at zero the user's state is fetched again.
 */
class RefreshTask implements Runnable {
    private final MainActivity activity;

    RefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long left = Math.max(0, activity.retryDelay - (TimeUtil.currentTime() - activity.retryStartedAt));
        long s = left / 1000;
        String time = String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        activity.vipTimerText.setText(activity.getString(R.string.vip_time_left, time));
        if (left == 0) {
            activity.fetchLocations(false);
        } else {
            activity.uiHandler.postDelayed(this, 1000);
        }
    }
}
