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

/**
 * Shows the dips of a product group. Changes flow back to the details fragment only when this
 * fragment pauses.
 */
public class BasketProductDipListFragment extends Fragment {
	
	private DipListAdapter mDipListAdapter;
	private ListView mDipListView;
	private Product[] mDipArray; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dip_list, container, false);
		
		//Get Product Array object
		mDipArray = (Product[]) this.getArguments().getSerializable("dips");
		
		//Get view
		mDipListView = (ListView) rootView.findViewById(R.id.dipListView);
		
		//Create dip list item adapter
		mDipListAdapter = new DipListAdapter(getActivity());
		//Set dip array and list view for dip list item adapter
		mDipListAdapter.setListView(mDipListView);
		mDipListAdapter.setDipArray(mDipArray);
		
		//Set adapter list view 
		mDipListView.setAdapter(mDipListAdapter);				
			
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//Tries to obtain parent fragment
		Product[] relatedProducts = mDipListAdapter.getDipArray();
		Fragment fragment = getFragmentManager().findFragmentByTag(
				"basketProductDetailsFragment");

		//Set related products (dips) and updates prices
		if (fragment instanceof BasketProductDetailsFragment) {
			((BasketProductDetailsFragment) fragment)
					.setRelatedProducts(relatedProducts);
			((BasketProductDetailsFragment) fragment).populatePrice();
		}
	}
}
