/*
 * Shows the dip products passed in under the "dips" argument in a list backed by DipListAdapter.
 * Whenever the fragment pauses, the array the adapter then holds is passed to the fragment tagged
 * "couponProductDetailsFragment" through setRelatedProducts.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.ui.DipListAdapter;

public class CouponDipListFragment extends Fragment {
		
	/*
	 * Member variables.
	 */
	private DipListAdapter mDipListAdapter;
	
	private ListView mDipListView;
	
	private Product[] mDipArray;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dip_list, container, false);
		
		/*
		 * Get dip array that has been sent from the previous fragment as a
		 * serializable argument.
		 */
		mDipArray = ((Product[]) getArguments()
				.getSerializable("dips"));
		
		/*
		 * Displaying dips data.
		 */
		mDipListView = (ListView) rootView.findViewById(R.id.dipListView);
		// The adapter receives the list view and the dip array before it is attached, so the list
		// has its data from its first draw.
		mDipListAdapter = new DipListAdapter(getActivity());
		mDipListAdapter.setListView(mDipListView);
		mDipListAdapter.setDipArray(mDipArray);
		
		mDipListView.setAdapter(mDipListAdapter);
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		/*
		 * Get selected related products and post them to the previous fragment.
		 */
		Product[] relatedProducts = mDipListAdapter.getDipArray();
		// If no fragment has this tag, or it is of another type, the array is not passed on.
		Fragment fragment = getFragmentManager().findFragmentByTag("couponProductDetailsFragment");
		if (fragment instanceof CouponProductDetailsFragment) {
			((CouponProductDetailsFragment) fragment).setRelatedProducts(relatedProducts);
		}		
	}
}
