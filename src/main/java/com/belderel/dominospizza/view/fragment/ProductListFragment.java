package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.dataaccess.ProductRepository;
import com.belderel.dominospizza.interfaces.OnGetProductsforCategoryFinishedListener;
import com.belderel.dominospizza.ui.ProductListAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * Lists the products of one category and opens a ProductDetailsFragment for the tapped row. Like
 * the details fragment, it expects a BaseActivity or MainListActivity host.
 */
public class ProductListFragment extends Fragment implements
        OnGetProductsforCategoryFinishedListener,
        AdapterView.OnItemClickListener {

  private ProductRepository mProductRepository;
  private Category mCategory;
  private ProductListAdapter mProductListAdapter;
  private ListView mListView;
  private Product[] mProducts;

  public ProductListFragment() {
  }

  /**
   * onCreateView reads the category from the arguments set here, so this constructor must be used.
   * The system keeps the arguments when it recreates the fragment with the empty constructor.
   */
  public ProductListFragment(Category category) {
    Bundle args = new Bundle();
    args.putSerializable("category", category);
    setArguments(args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    //GoogleAnalytics Tracking
    EasyTracker.getInstance(getActivity()).activityStart(getActivity());

// Google Tag Manager
    TagManager mTagManager;

    mTagManager = TagManager.getInstance(getActivity());

// To get access to the datalayer
    DataLayer mDataLayer = mTagManager.getDataLayer();

// Use DataLayer method to push event
    mDataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName",
            this.getString(R.string.tagProductList)));
//--------------------------------------------------------------
    View rootView = inflater.inflate(R.layout.fragment_product_list,
            container, false);

    mListView = (ListView) rootView.findViewById(R.id.productListView);
    TextView categoryForListTextView =
            (TextView) rootView.findViewById(R.id.categoryForListTextView);

    ImageView mCategoryIconImageView = (ImageView) rootView.findViewById(R.id.categoryIconImageView);
    mCategory = (Category) getArguments().getSerializable("category");
    // The icon is chosen by exact category code. Any other code keeps the layout's default image.
    if (mCategory.getCode().equals("Sides"))
      mCategoryIconImageView.setImageResource(R.drawable.category_slides);
    else if (mCategory.getCode().equals("Desserts"))
      mCategoryIconImageView.setImageResource(R.drawable.category_desserts);
    else if (mCategory.getCode().equals("Drinks"))
      mCategoryIconImageView.setImageResource(R.drawable.category_drinks);
    else if (mCategory.getCode().equals("PIWO"))
      mCategoryIconImageView.setImageResource(R.drawable.category_beer);
    else if (mCategory.getCode().equals("Pizza"))
      mCategoryIconImageView.setImageResource(R.drawable.category_pizza);
    else if (mCategory.getCode().equals("Premium"))
      mCategoryIconImageView.setImageResource(R.drawable.ic_launcher);
    else if (mCategory.getCode().equals("Salads"))
      mCategoryIconImageView.setImageResource(R.drawable.category_salads);
    else if (mCategory.getCode().equals("Dzieci"))
      mCategoryIconImageView.setImageResource(R.drawable.category_dzieci);

		/*
		 * set up the repositories
		 */
    mProductRepository = new ProductRepository(this);

		/*
		 * get the user
		 */
    User user = User.getUserinstance();

		/*
		 * set up the view adapter
		 */
    mProductListAdapter = new ProductListAdapter(getActivity());
    // The adapter is attached empty here and filled once the products arrive.
    mListView.setAdapter(mProductListAdapter);

		/*
		 * get the products
		 */
    // Show request dialog
    if (getActivity() instanceof BaseActivity)
      ((BaseActivity) getActivity()).showRequestDialog();
    else
      ((MainListActivity) getActivity()).showRequestDialog();

    categoryForListTextView.setText(getActivity().getResources().getString(R.string.chooseAProduct));

    // The dialog shown above is dismissed in getProductsforCategoryFinished.
    mProductRepository.getProducts(user, mCategory, 0, Settings.productRowsLimit);

    return rootView;
  }

  // // Get product for categroy finished
  @Override
  public void getProductsforCategoryFinished(Product[] products) {
    if (getActivity() == null)
      return;
  	/*
  	 * dismiss the request dialog
  	 */
    if (getActivity() instanceof BaseActivity)
      ((BaseActivity) getActivity()).mRequestDialog.dismiss();
    else
      ((MainListActivity) getActivity()).mRequestDialog.dismiss();

		/*
		 * set the products in the list
		 */
    mProductListAdapter.setProductArray(products);

    // The adapter is set again after its array is replaced, so the list redraws with the new rows.
    mListView.setAdapter(mProductListAdapter);
	/*
	 * listen for select on product list
	 */
    mProducts = products;
    // The item listener is attached only after mProducts is set, so onItemClick never indexes a
    // null array. It is then switched off on the first tap until the details fragment pauses.
    mListView.setOnItemClickListener(this);
  }

  // // Item select on product list (position)
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	/*
	 * since the fragment is the listener we have to disable the item listener in
	 * here
	 */
    mListView.setOnItemClickListener(null);
		/*
		 * go directly to the product details fragment
		 */
    Fragment productDetailsFragment = new ProductDetailsFragment(mProducts[position]);
    	/*
		 * use fragment manager to control the transition
		 */
    FragmentManager fragmentManager = getFragmentManager();

		/*
		 * add the product details fragment
		 */
    fragmentManager.beginTransaction()
            .add(R.id.main_detail_container, productDetailsFragment, "PD Fragment")
            .addToBackStack("PD Fragment")
            .commit();
  }

  // // tell the product list fragment to reset the item listener
  public void setOnItemClickListenerOnThisFragment() {
    // Called from ProductDetailsFragment.onPause to undo the disable done in onItemClick.
    mListView.setOnItemClickListener(this);
  }

  /**
   * Same hand-off one level up: leaving the list re-enables the menu fragment's click listener.
   */
  @Override
  public void onPause() {
    super.onPause();

		/*
		 * get the menu fragment
		 */
    Fragment fragment =
            getFragmentManager().findFragmentByTag("menuFragment");

    if (fragment instanceof MenuFragment) {

			/*
			 * tell the menu fragment to reset the click listener
			 */
      ((MenuFragment) fragment).setOnClickListenerOnThisFragment();
    }
  }

  // // pairs with activityStart in onCreateView
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EasyTracker.getInstance(getActivity()).activityStop(getActivity());
  }
}
