/*
 * Turns the lifting of a touch on a view into an item click on its enclosing GridView. onTouch
 * consumes cancel and up events and reports every other action as unhandled. On up, sendClick
 * finds the grid position of the view's parent and calls performItemClick on it.
 */
package com.belderel.dominospizza.interfaces;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class ViewClickListener implements View.OnTouchListener
{

    private View mView;
    private ViewGroup mViewGroup;

    public ViewClickListener(View v, ViewGroup viewGroup)
    {
        this.mViewGroup = viewGroup;
        this.mView = v;
    }

    public boolean onTouch(View sender, MotionEvent event)
    {
        boolean eventHandled = true;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_CANCEL:
                // consumed without a click
                break;
            case MotionEvent.ACTION_UP:
            {
                sendClick();
            }
            break;

            default:
                // Returning false leaves down, move and other actions to other handlers.
                eventHandled = false;
        }

        return eventHandled;

    }

    public void sendClick()
    {
        // This cast means the ViewGroup passed to the constructor must be a GridView, or a
        // ClassCastException follows.
        GridView gridView = (GridView) mViewGroup;
        int position = gridView.getPositionForView((View) mView.getParent());
        gridView.performItemClick(mView, position, 0);

    }
}
