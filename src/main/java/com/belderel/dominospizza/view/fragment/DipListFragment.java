/*
 * Lists the dips passed under the "dips" argument through a DipListAdapter, and when paused hands
 * the adapter's array back to the product details fragment so it can recompute its price.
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

public class DipListFragment extends Fragment {

	private ListView mDipListView;
	private Product[]mDipArray;
	private DipListAdapter mDipListAdapter;
	
	/**
	 * Public no-argument constructor that the framework needs to recreate the fragment.
	 */
	public DipListFragment() { }

	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_dip_list, container, false);
	    mDipArray = (Product[]) getArguments().getSerializable(
        "dips");
	    
	    mDipListView = (ListView) rootView.findViewById(R.id.dipListView);
	    mDipListAdapter = new DipListAdapter(getActivity());
	    
	    mDipListAdapter.setListView(mDipListView);
	    
	    mDipListAdapter.setDipArray(mDipArray);
	    mDipListView.setAdapter(mDipListAdapter);
	    return rootView;
	  }
	  
	  @Override
	  public void onPause(){
		  super.onPause();
		  
		  // Reads the array back from the adapter, not mDipArray, so what the adapter holds at
		  // this point is what the details fragment gets; nothing happens if no
		  // ProductDetailsFragment is registered under "PD Fragment".
		  Product[] relatedProducts = mDipListAdapter.getDipArray();
		  Fragment productDetailsFragment = getFragmentManager().findFragmentByTag("PD Fragment");
		  if (productDetailsFragment instanceof ProductDetailsFragment){
			  ((ProductDetailsFragment)productDetailsFragment).setRelatedProducts(relatedProducts);
			  ((ProductDetailsFragment)productDetailsFragment).populatePrice();
		  }
	  	}
}
