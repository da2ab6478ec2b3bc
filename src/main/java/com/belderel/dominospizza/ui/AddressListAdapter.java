/*
 * Shows a list with one row per address and a final button row. setAddressArray must be called
 * before the list asks for a count or a view, because getCount, getItemViewType and getView all
 * read the array length. Each of the two row types is inflated from its own layout. A holder kept
 * as the view's tag lets a recycled row reuse its text views, and getView fills text only on
 * address rows.
 */
package com.belderel.dominospizza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;

public class AddressListAdapter extends BaseAdapter {

	private Address[] mAddressArray;
	private static final int ADDRESS_CELL_VIEW_TYPE = 0;
	private static final int BUTTON_CELL_VIEW_TYPE = 1;

	private LayoutInflater mInflater;
	private Context mContext;

	public AddressListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getItemViewType(int position) {
		// The button row sits at the index equal to the array length. With 3 addresses, positions
		// 0 to 2 are addresses and position 3 is the button.
		if (position == mAddressArray.length) {
			return BUTTON_CELL_VIEW_TYPE;
		}
		return ADDRESS_CELL_VIEW_TYPE;
	}

	@Override
	public int getCount() {
		// The extra row is the trailing button, so an empty array still gives a one-row list
		// holding only the button.
		return (mAddressArray.length + 1);
	}

	@Override
	public int getViewTypeCount() {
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

	private ViewHolder mHolder = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mHolder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			// Button rows also get a holder, with all fields left null, so getTag never returns
			// null for a recycled cell.
			mHolder = new ViewHolder();

			switch (type) {
			case ADDRESS_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.addresses_list_cell,
						null);
				mHolder.addressTextView = (TextView) convertView
						.findViewById(R.id.addressTextView);
				mHolder.addressStreetTextView = (TextView) convertView
						.findViewById(R.id.addressStreetTextView);
				mHolder.addressDefaultTextView = (TextView) convertView
						.findViewById(R.id.addressDefaultTextView);
				break;
			case BUTTON_CELL_VIEW_TYPE:
				convertView = mInflater.inflate(R.layout.address_button_cell,
						null);
				break;
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Button rows are skipped here because their holder has no text views.
		if (position != mAddressArray.length) {
			mHolder.addressTextView.setText(mAddressArray[position].getName());
			mHolder.addressStreetTextView.setText(mAddressArray[position]
					.getStreet());
			// The marker text appears only when the default flag prints as "true". Any other value
			// sets empty text, which also clears a recycled row that showed the marker.
			mHolder.addressDefaultTextView
					.setText(((mAddressArray[position].getIsDefault()
							.toString().equals("true") ? mContext.getResources()
							.getString(R.string.Default) : "")));

		}

		return convertView;
	}

	public void setAddressArray(Address[] addressArray) {
		mAddressArray = addressArray;
	}

	public Address[] getAddressArray() {
		return mAddressArray;
	}

	static class ViewHolder {
		TextView addressTextView;
		TextView addressStreetTextView;
		TextView addressDefaultTextView;
	}

}
