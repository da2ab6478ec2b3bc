/*
 * Shows products with an image, a name and a price, priced normally or under a coupon. Passing a
 * coupon to setProductArray switches getView to coupon rules. Codes I025 and I026, and every
 * coupon other than type 2 subtype 0 or type 8 subtype 1, show the product's coupon price, while
 * those two type pairs hide the price. setIsPriceHidden skips every pricing rule. Each row gets
 * the logo first, then ImageAdapter is asked for the product's image.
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
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.Utilities;

public class ProductListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	private Product[] mProductsArray;
	/**
	 * Null means normal prices. Only the two-argument setProductArray sets it, and the
	 * one-argument form leaves it unchanged.
	 */
	private Coupon mCoupon;
	
	private ViewHolder mHolder;
	private ImageAdapter mImageAdapter;
	/**
	 * When true, getView skips every pricing rule and hides the price label.
	 */
	private Boolean mIsPriceHidden = false;

	public ProductListAdapter(Context context)
	{
		mInflater = LayoutInflater.from(context);
		mImageAdapter = new ImageAdapter(context);
	}

	@Override
	public int getCount()
	{
		return mProductsArray != null ? mProductsArray.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mProductsArray[position];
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
			convertView = mInflater.inflate(R.layout.product_list_cell, null);
			mHolder = new ViewHolder();
			
			mHolder.productImageView =
				(ImageView) convertView.findViewById(R.id.productImageView);
			mHolder.productNameTextView =
				(TextView) convertView.findViewById(R.id.productNameTextView);
			mHolder.productPriceLabelTextView =
				(TextView) convertView.findViewById(R.id.productPriceLabelTextView);
			mHolder.productPriceTextView =
				(TextView) convertView.findViewById(R.id.productPriceTextView);
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// The logo replaces any image left by a recycled row before ImageAdapter is asked for the
		// product's image.
		mHolder.productImageView
				.setImageResource(R.drawable.logo);
		
		mImageAdapter.displayImage(mProductsArray[position].getImageUrl(), mHolder.productImageView);
		
		mHolder.productNameTextView
				.setText(mProductsArray[position].getName());
		
		if (mIsPriceHidden != true)
		{
			// Shown first, because a recycled row may have had them hidden below.
			mHolder.productPriceLabelTextView.setVisibility(View.VISIBLE);
			mHolder.productPriceTextView.setVisibility(View.VISIBLE);
			// Without a coupon, the product's regular price is shown.
			if (mCoupon == null)
			{
				String moneyString = 
						Utilities.convertFloatToMoneyString(mProductsArray[position].getPrice());
				mHolder.productPriceTextView.setText(" " + moneyString + " zł");
			}
			else if (mCoupon.getCode().equals("I025") || 
					mCoupon.getCode().equals("I026"))
			{
				String moneyString = 
						Utilities.convertFloatToMoneyString(mProductsArray[position].getCouponPrice());
				mHolder.productPriceTextView.setText(" " + moneyString + " zł");
			}
			else if ((mCoupon.getTypeid() == 2 && mCoupon.getSubTypeId() == 0) ||
					(mCoupon.getTypeid() == 8 && mCoupon.getSubTypeId() == 1))
			{
				// These type and subtype pairs show no price; GONE also frees the space of both
				// views.
				mHolder.productPriceLabelTextView.setVisibility(View.GONE);
				mHolder.productPriceTextView.setVisibility(View.GONE);
			}
			else
			{
				// Any other coupon shows the product's coupon price, the same as the two listed
				// codes.
				String moneyString = 
						Utilities.convertFloatToMoneyString(mProductsArray[position].getCouponPrice());
				mHolder.productPriceTextView.setText(" " + moneyString + " zł");
			}
		}
		else
		{
			// Only the label is hidden when prices are hidden.
			mHolder.productPriceLabelTextView.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	static class ViewHolder
	{
		ImageView productImageView;
		TextView productNameTextView;
		TextView productPriceLabelTextView;
		TextView productPriceTextView;
	}

	public void setProductArray(Product[] productArray)
	{
		mProductsArray = productArray;
	}
	
	/**
	 * Setting a coupon makes getView price rows by the coupon rules until a later call replaces
	 * it.
	 */
	public void setProductArray(Product[] productArray, Coupon coupon)
    {
        mProductsArray = productArray;
        mCoupon = coupon;
    }
	
	public ImageAdapter getmImageAdapter()
	{
		return mImageAdapter;
		
	}
	
	public void setIsPriceHidden(Boolean isPriceHidden)
	{
		mIsPriceHidden = isPriceHidden;
	}
}
