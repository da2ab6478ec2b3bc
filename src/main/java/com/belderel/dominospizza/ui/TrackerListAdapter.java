/*
 * Builds the fixed five-row order tracker screen: a header image, the delivery time, the store
 * address and phone, the order date, and a button row for order history. Every row has its own
 * view type, so getView inflates a row's layout once. After that it reuses the row's ViewHolder
 * from the view tag and rebinds the order fields. The Order comes from setOrder; until one is set,
 * the text fields show empty strings and tapping the phone number does nothing. The history button
 * row is set up only at inflation, based on the user's token.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.User;

public class TrackerListAdapter extends BaseAdapter {

	private static final int TRACKER_HEADER_CELL_VIEW_TYPE = 0;
	private static final int TRACKER_DELIVERY_TIME_CELL_VIEW_TYPE = 1;
	private static final int TRACKER_DELIVERY_PLACE_CELL_VIEW_TYPE = 2;
	private static final int TRACKER_DELIVERY_DETAILS_CELL_VIEW_TYPE = 3;
	private static final int TRACKER_HISTORY_BUTTON_CELL_VIEW_TYPE = 4;
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private Order mOrder;
	/**
	 * Needed to start the call activity from the phone row's click listener.
	 */
	private Context mContext;	
	
	public TrackerListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}
	
	/**
	 * Because the type equals the position, the view type count must equal the row count; both are
	 * 5.
	 */
	@Override
	public int getItemViewType(int position) {
		// Each row has its own view type
		return position;
	}
	
	@Override
	public int getCount() {

		// The rows are fixed, so no data array drives the count.
		return 5;
	}
	
	@Override
	public int getViewTypeCount() {
		
		return 5;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		mHolder = null;
		final int type = getItemViewType(position);	
		
		if (convertView == null) {
				
			mHolder= new ViewHolder();
			
			switch (type) {
			
			case TRACKER_HEADER_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.tracker_header_cell, null);
				mHolder.headerFirstImageView = (ImageView) convertView.findViewById(R.id.headerFirstImageView);
				break;
				
			case TRACKER_DELIVERY_TIME_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.tracker_delivery_time_cell, null);
				mHolder.DeliveryTimeTextView =  (TextView) convertView.findViewById(R.id.DeliveryTimeTextView);
				mHolder.deliveryTimeDescriptionTextView = (TextView) convertView.findViewById(R.id.DeliveryTimeTextView);
				mHolder.deliveryTimeImageView = (ImageView) convertView.findViewById(R.id.deliveryTimeImageView);
				break;
				
			case TRACKER_DELIVERY_PLACE_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.tracker_delivery_place_cell, null);
				mHolder.deliveryPlaceTextView = (TextView) convertView.findViewById(R.id.deliveryPlaceTextView);
				mHolder.deliveryPlaceTelTextView = (TextView) convertView.findViewById(R.id.deliveryPlaceTelTextView);
				mHolder.deliveryPlaceTelNumberTextView = (TextView) convertView.findViewById(R.id.deliveryPlaceTelNumberTextView);
				mHolder.deliveryPlaceImageView = (ImageView) convertView.findViewById(R.id.deliveryPlaceImageView);
				break;
				
			case TRACKER_DELIVERY_DETAILS_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.tracker_delivery_details_cell, null);
				mHolder.deliveryDetailsDescriptionTextView = (TextView) convertView.findViewById(R.id.deliveryDetailsDescriptionTextView);
				mHolder.deliveryDetailsDateTextView = (TextView) convertView.findViewById(R.id.deliveryDetailsDateTextView);
				mHolder.deliveryDetailsImageView = (ImageView) convertView.findViewById(R.id.deliveryDetailsImageView);
				break;
				
			case TRACKER_HISTORY_BUTTON_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.tracker_history_button_cell, null);
				mHolder.orderHistoryButton = (Button) convertView.findViewById(R.id.orderHistoryButton);
				
				// The history button is hidden when the user's token is unset or has zero length. This
				// is decided only when the cell is inflated, and row 4 is never rebound below.
				if (User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
					mHolder.orderHistoryButton.setVisibility(View.GONE);
				}
				break;
			}
				
			convertView.setTag(mHolder);
		} else {
			
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// Rows 0 to 3 are rebound on every call because a recycled view still shows whatever it
		// held before.
		if (position == 0) {
			mHolder.headerFirstImageView.setImageResource(R.drawable.tracker_header_first);
			
		} else if (position == 1) {		
			mHolder.deliveryTimeImageView.setImageResource(R.drawable.tracker_delivery_time_image);
			mHolder.DeliveryTimeTextView.setText((mOrder != null) ? mOrder.getTime() : "");
			
		} else if (position == 2) {
			mHolder.deliveryPlaceImageView.setImageResource(R.drawable.tracker_delivery_place_image);
			// The store address is shown as street, then a comma, then city.
			mHolder.deliveryPlaceTextView.setText((mOrder != null) ? ((mOrder.getStoreAddress().getStreet() 
					+ ", " + mOrder.getStoreAddress().getCity())) : "");
			
			// The displayed number gets a "+48 " prefix with a space, while the dial URI below
			// uses "+48" with no space.
			mHolder.deliveryPlaceTelNumberTextView.setText((mOrder != null) ? "+48 " 
					+ ((mOrder.getStoreAddress().getPhone())) : "");
			
			// A new listener replaces the old one on every bind; it reads mOrder when tapped
			// rather than when bound, so an order set later is still dialled.
			mHolder.deliveryPlaceTelNumberTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mOrder == null) {
						return;
					}
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// Android allows only when the app holds the call permission.
					Intent dialIntent = new Intent(Intent.ACTION_CALL);
					dialIntent.setData(Uri.parse("tel:+48" + mOrder.getStoreAddress().getPhone()));
					mContext.startActivity(dialIntent);					
				}
			});
			
		} else if (position == 3) {
			
			mHolder.deliveryDetailsImageView.setImageResource(R.drawable.tracker_delivery_details_image);
			mHolder.deliveryDetailsDateTextView.setText((mOrder != null) ? (mOrder.getDate()) : "");
		}
		
		return convertView;
	}
	
	/**
	 * A null order is ignored, so once an order is set it stays until another non-null one
	 * replaces it.
	 */
	public void setOrder(Order order) {
		if (order != null) {
			mOrder = order;
		}		
	}
	
	/**
	 * Holds fields for all five row layouts; each holder fills only the fields of the layout it
	 * was inflated with, and the rest stay null.
	 */
	static class ViewHolder {
		TextView deliveryPlaceTextView;
		TextView deliveryPlaceTelTextView;
		Button orderHistoryButton;
		TextView deliveryTimeDescriptionTextView;
		TextView deliveryDetailsDescriptionTextView;
		TextView DeliveryTimeTextView;
		TextView deliveryDetailsDateTextView;
		TextView deliveryPlaceTelNumberTextView;
		ImageView headerFirstImageView;
		ImageView deliveryPlaceImageView;
		ImageView deliveryTimeImageView;
		ImageView deliveryDetailsImageView;
	}
}
