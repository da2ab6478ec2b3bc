/*
 * Shows a list of dips, each with a name, a price and a 0 or 1 choice set by plus and minus
 * buttons. The selection state lives in the Product array from setDipArray. Plus marks a dip
 * selected with amount 1, minus clears it to amount 0, and getDipArray hands the updated array
 * back. The button listeners find the clicked row through the ListView given to setListView, so
 * that must be set before any button is pressed.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.Utilities;

public class DipListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ViewHolder mHolder;
	private Product[] mDipArray;
	/**
	 * Used only by the button listeners, to turn a clicked button into a list position and find
	 * its row view.
	 */
	private ListView mListView;

	public DipListAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return mDipArray != null ? mDipArray.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mDipArray[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.dip_list_cell, null);
			mHolder = new ViewHolder();
			
			mHolder.dipNameTextView =
				(TextView) convertView.findViewById(R.id.dipNameTextView);
			mHolder.dipPriceTextView =
				(TextView) convertView.findViewById(R.id.dipPriceTextView);
			mHolder.dipQuantityChoiceTextView =
				(TextView) convertView.findViewById(R.id.dipQuantityChoiceTextView);
			mHolder.dipPlusButton =
					(Button) convertView.findViewById(R.id.dipPlusButton);
			mHolder.dipMinusButton =
					(Button) convertView.findViewById(R.id.dipMinusButton);
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		mHolder.dipNameTextView
				.setText(mDipArray[position].getName());
		// The choice text mirrors the selected flag, so a recycled row shows the current dip's
		// state.
		String selected = 
				mDipArray[position].getSelected() == true ? "1" : "0";
		mHolder.dipQuantityChoiceTextView.setText(selected);
		String moneyString = 
				Utilities.convertFloatToMoneyString(mDipArray[position].getPrice());
		mHolder.dipPriceTextView.setText(" " + moneyString + " zł");
		
		// The same two listeners serve every row; the row is worked out from the clicked view at
		// click time, so no position is bound here.
		mHolder.dipPlusButton.setOnClickListener
					(mOnPlusButtonClickListener);
		mHolder.dipMinusButton.setOnClickListener
					(mOnMinusButtonClickListener);
		
		return convertView;
	}
	
	private View.OnClickListener mOnPlusButtonClickListener = 
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The button's parent is passed in to find the row's position. getChildAt
					// counts only visible rows, so with position 7 and first visible position 5
					// the row is child 2.
					int position = mListView.getPositionForView
					((View) view.getParent());
					
					// Child views are indexed from the first visible row
					TextView dipQuantityChoiceTextView = 
							(TextView) mListView.getChildAt(position - mListView.getFirstVisiblePosition())
					.findViewById(R.id.buttonsAndTextLayout).
					findViewById(R.id.dipQuantityChoiceTextView);
					// Nothing changes if the dip is already selected, so its amount stays at most
					// 1.
					Boolean selected = mDipArray[position].getSelected();
					
					if (selected == false)
					{
						dipQuantityChoiceTextView.setText("1");
						mDipArray[position].setSelected(true);
						mDipArray[position].
						setAmount
						(1);
					}
					
				}
			};
			
	private View.OnClickListener mOnMinusButtonClickListener = 
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					int position = mListView.getPositionForView
					((View) view.getParent());
					
					// Child views are indexed from the first visible row
					TextView dipQuantityChoiceTextView = 
							(TextView) mListView.getChildAt(position - mListView.getFirstVisiblePosition())
					.findViewById(R.id.buttonsAndTextLayout).
					findViewById(R.id.dipQuantityChoiceTextView);
					
					// Nothing changes if the dip is not selected, so its amount never drops below
					// 0.
					Boolean selected = mDipArray[position].getSelected();
			
					if (selected == true)
					{
						dipQuantityChoiceTextView.setText("0");
						mDipArray[position].setSelected(false);
						mDipArray[position].
						setAmount
						(0);
					}	
				}
			};

	static class ViewHolder
	{
		TextView dipNameTextView;
		TextView dipPriceTextView;
		TextView dipQuantityChoiceTextView;
		Button dipPlusButton;
		Button dipMinusButton;
	}

	public void setListView(ListView listView)
	{
		mListView = listView;
	}
	
	/**
	 * Replaces the array without notifying the list; the caller must refresh it.
	 */
	public void setDipArray(Product[] dipArray)
    {
        mDipArray = dipArray;
    }
	
	public Product[] getDipArray()
    {
        return mDipArray;
    }
}
