/*
 * Shows an array of past orders as list rows, one row per order with its name, product count and
 * formatted payment amount. setOrderArray replaces the backing array, and getCount reports zero
 * until one is set. getView binds each row through a ViewHolder kept in the view's tag, so
 * recycled rows skip the view lookups.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.Utilities;

public class TrackerHistoryAdapter extends BaseAdapter {
	
	private Order[] mOrders;
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	
	public TrackerHistoryAdapter(Context context) {
		
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {

		int result = 0;
		
		if (mOrders != null) {
			result = mOrders.length;
		}
		
		return result;
	}

	@Override
	public Object getItem(int position) {
		// Returns the Order at this position; getItemId uses the position itself as the row id.
		return mOrders[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.tracker_history_list_cell, null);
			
			mHolder = new ViewHolder();
			mHolder.priceTextView = (TextView) convertView.findViewById(R.id.priceTextView);
			mHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
			mHolder.quantityTextView = (TextView) convertView.findViewById(R.id.quantityTextView);
			
			convertView.setTag(mHolder);
		} else {
			
			// A recycled row already holds its ViewHolder, so only the text needs rebinding.
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		mHolder.nameTextView.setText(mOrders[position].getName());
		mHolder.quantityTextView.setText(Integer.valueOf(mOrders[position].getProductCount()).toString());
		// Utilities formats the amount, and then a fixed currency suffix is appended.
		final String moneyString = Utilities.convertFloatToMoneyString(mOrders[position].getPaymentAmount());
		mHolder.priceTextView.setText(moneyString + " z\u0142");

		return convertView;
	}
	
	public void setOrderArray(Order[] orders) {
		mOrders = orders;
	}
	
	static class ViewHolder {
		
		TextView priceTextView;
		TextView nameTextView;
		TextView quantityTextView;
	}
}
