/*
 * Builds the cells of the coupons grid from the array set by setCouponArray; each cell shows the
 * coupon's image, its name rendered as HTML in a WebView, and a price label. getView inflates a
 * cell once, keeps its views in a ViewHolder tag, and on every bind loads the image through
 * ImageAdapter, the name markup and a formatted price. The WebView's own long clicks, haptics and
 * focus are turned off, and its touches go to a ViewClickListener built with the activity's
 * couponsGridView. The context must be an Activity, since getView casts it to one when it builds a
 * new cell.
 */
package com.belderel.dominospizza.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Coupon;
import com.belderel.dominospizza.interfaces.ViewClickListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class CouponListAdapter extends BaseAdapter
{
    private Coupon[] mCouponArray;
    private LayoutInflater mInflater;
    private ViewHolder mHolder;
    /**
     * Kept for the Activity cast in getView, so it must be an Activity.
     */
    private Context mContext;
    private ImageAdapter mImageAdapter;


    public CouponListAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageAdapter = new ImageAdapter(context);
    }

    @Override
    public int getCount()
    {
        // With no array set, the grid is empty instead of failing on null.
        return mCouponArray != null ? mCouponArray.length : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mCouponArray[position];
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
            convertView = mInflater.inflate(R.layout.coupon_cell, null);
            mHolder = new ViewHolder();
            mHolder.couponImageView = (ImageView) convertView
                .findViewById(R.id.couponImageView);
            
            mHolder.couponPriceImageView =
                    (ImageView) convertView
                                    .findViewById(R.id.couponPriceImageView);
            
            mHolder.couponNameWebView = (WebView)
                    convertView.findViewById(R.id.couponNameWebView);
            
            // Long presses are consumed and long-click, haptic feedback and focus are switched
            // off, so the WebView does not react to long presses or take focus away from the grid.
            mHolder.couponNameWebView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    return true;
                }
            });
            mHolder.couponNameWebView.setLongClickable(false);
            mHolder.couponNameWebView.setHapticFeedbackEnabled(false);
            mHolder.couponNameWebView.setFocusable(false);
            // A transparent background lets the cell background show behind the name.
            mHolder.couponNameWebView.setBackgroundColor(Color.TRANSPARENT);
            mHolder.couponNameWebView.setVisibility(View.VISIBLE);
            
            // The grid is looked up in the activity rather than in the cell, so it must already be
            // in the activity's layout when the first cell is built.
            View couponsGridView = ((Activity)mContext).findViewById(R.id.couponsGridView);
            mHolder.couponNameWebView.setOnTouchListener
            (new ViewClickListener(mHolder.couponNameWebView, (ViewGroup) couponsGridView));
            
            mHolder.couponPriceTextView =
                    (TextView) convertView
                                    .findViewById(R.id.couponPriceTextView);
            

            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The image is loaded on every bind so a recycled cell switches to the current coupon's
        // image; CENTER_CROP fills the cell and crops what overflows.
        mImageAdapter.displayImage(mCouponArray[position].getImageUrl(), mHolder.couponImageView);
        mHolder.couponImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        mHolder.couponPriceImageView.setImageResource(R.drawable.price_label_coupons);

        
        // The name is loaded as HTML, with the charset given in the MIME type and null as the
        // encoding argument.
        mHolder.couponNameWebView.loadData
        (mCouponArray[position].getName(), "text/html; charset=UTF-8", null);
        mHolder.couponNameWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
        
        // The formatter is cast to DecimalFormat below, which relies on getCurrencyInstance
        // returning one. With the symbols set here, 1234.5 formats as 1 234.50 when the currency
        // has two decimals.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        
        // Change default currency formatting to Polish.
        // Decimal separator has to be a full stop instead of comma.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // An empty currency symbol removes it from the output, so the text can add zł itself.
        dfs.setCurrencySymbol("");
        dfs.setGroupingSeparator(' ');
        dfs.setMonetaryDecimalSeparator('.');
        ((DecimalFormat)formatter).setDecimalFormatSymbols(dfs);
        
        // Both price views are first made visible again, because a recycled cell may have been
        // hidden by the else branch.
        mHolder.couponPriceImageView.setVisibility(View.VISIBLE);
        mHolder.couponPriceTextView.setVisibility(View.VISIBLE);

        // Show the price label only when the coupon has a price.
        if (mCouponArray[position].getCouponPrice() > 0)
        {
            String couponPrice = 
            formatter.format(mCouponArray[position].getCouponPrice());
            
            // For example, a price of 25 gives " 25.00 zł" when the currency has two decimals.
            mHolder.couponPriceTextView.setText(" " + couponPrice + " zł");
        }
        else
        {
            // INVISIBLE rather than GONE keeps the label's space, so cells without a price keep
            // the same layout.
            mHolder.couponPriceTextView.setVisibility(View.INVISIBLE);
            
            mHolder.couponPriceImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    static class ViewHolder
    {
        ImageView couponImageView;
        ImageView couponPriceImageView;
        WebView couponNameWebView;
        TextView couponPriceTextView;
    }

    /**
     * Replaces the array without notifying the grid, so the caller must trigger a redraw.
     */
    public void setCouponArray(Coupon[] couponArray)
    {
        mCouponArray = couponArray;
    }
}
