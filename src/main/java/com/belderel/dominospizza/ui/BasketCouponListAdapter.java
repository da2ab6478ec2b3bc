/*
 * Lists the contents of one basket coupon: row 0 is a header with the coupon's name, and each
 * later row shows one of its product groups with a category icon, name and amount. setCouponGroup
 * must be called first, because it supplies both the coupon and the product-group array that
 * getCount, getItem and getView index into. Two view types keep header and product rows in
 * separate recycling pools. getView keeps the looked-up views in a ViewHolder stored as the row's
 * tag. The plus and minus click listeners change each product group's amount together with the
 * coupon's amount, then refresh the list.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.core.Settings;

public class BasketCouponListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private ImageAdapter mImageAdapter;
	/**
	 * Holder of the row being bound; getView overwrites it on every call, so it only has meaning
	 * inside one call.
	 */
	private ViewHolder mHolder;
	private ProductGroup[] mProductGroupArray;
	private static final int HEADER_CELL_VIEW_TYPE = 0;
	private static final int COUPON_CELL_VIEW_TYPE = 1;

	/**
	 * The coupon shown in the header row; setCouponGroup sets it together with mProductGroupArray.
	 */
	private CouponGroup mCoupon;

	public BasketCouponListAdapter(Context context)
	{

		mInflater = LayoutInflater.from(context);
		mImageAdapter = new ImageAdapter(context);

	}


	@Override
	public int getViewTypeCount()
	{
		// One type for the coupon header and one for the product rows
		return 2;
	}

	@Override
	public int getCount()
	{
		// One extra row for the header, so a coupon with three product groups gives four rows. The
		// list is empty until setCouponGroup has been called.
		return mProductGroupArray != null ? mProductGroupArray.length + 1: 0;
	}




	@Override
	public Object getItem(int position)
	{
		// Row 0 is the coupon's header, so product rows are shifted by one as in getView.
		return position > 0 ? mProductGroupArray[position - 1] : mCoupon;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int pos)
	{
		// Only the first row is the header; every other position is a product row.
		if (pos == 0) return HEADER_CELL_VIEW_TYPE;
		return COUPON_CELL_VIEW_TYPE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final int type = getItemViewType(position);
		// A row is inflated only when nothing is recycled, and the view type picks the layout.
		// Only the product layout fills categoryImageView, so the header holder leaves it null.
		if (convertView == null)
		{
			mHolder = new ViewHolder();
			switch (type)
			{
			case HEADER_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(
						R.layout.basket_coupon_header_cell, null);
				mHolder.nameTextView = (TextView) 
						convertView.findViewById(R.id.nameTextView);
				mHolder.quantityTextView = (TextView) 
						convertView.findViewById(R.id.quantityTextView);
				

				break;
			case COUPON_CELL_VIEW_TYPE: 
				convertView = mInflater.inflate(R.layout.basket_coupon_list_cell, null);
				mHolder.categoryImageView = (ImageView) convertView
						.findViewById(R.id.categoryImageView);
				mHolder.nameTextView = (TextView) 
						convertView.findViewById(R.id.nameTextView);
				mHolder.quantityTextView = (TextView) 
						convertView.findViewById(R.id.quantityTextView);




				break;
			}

			// Storing the holder as the tag lets a recycled row reuse its looked-up views.
			convertView.setTag(mHolder);
		}
		else
		{
			// A recycled view always has the right layout here, because getItemViewType keeps
			// header and product rows in separate pools.
			mHolder = (ViewHolder) convertView.getTag();
		}


		// Product rows map to array index position - 1; for example, position 2 shows the second
		// product group.
		if (position > 0)
		{
			// Category codes are matched with case-sensitive equals against fixed strings; any other
			// code clears the image.
			if (mProductGroupArray[position - 1].getCategoryCode().equals("Sides")) {
				mHolder.categoryImageView.setImageResource(R.drawable.category_slides);
			} else
				if (mProductGroupArray[position - 1].getCategoryCode().equals("Desserts")) {
					mHolder.categoryImageView.setImageResource(R.drawable.category_desserts);
				} else
					if (mProductGroupArray[position - 1].getCategoryCode().equals("Drinks")) {
						mHolder.categoryImageView.setImageResource(R.drawable.category_drinks);
					} else
						if (mProductGroupArray[position - 1].getCategoryCode().equals("PIWO")) {
							mHolder.categoryImageView.setImageResource(R.drawable.category_beer);
						} else
							if (mProductGroupArray[position - 1].getCategoryCode().equals("Pizza")) {
								mHolder.categoryImageView.setImageResource(R.drawable.category_pizza);
							} else
								if (mProductGroupArray[position - 1].getCategoryCode().equals("Premium")) {
									mHolder.categoryImageView.setImageResource(R.drawable.ic_launcher);
								} else
									if (mProductGroupArray[position - 1].getCategoryCode().equals("Salads")) {
										mHolder.categoryImageView.setImageResource(R.drawable.category_salads);
									} else
										if (mProductGroupArray[position - 1].getCategoryCode().equals("Dzieci")) {
											mHolder.categoryImageView.setImageResource(R.drawable.category_dzieci);
										} else {
											mHolder.categoryImageView.setImageDrawable(null);
										}

			mHolder.nameTextView.setText(mProductGroupArray[position - 1].getProductName());
			// The amount is an int, so it is turned into a string before setText.
			mHolder.quantityTextView.setText(Integer.valueOf(mProductGroupArray[position - 1].getAmount()).toString());
		}
		else
		{
			// The header row shows only the coupon's name.
			mHolder.nameTextView.setText(mCoupon.getName());
			
			
		}




		

		return convertView;
	}

	
	/**
	 * Only while the coupon's amount is below Settings.maxItemsToOrder, this adds one to each
	 * product group's amount and sets its price to the new amount times the current price. For
	 * example, amount 1 and price 20 become amount 2 and price 40. The coupon's amount then rises
	 * by one and notifyDataSetChanged redraws the rows.
	 */
	private View.OnClickListener mOnPlusButtonClickListener = 
	new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(mCoupon.getAmount() < Settings.maxItemsToOrder){
			for(int i = 0; i < mProductGroupArray.length; i++){

				ProductGroup pg = mProductGroupArray[i];

				pg.setAmount(pg.getAmount() + 1);
				pg.setPrice(pg.getAmount() * pg.getPrice());

			}
			mCoupon.setAmount(mCoupon.getAmount() + 1);
			notifyDataSetChanged();
			}
		}
	};

	/**
	 * Only while the coupon's amount is above 1, so it never drops below 1, this takes one from
	 * each product group's amount and sets its price to the new amount times the current price.
	 * For example, amount 2 and price 40 become amount 1 and price 40. The coupon's amount then
	 * drops by one.
	 */
	private View.OnClickListener mOnMinusButtonClickListener = 
		new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(mCoupon.getAmount() > 1){
				for(int i = 0; i < mProductGroupArray.length; i++){

					ProductGroup pg = mProductGroupArray[i];

					pg.setAmount(pg.getAmount() - 1);
					pg.setPrice(pg.getAmount() * pg.getPrice());

				}
				mCoupon.setAmount(mCoupon.getAmount() - 1);
				notifyDataSetChanged();
				}
				
			}
		};


	static class ViewHolder
	{
		ImageView categoryImageView;
		TextView nameTextView;
		TextView quantityTextView;
		 Button mQuantityPlusButton;
		 Button  mQuantityMinusButton;    
	}

	/**
	 * The product groups come from the same coupon group, so both fields always describe one
	 * coupon. notifyDataSetChanged is not called, so a list already on screen redraws only when
	 * the caller triggers it.
	 */
	public void setCouponGroup(CouponGroup couponGroup)
	{

		mProductGroupArray = couponGroup.getProductgroups();
		mCoupon = couponGroup;
	}

	/**
	 * Returns the ImageAdapter created in the constructor; getView here does not use it.
	 */
	public ImageAdapter getmImageAdapter()
	{
		return mImageAdapter;

	}
}
