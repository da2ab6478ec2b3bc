/*
 * Shows the menu categories in a grid and offers a button to repeat the user's last order.
 * onCreateView requests all categories from CategoryRepository and, for a user with a token whose
 * basket count is zero, loads the online basket to seed the host's count. getAllCategoriesFinished
 * fills the grid and reveals the button for token holders. A tile click opens ProductListFragment
 * and detaches the button's listener until setOnClickListenerOnThisFragment restores it. The
 * button asks OrderRepository to repeat the last order; performLastOrderFinished then resets and
 * reloads the basket count and shows a confirmation dialog.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.dataaccess.CategoryRepository;
import com.belderel.dominospizza.dataaccess.OrderRepository;
import com.belderel.dominospizza.interfaces.OnGetAllCategoriesFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductsFromBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnPerformLastOrderFinishedListener;
import com.belderel.dominospizza.ui.MenuAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class MenuFragment extends Fragment implements
		OnGetAllCategoriesFinishedListener, AdapterView.OnItemClickListener, View.OnClickListener, OnPerformLastOrderFinishedListener,
			OnGetProductsFromBasketFinishedListener {
	
	private Category[] mCategories;
	private GridView mGridView;
	private CategoryRepository mCategoryRepository;
	private MenuAdapter mMenuAdapter;
	private Button repeatLastOrderButton;
	private OrderRepository mOrderRepository;
	AlertDialog mPerformLastOrderDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
		
		mGridView = (GridView)rootView.findViewById(R.id.menuGridView);
		repeatLastOrderButton = (Button)rootView.findViewById(R.id.repeatLastOrderButton);
		// Hidden but still taking space until categories arrive.
		repeatLastOrderButton.setVisibility(View.INVISIBLE);
		
		// Only a user with a non-empty token gets the click listener; without a token but with a
		// store id the button is removed from layout with GONE, otherwise it stays INVISIBLE with
		// no listener.
		if (User.getUserinstance().getToken().length() > 0){
			repeatLastOrderButton.setOnClickListener(this);
		}
		else if (User.getUserinstance().getStoreId().length() > 0){
			repeatLastOrderButton.setVisibility(View.GONE);
		}
		
		mCategoryRepository = new CategoryRepository(this);
		User user = User.getUserinstance();
		mMenuAdapter = new MenuAdapter(getActivity());
		// The categories and basket requests both start here, and each answers through its own
		// callback on this fragment.
		mCategoryRepository.getAllCategories(user);
		
		getProductsFromBasketForOnlineUser();
		
		return rootView;
	}
	
	@Override
    public void getAllCategoriesFinished(Category[] categories) {
		mCategories = categories;
		mMenuAdapter.setInfoArray(mCategories);
		mGridView.setAdapter(mMenuAdapter);
		mGridView.setOnItemClickListener(this);
		// For other users the button keeps the visibility chosen in onCreateView.
		if (User.getUserinstance().getToken().length() > 0){
			repeatLastOrderButton.setVisibility(View.VISIBLE);
		}
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id){
		// The tapped index picks the category from the same array that was given to the adapter.
		Fragment productListFragment = new ProductListFragment(mCategories[index]);
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().add(R.id.main_detail_container, productListFragment, "PL Fragment").addToBackStack("PL Fragment").commit();

		// The repeat button stays inert while the product list is on top.
		if (User.getUserinstance().getToken().length() > 0){
			repeatLastOrderButton.setOnClickListener(null);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A new repository is created for each tap, with this fragment as its listener.
		mOrderRepository = new OrderRepository(this);
		mOrderRepository.performLastOrder(User.getUserinstance());
	}
	
	@Override
	public void performLastOrderFinished(){
		// For a user with a token the current count is passed negated, for example 3 becomes -3,
		// and committed, and then getProductsFromBasketForOnlineUser is asked to reload, which
		// fetches only when the count reads zero. A user with just a store id gets the offline
		// basket count refreshed instead.
		if (User.getUserinstance() != null && User.getUserinstance().getToken() != null && User.getUserinstance().getToken().length() > 0){
			if (getActivity() instanceof BaseActivity){
				((BaseActivity)getActivity()).updateQuantityOfProductsInOnlineBasket(0 - ((BaseActivity)getActivity()).mBasketQuantityManager.getBasketQuantity());
				((BaseActivity)getActivity()).commitQuantityOfProductsInOnlineBasket();
				getProductsFromBasketForOnlineUser();
			}
			else{
				((MainListActivity)getActivity()).updateQuantityOfProductsInOnlineBasket(0 - ((MainListActivity)getActivity()).mBasketQuantityManager.getBasketQuantity());
				((MainListActivity)getActivity()).commitQuantityOfProductsInOnlineBasket();
				getProductsFromBasketForOnlineUser();
			}
		}
		else if (User.getUserinstance() != null && User.getUserinstance().getStoreId() != null && User.getUserinstance().getStoreId().length() > 0) {
			if (getActivity() instanceof BaseActivity){
				((BaseActivity)getActivity()).refreshQuantityOfProductsInOfflineBasket();
			}
			else{
				((MainListActivity)getActivity()).refreshQuantityOfProductsInOfflineBasket();
			}			
		}
		
		// The dialog is shown in every case, with the host activity as the positive button's
		// handler, so the host must implement DialogInterface.OnClickListener or the cast fails.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.basket);
		builder.setPositiveButton(R.string.exceptionDialogPositiveButton,
		                (DialogInterface.OnClickListener) getActivity());
		builder.setCancelable(true);
		mPerformLastOrderDialog = builder.create();
		
		mPerformLastOrderDialog.setMessage(getResources().getString(R.string.productsFromYourLastOrder));
		mPerformLastOrderDialog.show();
	}

	public void setOnClickListenerOnThisFragment(){
		repeatLastOrderButton.setOnClickListener(this);
	}

    @Override
    public void getProductsFromBasketFinished(Object []items) {

        // items holds coupon groups at index 0 and product groups at index 1. Example: product
        // amounts 2 and 1 plus one coupon group with amount 1 give a quantity of 4.
        CouponGroup[] mCouponGroups = (CouponGroup[])items[0];
        ProductGroup []mProductGroups = (ProductGroup[]) items[1];

        int quantity = 0;

        for (ProductGroup productGroup : mProductGroups)
        {
            quantity += productGroup.getAmount();
        }

        for (CouponGroup couponGroup : mCouponGroups)
        {
            quantity += couponGroup.getAmount();
        }

        // An empty basket leaves the host's count untouched.
        if (quantity != 0) {
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(quantity);
                ((BaseActivity) getActivity()).commitQuantityOfProductsInOnlineBasket();
            } else {
                ((MainListActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(quantity);
                ((MainListActivity) getActivity()).commitQuantityOfProductsInOnlineBasket();
            }
        }
    }

    public void getProductsFromBasketForOnlineUser() {

        // A missing quantity manager counts as zero.
        int tmpQuantity = 0;
        if (getActivity() instanceof BaseActivity){
            if (((BaseActivity) getActivity()).mBasketQuantityManager != null){
                tmpQuantity = ((BaseActivity) getActivity()).mBasketQuantityManager.getBasketQuantity();
            }
        }
        else{
            if (((MainListActivity) getActivity()).mBasketQuantityManager != null){
                tmpQuantity = ((MainListActivity) getActivity()).mBasketQuantityManager.getBasketQuantity();
            }
        }
        // Fetches only for a user with a non-empty token and only while the local count is zero,
        // so a basket that is already counted is not added a second time.
        if ((User.getUserinstance() != null && User.getUserinstance().getToken() != null && User.getUserinstance().getToken().length() > 0) && (tmpQuantity == 0)) {
            BasketRepository basketRepository = new BasketRepository(this);
            basketRepository.getProductsFromBasket(User.getUserinstance());
        }
    }
}
