/*
 * Fills a list of categories from the array set by setInfoArray, with each row showing the
 * category's image resource and name. getView inflates category_cell once for each new row, keeps
 * its two views in a ViewHolder tag and rebinds them on every call.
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
import com.belderel.dominospizza.businesslogic.Category;

public class MenuAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private Category[] mCategoryArray;
	
	public MenuAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		// With no array set, the list is empty instead of failing on null.
		return mCategoryArray != null ? mCategoryArray.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mCategoryArray[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.category_cell, null);
			mHolder = new ViewHolder();
			
			mHolder.infoImageImageView =
				(ImageView) convertView.findViewById(R.id.infoImageView);
			mHolder.infoTitleTextView =
				(TextView) convertView.findViewById(R.id.infoTextView);
			convertView.setTag(mHolder);
		}
		else
		{
			// Recycled rows reuse the views already looked up for them.
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// An image id of 0 means no image, so the image is cleared instead.
		if (mCategoryArray[position].getImage() != 0)
		{
			mHolder.infoImageImageView
					.setImageResource(mCategoryArray[position].getImage());
		}
		else
		{
			mHolder.infoImageImageView.setImageDrawable(null);
		}
		
		mHolder.infoTitleTextView
				.setText(mCategoryArray[position].getName());
		return convertView;
	}

	static class ViewHolder
	{
		ImageView infoImageImageView;
		TextView infoTitleTextView;
	}

	/**
	 * Replaces the array without notifying the list, so the caller must refresh it.
	 */
	public void setInfoArray(Category[] categoryArray)
	{
		mCategoryArray = categoryArray;
	}
}
