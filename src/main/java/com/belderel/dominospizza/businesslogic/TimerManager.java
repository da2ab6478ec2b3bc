/*
 * Starts and stops a java.util.Timer that repeatedly runs a TrackerStatusTimerTask for one order
 * on behalf of a fragment.
 */
package com.belderel.dominospizza.businesslogic;

import android.app.Fragment;

import com.belderel.dominospizza.core.Settings;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {

    private Timer mTimer;
    private Fragment mFragment;

    public TimerManager(Fragment fragment){
        mFragment = fragment;
    }

    public void startTrackerTimer(Order order) {
        mTimer = new Timer();
        TimerTask updateTrackerStatus = new TrackerStatusTimerTask(mFragment,order);

        // Delay 0 runs the first check at once, then every trackerStatusCheckFrequency
        // milliseconds.
        mTimer.scheduleAtFixedRate(updateTrackerStatus, 0L, Settings.trackerStatusCheckFrequency);

    }

    public void stopTrackerTimer (){
        // A cancelled Timer cannot be rescheduled, which is why startTrackerTimer builds a new
        // one; mTimer is null until that first start.
        mTimer.cancel();
    }
}
