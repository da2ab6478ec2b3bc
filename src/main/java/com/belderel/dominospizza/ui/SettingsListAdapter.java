/*
 * Feeds a ListView from a string array of settings and inserts one header row after the first two
 * entries. getCount and getItemViewType both work out the row layout from mFirstSectionLength.
 * getView uses them to pick a layout, reuse its ViewHolder through the view tag, and map list
 * positions back to array indices. setSettingsArray must be called before the list asks for its
 * count, because getCount reads the array length directly.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;

public class SettingsListAdapter extends BaseAdapter {
	// ListAdapter which helps to display all settings options
	
	private static final int SETTINGS_CELL_VIEW_TYPE = 0;
	private static final int HEADER_CELL_VIEW_TYPE = 1;
	/**
	 * Number of settings shown before the header row; the header sits at exactly this position.
	 */
	private int mFirstSectionLength = 2;
	private LayoutInflater mInflater;
	private String[] mSettingsArray;
	private ViewHolder mHolder;
	
	public SettingsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getItemViewType(int position) {
		
		int result = SETTINGS_CELL_VIEW_TYPE;
		
		// A header row separates the first section from the rest
		if (position == mFirstSectionLength) {
			result = HEADER_CELL_VIEW_TYPE;	
		}
		
		return result;
	}
	
	@Override
	public int getCount() {
		
		int result;
		
		// A header is added only when there are settings past the first section. For example, 5
		// settings give 6 rows, while 2 settings give 2 rows and no header.
		if (mSettingsArray.length > mFirstSectionLength) {
			result =  mSettingsArray.length + 1;
		} else {
			result =  mSettingsArray.length;
		}
		
		return result;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover both view type constants, so that recycled views are reused only for rows of
		// the same type.
		return 2;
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
			case SETTINGS_CELL_VIEW_TYPE:
				
				convertView = mInflater.inflate(R.layout.settings_list_cell, null);
				mHolder.settingsTextView = (TextView) convertView.findViewById(R.id.settingsTextView);
				mHolder.settingsImageView = (ImageView) convertView.findViewById(R.id.settingsImageView);
				break;
				
			case HEADER_CELL_VIEW_TYPE:
				
				// Header rows keep an empty ViewHolder, which works because the binding step below
				// skips the header position.
				convertView = mInflater.inflate(R.layout.settings_list_cell_header, null);
				break;
			}
				
			convertView.setTag(mHolder);
		} else {
			
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// With 5 settings, positions 0 and 1 show entries 0 and 1, position 2 is the header, and
		// positions 3 to 5 show entries 2 to 4.
		if (position != mFirstSectionLength) {
			if (position < mFirstSectionLength) {
				mHolder.settingsTextView.setText(mSettingsArray[position]);	
			} else {
				// Skip the header row when indexing the settings
				mHolder.settingsTextView.setText(mSettingsArray[position - 1]);	
			}
			
			mHolder.settingsImageView.setImageResource(R.drawable.list_arrow);
		}
			
		return convertView;
	}

	public void setSettingsArray(String[] settings) {
		mSettingsArray = settings;
	}
	
	static class ViewHolder {
		TextView settingsTextView; 	
		ImageView settingsImageView;
	}
}
