/*
 * Shows the basket as one list of coupon groups and product groups, and drives editing, deletion
 * and checkout from it. A logged-in user's cart is fetched through BasketRepository, which is
 * given this fragment as its listener. A guest's cart is built from the local Basket singleton,
 * with its fees requested. That offline route ends in getProductsFromBasketFinished, either
 * directly or through getFeesFromBasketFinished. That method stores the arrays and the payment,
 * fills BasketAdapter and resyncs the activity's basket count. Row clicks and both kinds of
 * deletion, by selection mode or by a row's own button, map list positions back into the stored
 * arrays.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.CouponGroup;
import com.belderel.dominospizza.businesslogic.Order;
import com.belderel.dominospizza.businesslogic.Payment;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.BasketRepository;
import com.belderel.dominospizza.interfaces.OnGetFeesFromBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetProductsFromBasketFinishedListener;
import com.belderel.dominospizza.interfaces.OnRemoveItemFromBasketBasketFinishedListener;
import com.belderel.dominospizza.ui.BasketAdapter;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainActivity_smartphones;
import com.belderel.dominospizza.view.activity.MainListActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class BasketFragment extends Fragment implements OnGetProductsFromBasketFinishedListener, AdapterView.OnItemClickListener, OnRemoveItemFromBasketBasketFinishedListener, AbsListView.MultiChoiceModeListener, OnGetFeesFromBasketFinishedListener,
		View.OnClickListener {

	private BasketAdapter mBasketAdapter;
	private ListView mBasketListView;

	private ActionMode mActionMode;
	private BasketRepository mBasketRepository;

	/**
	 * These arrays back the list rows. With n coupons and m products, coupons sit at positions
	 * 1..n and products at n+2..n+m+1.
	 */
	private CouponGroup[] mCouponGroups;
	private ProductGroup[] mProductGroups;
	/**
	 * Fees and minimum delivery amount from the last load; the checkout row reads it.
	 */
	private Payment mPayment;

	/**
	 * Holds the mode set in onCreateActionMode; it is not cleared when the mode ends.
	 */
	public ActionMode getActionMode() {
		return mActionMode;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
	 */
	public BasketFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// start analytics tracking for this screen
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());

		// The data layer push reports the basket screen as visible.
		final DataLayer mDataLayer = TagManager.getInstance(getActivity()).getDataLayer();

		mDataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName", getString(R.string.tagBasket)));

		final View rootView = inflater.inflate(R.layout.fragment_basket, container, false);

		mBasketListView = (ListView) rootView.findViewById(R.id.basketListView);
		mBasketAdapter = new BasketAdapter(getActivity());

		// Token is checked first: a logged-in user loads the online cart behind the request
		// dialog, and a guest with a store builds from the local Basket. With neither, no adapter
		// is ever set.
		if (User.getUserinstance().getToken().length() > 0) {

			// get online cart

			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).showRequestDialog();
			} else {
				((MainListActivity) getActivity()).showRequestDialog();
			}
			mBasketRepository = new BasketRepository(this);
			mBasketRepository.getProductsFromBasket(User.getUserinstance());

		} else if (User.getUserinstance().getStoreId().length() > 0) {

			// get offline cart

			setOfflineBasket();

		}

		return rootView;
	}

	/**
	 * Needs mBasketRepository already created by onCreateView or setOfflineBasket; the dialog
	 * shown here is dismissed in getProductsFromBasketFinished.
	 */
	public void getProductsOnlineUser() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showRequestDialog();
		} else {
			((MainListActivity) getActivity()).showRequestDialog();
		}
		mBasketRepository.getProductsFromBasket(User.getUserinstance());
	}

	/**
	 * When the local basket holds anything, the fee request gets every loose product group plus
	 * every product group inside each coupon. For example, one coupon holding 2 groups plus 3
	 * loose groups gives 5. The arrays are stored before the request because
	 * getFeesFromBasketFinished pairs them with the returned payment. An empty basket skips the
	 * request and shows empty arrays with a new Payment at once.
	 */
	public void setOfflineBasket() {
		final Basket basket = Basket.getBasketInstance();

		CouponGroup[] couponGroups = new CouponGroup[] {};
		ProductGroup[] productGroups = new ProductGroup[] {};

		if ((basket.getCouponGroups() != null) && (basket.getCouponGroups().size() > 0)) {

			final ArrayList<CouponGroup> couponsFromBasket = basket.getCouponGroups();

			couponGroups = couponsFromBasket.toArray(new CouponGroup[couponsFromBasket.size()]);
		}

		if ((basket.getProductGroups() != null) && (basket.getProductGroups().size() > 0)) {

			final ArrayList<ProductGroup> productsFromBasket = basket.getProductGroups();

			productGroups = productsFromBasket.toArray(new ProductGroup[productsFromBasket.size()]);
		}

		if (((basket.getCouponGroups() != null) && (basket.getCouponGroups().size() > 0)) || ((basket.getProductGroups() != null) && (basket.getProductGroups().size() > 0))) {

			final ArrayList<ProductGroup> productgroupsList = new ArrayList<ProductGroup>(Arrays.asList(productGroups));

			if ((basket.getCouponGroups() != null) && (basket.getCouponGroups().size() > 0)) {
				for (final CouponGroup couponGroup : basket.getCouponGroups()) {
					productgroupsList.addAll(Arrays.asList(couponGroup.getProductgroups()));
				}
			}

			mCouponGroups = couponGroups;
			mProductGroups = productGroups;

			// The total is computed from the separate product and coupon arrays, not from the
			// flattened list.
			final float totalAmount = new BasketManager().getTotalAmount(productGroups, couponGroups);

			mBasketRepository = new BasketRepository(this);
			mBasketRepository.getFeesFromBasket(User.getUserinstance(), productgroupsList.toArray(new ProductGroup[productgroupsList.size()]), totalAmount);

		} else {
			final Object[] itemsOffline = new Object[] { couponGroups, productGroups, new Payment() };
			getProductsFromBasketFinished(itemsOffline);
		}
	}

	@Override
	public void getProductsFromBasketFinished(final Object[] items) {

		// Callbacks can arrive after the fragment is detached; without an activity there is
		// nothing to update.
		if (getActivity() == null) {
			return;
		}
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}

		// items must hold coupons, products and payment in that order, and the same array goes to
		// the adapter.
		mCouponGroups = (CouponGroup[]) items[0];
		mProductGroups = (ProductGroup[]) items[1];
		mPayment = (Payment) items[2];

		mBasketAdapter.setBasketArray(items);
		mBasketAdapter.setPaymentSummary(mPayment);
		mBasketListView.setAdapter(mBasketAdapter);

		// Modal multi-choice lets a long press start the delete action mode handled below.
		mBasketListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mBasketListView.setItemsCanFocus(false);
		mBasketListView.setMultiChoiceModeListener(this);
		mBasketListView.setOnItemClickListener(this);

		// For a logged-in user the activity's count is reset to zero, then given the loaded total
		// and committed. For example, products of amount 2 and 1 plus a coupon of amount 3 give 6.
		// Guests refresh the count from the local basket instead.
		if ((User.getUserinstance() != null) && (User.getUserinstance().getToken() != null) && (User.getUserinstance().getToken().length() > 0)) {

			if (getActivity() instanceof MainActivity_smartphones) {
				((MainActivity_smartphones) getActivity()).mBasketQuantityManager.setBasketQuantity(0);
				((MainActivity_smartphones) getActivity()).updateQuantityOfProductsInOnlineBasket(getTotalQuantityForBasket(mProductGroups, mCouponGroups));
				((MainActivity_smartphones) getActivity()).commitQuantityOfProductsInOnlineBasket();
			} else {
				((MainListActivity) getActivity()).mBasketQuantityManager.setBasketQuantity(0);
				((MainListActivity) getActivity()).updateQuantityOfProductsInOnlineBasket(getTotalQuantityForBasket(mProductGroups, mCouponGroups));
				((MainListActivity) getActivity()).commitQuantityOfProductsInOnlineBasket();
			}

		} else if ((User.getUserinstance() != null) && (User.getUserinstance().getStoreId() != null) && (User.getUserinstance().getStoreId().length() > 0)) {
			if (getActivity() instanceof MainActivity_smartphones) {
				((MainActivity_smartphones) getActivity()).refreshQuantityOfProductsInOfflineBasket();
			} else {
				((MainListActivity) getActivity()).refreshQuantityOfProductsInOfflineBasket();
			}
		}

	}

	@Override
	public void getFeesFromBasketFinished(final Payment payment) {
		// Completes setOfflineBasket by pairing the fee result with the arrays stored before the
		// request.
		final Object[] itemsOffline = new Object[] { mCouponGroups, mProductGroups, payment };
		getProductsFromBasketFinished(itemsOffline);
	}

	public void refreshList() {
		// Redraws rows without reloading; the coupon editor calls this after a save.
		mBasketAdapter.notifyDataSetChanged();
	}

	/**
	 * Logged-in users reload the online basket; guests rebuild it from the local basket, which
	 * asks for the fees again.
	 */
	public void reloadBasket() {
		if (User.getUserinstance().getToken().length() > 0) {
			getProductsOnlineUser();
		} else if (User.getUserinstance().getStoreId().length() > 0) {
			setOfflineBasket();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {

		// With n coupons and m products, positions 1..n open a coupon editor and n+2..n+m+1 open
		// product details. Anything above n+m+2 starts checkout, while 0, n+1 and n+m+2 do
		// nothing. For example, 2 coupons and 3 products give coupons at 1-2, products at 4-6 and
		// checkout from 8.
		if ((index <= mCouponGroups.length) && (mCouponGroups.length > 0) && (index > 0)) {

			final CouponGroup couponGroup = mCouponGroups[index - 1];

			final Fragment basketCouponProductListFragment = new BasketCouponProductListFragment();

			final FragmentManager fragmentManager = getFragmentManager();

			final Bundle args = new Bundle();
			args.putSerializable("coupon", couponGroup);

			basketCouponProductListFragment.setArguments(args);

			fragmentManager.beginTransaction().add(R.id.main_detail_container, basketCouponProductListFragment, "basketCouponProductListFragment")
					.addToBackStack("basketCouponProductListFragment").commit();

		} else if ((index >= mCouponGroups.length + 2) && (index < mCouponGroups.length + 2 + mProductGroups.length) && (mProductGroups.length > 0)) {

			// Subtracting n+2 turns row 4 into product 0 in the example above.
			final ProductGroup productGroup = mProductGroups[index - (mCouponGroups.length + 2)];

			final Fragment basketProductDetailsFragment = new BasketProductDetailsFragment();

			final FragmentManager fragmentManager = getFragmentManager();

			final Bundle args = new Bundle();
			args.putSerializable("product", productGroup);

			basketProductDetailsFragment.setArguments(args);

			fragmentManager.beginTransaction().add(R.id.main_detail_container, basketProductDetailsFragment, "basketProductDetailsFragment").addToBackStack("basketProductDetailsFragment")
					.commit();

		} else if (index > mCouponGroups.length + 2 + mProductGroups.length) {

			// if the basket is empty, return that the basket is empty, if
			// there are products Basket Order Fragment:

			if ((mCouponGroups.length == 0) && (mProductGroups.length == 0)) {
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.basket);
				// The activity must implement DialogInterface.OnClickListener, or this cast fails.
				builder.setPositiveButton(R.string.exceptionDialogPositiveButton, (DialogInterface.OnClickListener) getActivity());

				builder.setCancelable(true);

				final AlertDialog BasketAlert = builder.create();
				BasketAlert.setMessage(getResources().getString(R.string.emptyBasket));

				BasketAlert.show();
			} else {

				final float totalAmount = new BasketManager().getTotalAmount(mProductGroups, mCouponGroups);

				// mPayment comes from the last load; checkout is refused while the basket total is
				// below its minimum delivery amount.
				if (mPayment.getMinDeliveryAmount() > totalAmount) {

					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.basket);
					builder.setPositiveButton(R.string.exceptionDialogPositiveButton, (DialogInterface.OnClickListener) getActivity());

					builder.setCancelable(true);

					final AlertDialog BasketAlert = builder.create();
					BasketAlert.setMessage(mPayment.getMinDeliveryAmountMessage());

					BasketAlert.show();
					
				} else {

					final Fragment basketOrderFragment = new BasketOrderFragment();

					final FragmentManager fragmentManager = getFragmentManager();

					final Bundle args = new Bundle();
					
					final Order order = new Order();
					order.setCouponGroups(mCouponGroups);
					order.setProductGroups(mProductGroups);
										
					// The order takes the user's first address and is passed to the order screen
					// as a Serializable argument.
					order.setAddress(User.getUserinstance().getAddresses()[0]);

					args.putSerializable("order", order);

					basketOrderFragment.setArguments(args);

					fragmentManager.beginTransaction().add(R.id.main_detail_container, basketOrderFragment, "basketOrderFragment").addToBackStack("basketOrderFragment").commit();

				}
			}

		}

	}

	@Override
	public void removeItemFromBasketBasketFinished() {
		// Runs after an online removal: it commits the count and reloads the online basket, and
		// that reload then resets the count from the new contents.
		if (getActivity() instanceof MainActivity_smartphones) {
			((MainActivity_smartphones) getActivity()).commitQuantityOfProductsInOnlineBasket();
		} else {
			((MainListActivity) getActivity()).commitQuantityOfProductsInOnlineBasket();
		}
		mBasketRepository.getProductsFromBasket(User.getUserinstance());
	}

	// delete menu functions
	@Override
	public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		switch (item.getItemId()) {
			case (R.id.menu_delete):

				// Each checked index is a list position passed to removeItem. The arrays are
				// rebuilt only after the loop, so every position still maps to the group it had
				// when checked.
				final Boolean[] checkedItems = mBasketAdapter.getCheckedItemsArray();
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						// remove item

						removeItem(i);

					}

				}

				// Guests rebuild from the local basket here; online removals reload through
				// removeItemFromBasketBasketFinished.
				if ((User.getUserinstance().getStoreId() != null) && (User.getUserinstance().getStoreId().length() > 0)) {

					setOfflineBasket();
				}

				// Finishing the mode runs onDestroyActionMode, which clears the checks.
				mode.finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		final MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.context, menu);
		mActionMode = mode;
		// Per-row delete buttons stay hidden during selection and are shown again in
		// onDestroyActionMode.
		mBasketAdapter.setHideDeleteButtons();
		mBasketAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onDestroyActionMode(final ActionMode mode) {
		mBasketAdapter.setForceUncheck();
		mBasketAdapter.setShowDeleteButtons();
		mBasketAdapter.notifyDataSetChanged();

	}

	@Override
	public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
		mBasketAdapter.setItemState(position, checked);
		mBasketAdapter.notifyDataSetChanged();
	}

	// delete individual items functions
	@Override
	public void onClick(final View view) {
		// The delete button's tag holds its row position, which maps to the arrays as in
		// onItemClick.
		final int currentPosition = (Integer) view.getTag();

		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.basket);
		builder.setPositiveButton(R.string.exceptionDialogPositiveButton, (DialogInterface.OnClickListener) getActivity());
		builder.setCancelable(false);
		// Cancelling only closes the dialog; confirming removes the item and, for a guest,
		// rebuilds the list.
		builder.setNegativeButton(R.string.exceptionDialogNegativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// User cancelled the dialog

				dialog.cancel();

			}
		}).setPositiveButton(R.string.exceptionDialogPositiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// remove products group/coupon group

				removeItem(currentPosition);

				if ((User.getUserinstance().getStoreId() != null) && (User.getUserinstance().getStoreId().length() > 0)) {

					setOfflineBasket();
				}

			}
		});

		final AlertDialog deleteWarning = builder.create();

		// Coupon positions show the coupon's name; every other position is read as a product row.
		if ((currentPosition <= mCouponGroups.length) && (currentPosition > 0)) {
			deleteWarning.setMessage(getResources().getString(R.string.deleteDialogItem) + " " + mCouponGroups[currentPosition - 1].getName() + " ?");
		} else {
			deleteWarning.setMessage(getResources().getString(R.string.deleteDialogItem) + " " + mProductGroups[currentPosition - (mCouponGroups.length + 2)].getProductName() + " ?");

		}

		deleteWarning.show();

	}

	/**
	 * Uses the same position map as onItemClick, and positions outside both ranges remove nothing.
	 * Online removals go through the repository, which needs mBasketRepository to exist. Offline
	 * removals only change the local Basket, so callers run setOfflineBasket afterwards.
	 */
	public void removeItem(final int currentPosition) {
		if ((currentPosition <= mCouponGroups.length) && (currentPosition > 0)) {

			if (User.getUserinstance().getToken().length() > 0) {

				// online item
				mBasketRepository.removeItemFromBasket(mCouponGroups[currentPosition - 1], User.getUserinstance());

			} else if (User.getUserinstance().getStoreId().length() > 0) {

				// offline item
				Basket.getBasketInstance().removeItem(mCouponGroups[currentPosition - 1]);
			}
		} else if ((currentPosition > mCouponGroups.length + 1) && (currentPosition < (mCouponGroups.length + mProductGroups.length + 2))) {

			if (User.getUserinstance().getToken().length() > 0) {

				// online item
				mBasketRepository.removeItemFromBasket(mProductGroups[currentPosition - (mCouponGroups.length + 2)], User.getUserinstance());
			} else if (User.getUserinstance().getStoreId().length() > 0) {
				// offline item
				Basket.getBasketInstance().removeItem(mProductGroups[currentPosition - (mCouponGroups.length + 2)]);
			}

		}
	}

	/**
	 * Adds each group's own amount, so a coupon counts by its amount, not by the products inside
	 * it. Null arrays add nothing.
	 */
	public int getTotalQuantityForBasket(final ProductGroup[] productGroups, final CouponGroup[] couponGroups) {
		int totalQuantity = 0;

		if (productGroups != null) {
			for (final ProductGroup productGroup : productGroups) {
				totalQuantity += productGroup.getAmount();
			}
		}

		if (couponGroups != null) {
			for (final CouponGroup couponGroup : couponGroups) {
				totalQuantity += couponGroup.getAmount();
			}
		}

		return totalQuantity;
	}

	// pairs with activityStart in onCreateView
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());
	}
}
