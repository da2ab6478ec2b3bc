package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;

/***********************************************************
 * Description: 
 *     This class implements an adapter for the ListView
 *     containing categories layout.
 ***********************************************************/
public class MainListAdapter extends BaseAdapter
{
    /*------------------------------------------------------
     * Data members. 
     *-----------------------------------------------------*/ 
    private LayoutInflater mInflater;              // Layout inflater for inflating the view
    private String[] mItems;                       // Strings array for the adapter
    /**
     * Shared holder that is replaced on every getView call; it only refers to the row being bound.
     */
    private ViewHolder mHolder;                    // Holder for the ListView fields
        
    /*------------------------------------------------------
     * Class member of subclasses. 
     *-----------------------------------------------------*/ 
    static class ViewHolder                        // View holder for caching the findViewById results
    {
        /**
         * Filled from R.id.categoryTextView of main_list_item_cell.
         */
        TextView categoryTextView;                 // View for the name of the category
        ImageView categoryImageView;               // View for the image of the category
    }

    /**************************************************************************
     * Description: Constructor for the MainListAdapter class.
     * Parameters: context - Context - Application context that the layout
     * is running in through which it will be able to access the current theme,
     * resources, etc.
     * Returns: none
     **************************************************************************/
    public MainListAdapter(Context context)
    {   
        // Only the inflater is kept; the context itself is not stored.
        mInflater = LayoutInflater.from(context);  // Obtain the layout inflater for the given context
    }
    
    /**************************************************************************
     * Description: Returns the number of rows in the list.
     * Parameters: None
     * Returns: int - number of rows in the list (length of the strings
     * array that stores the items to be displayed)
     **************************************************************************/
    @Override
    public int getCount()
    {
        // A null array gives an empty list instead of an exception.
        return mItems != null ? mItems.length : 0; // Returns the length of the strings array
    }

    /**************************************************************************
     * Description: Returns the item at the specified position in the adapter's
     * dataset.
     * Parameters: position - int - position of the item whose data we want to
     * access.
     * Returns: Object - the category name at the given position
     **************************************************************************/
    @Override
    public Object getItem(int position)
    {
        // The position must be below getCount(); there is no range check here.
        return mItems[position];                   // Get and return item from the array
    }
    
    /**************************************************************************
     * Description: Returns the id of the item at the specified position.
     * Parameters: position - int - position of the item in the adapter's dataset
     * whose row id we want.
     * Returns: long - id of the item at the specified position
     **************************************************************************/
    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so the same id refers to a different item after the array
        // changes order.
        return position;                           // The position is used as the id
    }
    
    /**************************************************************************
     * Description: Returns a row of the ListView inflated from the
     * main_list_item_cell layout.
     * Parameters: position - int - position of the item in the adapter's dataset
     * row id of the item at the specified position
     * Returns: View - filled row with title and image of the category
     **************************************************************************/
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is null only when the list has no recycled row to reuse.
        if ( convertView == null)
        {
            convertView = mInflater.inflate
                          (R.layout.main_list_item_cell, null); // Inflate a new row
            mHolder = new ViewHolder();
            
            // Get the TextView and cast it to avoid multiple lookups
            mHolder.categoryTextView = (TextView)         
                                   convertView.findViewById
                                   (R.id.categoryTextView);
            
            // Get the ImageView and cast it to avoid multiple lookups
            mHolder.categoryImageView = (ImageView) 
                                   convertView.findViewById
                                   (R.id.categoryImageView); 

            // Storing the holder on the row lets later binds skip findViewById.
            convertView.setTag(mHolder);            // Set a tag (additional information) for the row
                                                    // displayed
        }
        else
        {
            mHolder = (ViewHolder)convertView.getTag(); // Get the tag (additional information) 
                                                        // set for the row
        }
           
        // The position must index mItems, which holds while the list uses getCount().
        mHolder.categoryTextView.setText(mItems[position]); // Set the category name
        
        // Set the category image for the row depending on its position
        if(position == 0)
        {
            // The image depends only on the position, not on the text. The items must therefore be
            // ordered menu, coupons, basket, tracker, settings, and rows at position 5 or later
            // get no image set here.
            mHolder.categoryImageView.setImageResource(
                    com.belderel.dominospizza.
                    R.drawable.master_menu);
        }
        
        else if(position == 1)
        {
            mHolder.categoryImageView.setImageResource(
                    com.belderel.dominospizza.
                    R.drawable.master_coupons);
        }  
        
        else if(position == 2)
        {
            mHolder.categoryImageView.setImageResource(
                    com.belderel.dominospizza.
                    R.drawable.master_basket);
        }
        
        else if(position == 3)
        {
            mHolder.categoryImageView.setImageResource(
                    com.belderel.dominospizza.
                    R.drawable.master_tracker);
        }
        
        else if(position == 4)
        {
            mHolder.categoryImageView.setImageResource(
                    com.belderel.dominospizza.
                    R.drawable.master_settings);
        }
          
        // The same row object is returned whether it was inflated or recycled.
        return convertView;                         // Return the inflated row
    }
    
    /**************************************************************************
     * Description: Sets the strings array (categories name).
     * Parameters: items - String[] - array with categories names
     * Returns: none
     **************************************************************************/
    public void setItemsArray(String[] items)
    {
        // The array is stored as given, and notifyDataSetChanged is not called here.
        mItems = items;
    }
}
