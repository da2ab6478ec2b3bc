/*
 * Timer task that, on each scheduled run, asks an OrderRepository built from the given fragment
 * for the tracker status of one order.
 */
package com.belderel.dominospizza.businesslogic;

import android.app.Fragment;

import com.belderel.dominospizza.dataaccess.OrderRepository;

import java.util.TimerTask;

public class TrackerStatusTimerTask extends TimerTask {

    private OrderRepository mOrderRepository;
    private Order mOrder;

    public TrackerStatusTimerTask(Fragment fragment, Order order){

        mOrder = order;
        mOrderRepository = new OrderRepository(fragment);

    }

    @Override
    public void run() {
        // Runs on the Timer's background thread and reads the user singleton at each run, so a
        // user swapped in through User.setUser is used from the next tick.
        mOrderRepository.getTrackerStatus(mOrder, User.getUserinstance());
    }
}
