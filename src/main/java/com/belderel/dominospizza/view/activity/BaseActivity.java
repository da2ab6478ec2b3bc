/*
 * Shared base for screens: it builds a set of alert dialogs and a progress dialog once in
 * onCreate, routes every dialog button back through its own onClick, and keeps the basket quantity
 * badge in step with basket changes. Basket callbacks pick one of two paths. The online path
 * applies when the user holds a non-empty token, and commits or rolls back a pending quantity
 * through mBasketQuantityManager. The offline path applies when a store is chosen, and recounts
 * the total from the Basket singleton. Subclasses must assign mBasketQuantityManager and
 * mQuantityOfProductInBasket before those paths run. They call googleStatistics from onStart so it
 * pairs with the tracker stop in onStop.
 */
package com.belderel.dominospizza.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.BasketQuantityManager;
import com.belderel.dominospizza.businesslogic.TimerManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;
import com.belderel.dominospizza.interfaces.OnSessionTimeOutListener;
import com.belderel.dominospizza.view.fragment.CouponDetailsFragment;
import com.belderel.dominospizza.view.fragment.CouponListFragment;
import com.belderel.dominospizza.view.fragment.ProductListFragment;
import com.belderel.dominospizza.view.fragment.TrackerFragment;

/**
 * This activity is the base activity for all activities. It includes common logic for all activities handled in the application.
 *
 */

public class BaseActivity extends Activity implements OnRepositoryFailedListener, DialogInterface.OnClickListener, OnSessionTimeOutListener {

	/**
	 * Set by googleStatistics and null until that method has run.
	 */
	protected DataLayer mDataLayer;
	/**
	 * Spinner shown by showRequestDialog while a request runs; callers dismiss it when the result
	 * or failure arrives.
	 */
	public ProgressDialog mRequestDialog;

	/**
	 * Each of these dialogs is compared by identity in onClick to choose the button handler, so
	 * they must stay the instances created in setupControls.
	 */
	AlertDialog mExceptionDialog;
	AlertDialog mIsInDifferentStoreDialog;
	AlertDialog mProductAddedtoBasketDialog;
	AlertDialog mOrderPlacedDialog;
	AlertDialog mCancelCouponDialog;

	/**
	 * Holds the online basket quantity; this class never assigns it, so a subclass must set it
	 * before any online basket method runs, including repositoryFailed with a logged-in user.
	 */
	public BasketQuantityManager mBasketQuantityManager;

	/**
	 * Badge showing the basket count; a subclass must bind it before any quantity refresh or
	 * commit method is called.
	 */
	protected TextView mQuantityOfProductInBasket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses such as LoginActivity replace this layout with their own setContentView after
		// calling super.onCreate.
		setContentView(R.layout.activity_base);
		// Dialogs are built here so they exist before any callback below can show them.
		setupControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base, menu);
		return true;
	}

	/**
	 * This method setup controls for this activity.
	 */
	private void setupControls() {
		// One builder is reused for every dialog. create() captures the builder's state at that
		// moment, and title and buttons carry over to later dialogs unless overwritten. For
		// example, mOrderPlacedDialog keeps the basket title, and only mCancelCouponDialog gets
		// the no button because it is added last.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exceptionDialogTitle);
		builder.setPositiveButton(R.string.exceptionDialogPositiveButton, BaseActivity.this);
		builder.setCancelable(true);
		mExceptionDialog = builder.create();
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setPositiveButton(R.string.exceptionDialogPositiveButton, BaseActivity.this);
		builder.setCancelable(true);
		mIsInDifferentStoreDialog = builder.create();
		builder.setTitle(getResources().getString(R.string.basket));
		builder.setPositiveButton(R.string.close, BaseActivity.this);
		builder.setCancelable(true);
		mProductAddedtoBasketDialog = builder.create();
		builder.setPositiveButton(R.string.yes, BaseActivity.this);
		builder.setCancelable(true);
		mOrderPlacedDialog = builder.create();
		builder.setPositiveButton(R.string.yes, BaseActivity.this);
		builder.setNegativeButton(R.string.no, BaseActivity.this);
		builder.setCancelable(true);
		mCancelCouponDialog = builder.create();
		// Not cancelable, so back press cannot close it while a request is pending; only dismiss()
		// does.
		mRequestDialog = new ProgressDialog(BaseActivity.this);
		mRequestDialog.setIndeterminate(true);
		mRequestDialog.setCancelable(false);
		// Keeps the soft keyboard hidden when the window gains focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/* (non-Javadoc)
	 * @see com.belderel.dominospizza.interfaces.OnRepositoryFailedListener#repositoryFailed(java.lang.String)
	 */
	@Override
	public void repositoryFailed(String exceptionMessage) {
		// Logged-in means a user with a non-empty token; only then is there a pending online
		// quantity to undo, otherwise the empty branch skips the rollback.
		if (User.getUserinstance() == null || User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
		} else {
			rollbackQuantityOfProductsInOnlineBasket();
		}
		mRequestDialog.dismiss();
		// If a TrackerFragment is attached, its timer is stopped on any failure; a missing
		// fragment or a null timer is skipped.
		Fragment trackerFragment = getFragmentManager().findFragmentByTag("trackerFragment");
		if (trackerFragment instanceof TrackerFragment) {
			TimerManager timerManager = ((TrackerFragment) trackerFragment).getTimerManager();
			if (timerManager != null) {
				timerManager.stopTrackerTimer();
			}
		}
		// A no-data reply, in Polish or English, while coupon details are shown is treated as a
		// bad coupon code. The details fragment is removed and the back stack popped once before
		// the localized message appears. exceptionMessage must be non-null while that fragment is
		// present, since contains is called on it.
		Fragment couponDetailsFragment = getFragmentManager().findFragmentByTag("couponDetailsFragment");
		if (couponDetailsFragment instanceof CouponDetailsFragment
				&& (exceptionMessage.contains("Brak danych") || exceptionMessage.contains("No data"))) {
			FragmentTransaction transaction;
			transaction = getFragmentManager().beginTransaction();
			transaction.remove(couponDetailsFragment);
			transaction.commit();
			getFragmentManager().popBackStack();
			mExceptionDialog.setMessage(getResources().getString(R.string.couponCodeFailed));
			mExceptionDialog.show();
		} else {
			// Any other failure shows the repository's message unchanged.
			mExceptionDialog.setMessage(exceptionMessage);
			mExceptionDialog.show();
		}
	}

	/**
	 * This method shows warning that product is being added into different store.
	 */
	public void isInDifferentStoreWarning() {
		mIsInDifferentStoreDialog.setMessage(getResources().getString(R.string.differentStore));
		mIsInDifferentStoreDialog.show();
	}

	/**
	 * This method will be executed when product has been added into basket.
	 */
	public void onProductAddedtoBasket() {
		// Online users commit the pending quantity. Guests refresh the count from the local basket
		// only once a store id is set. With no user or no store the badge is left as it is, but
		// the dialog is still shown.
		if (User.getUserinstance() == null || User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
			if (User.getUserinstance() != null && User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				refreshQuantityOfProductsInOfflineBasket();
			}
		} else {
			commitQuantityOfProductsInOnlineBasket();
		}
		mProductAddedtoBasketDialog.setMessage(getResources().getString(R.string.productAddedToBasket));
		mProductAddedtoBasketDialog.show();
	}

	/**
	 * This method will be executed when coupon has been added into basket.
	 */
	public void onCouponAddedtoBasket() {
		// Same online/offline split as onProductAddedtoBasket; only the message differs.
		if (User.getUserinstance() == null || User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
			if (User.getUserinstance() != null && User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				refreshQuantityOfProductsInOfflineBasket();
			}
		} else {
			commitQuantityOfProductsInOnlineBasket();
		}
		mProductAddedtoBasketDialog.setMessage(getResources().getString(R.string.couponAddedToBasket));
		mProductAddedtoBasketDialog.show();
	}

	/**
	 * This method will be executed when coupon will be removed from basket.
	 */
	public void onCancelCoupon() {
		mCancelCouponDialog.setMessage(getResources().getString(R.string.cancelCoupon));
		mCancelCouponDialog.show();
	}

	/**
	 * This method will be executed when product has been updated in basket.
	 */
	public void onProductUpdatedInBasket() {
		// Same online/offline split as onProductAddedtoBasket; only the message differs.
		if (User.getUserinstance() == null || User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
			if (User.getUserinstance() != null && User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				refreshQuantityOfProductsInOfflineBasket();
			}
		} else {
			commitQuantityOfProductsInOnlineBasket();
		}
		mProductAddedtoBasketDialog.setMessage(getResources().getString(R.string.productUpdatedInBasket));
		mProductAddedtoBasketDialog.show();
	}

	/**
	 * This method will be executed when order has been placed in app.
	 */
	public void onOrderPlaced() {
		if (User.getUserinstance() == null || User.getUserinstance().getToken() == null || User.getUserinstance().getToken().length() == 0) {
			if (User.getUserinstance() != null && User.getUserinstance().getStoreId() != null
					&& User.getUserinstance().getStoreId().length() > 0) {
				refreshQuantityOfProductsInOfflineBasket();
			}
		} else {
			// Both the basket quantity and the pending quantity are zeroed before the commit, so
			// after an order the badge is refreshed from this reset state.
			mBasketQuantityManager.setBasketQuantity(0);
			mBasketQuantityManager.setQuantity(0);
			commitQuantityOfProductsInOnlineBasket();
		}
		mOrderPlacedDialog.setMessage(getResources().getString(R.string.orderPlaced));
		mOrderPlacedDialog.show();
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Every dialog built in setupControls uses this activity as its listener, so the dialog is
		// matched by reference to pick the handler.
		if (dialog == mExceptionDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					break;

				default:
					break;
			}
		} else if (dialog == mIsInDifferentStoreDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					// Confirming the store warning drops the cached user and restarts from
					// RegisterWithoutAccountActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
					// instance and clears the screens above it, and this screen then finishes.
					UserManager userManager = new UserManager();
					userManager.removeUser(BaseActivity.this);
					Intent intent = new Intent(this, RegisterWithoutAccountActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
					break;
				default:
					break;
			}
		} else if (dialog == mProductAddedtoBasketDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					FragmentManager fragmentManager = getFragmentManager();
					// Closing the basket dialog pops one back-stack entry at once, but only while
					// the fragment tagged "PL Fragment" is a ProductListFragment.
					Fragment productListFragment = getFragmentManager().findFragmentByTag("PL Fragment");
					if (productListFragment instanceof ProductListFragment) {
						fragmentManager.popBackStackImmediate();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				default:
					break;
			}
		} else if (dialog == mOrderPlacedDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					break;
				default:
					break;
			}
		} else if (dialog == mCancelCouponDialog) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					FragmentManager fragmentManager = getFragmentManager();
					Fragment couponListFragment = getFragmentManager().findFragmentByTag("couponsFragment");
					if (couponListFragment instanceof CouponListFragment) {
						// Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole
						// back stack, returning to the coupon list. Its click listener is then set
						// again and its adapter refreshed.
						fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						((CouponListFragment) couponListFragment).setOnItemClickListenerOnThisFragment();
						((CouponListFragment) couponListFragment).getCouponListAdapter().notifyDataSetChanged();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
				default:
					break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belderel.dominospizza.interfaces.OnSessionTimeOutListener#sessionTimeOut()
	 */
	@Override
	public void sessionTimeOut() {
		// Remove user from cache
		UserManager userManager = new UserManager();
		// Unlike the store-warning path, no intent flags are set here, so the new screen is
		// started on the existing task before this one finishes.
		userManager.removeUser(BaseActivity.this);

		Intent intent = new Intent(this, RegisterWithoutAccountActivity.class);
		startActivity(intent);
		finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * This method will be executed when Activity starts and make Google Activity Statistics.
	 *
	 * @param nameToSend
	 *            A string sent all the way to Google in order to be stored.
	 */
	public void googleStatistics(String nameToSend) {
		// Starts the EasyTracker activity and pushes a screenVisible event carrying the given name
		// to the Tag Manager data layer; the matching activityStop happens in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		mDataLayer = TagManager.getInstance(this).getDataLayer();
		mDataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName", nameToSend));
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, whether or not googleStatistics was called.
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * This method shows the request dialog with a progress animation.
	 */
	public void showRequestDialog() {
		// The custom layout is set after show() because the dialog builds its own content when
		// first shown, which would replace a layout set earlier. The frame animation is then
		// started from the image's background.
		mRequestDialog.show();
		mRequestDialog.setContentView(R.layout.progress_dialog);
		ImageView progressImageView = (ImageView) mRequestDialog.findViewById(R.id.progressImageView);
		progressImageView.setBackgroundResource(R.drawable.progress_animation_list);
		AnimationDrawable frameAnimation = (AnimationDrawable) progressImageView.getBackground();
		frameAnimation.start();
	}

	/**
	 * This method will be executed when we adding to basket product. Online.
	 */
	public void updateQuantityOfProductsInOnlineBasket(int quantity) {
		// Only stores the pending quantity; it reaches the badge through
		// commitQuantityOfProductsInOnlineBasket, or is dropped by rollback on failure.
		mBasketQuantityManager.setQuantity(quantity);
	}

	/**
	 * This method will be executed commit quantity of products in basket which is online.
	 */
	public void commitQuantityOfProductsInOnlineBasket() {
		mBasketQuantityManager.commit();
		// The badge shows the committed basket quantity, not the pending one.
		mQuantityOfProductInBasket.setText(String.valueOf(mBasketQuantityManager.getBasketQuantity()));
	}

	/**
	 * This method rolls back the pending quantity of products in basket which is online.
	 */
	public void rollbackQuantityOfProductsInOnlineBasket() {
		// Called from repositoryFailed for logged-in users so a failed request does not leave its
		// pending quantity behind.
		mBasketQuantityManager.rollback();
	}

	/**
	 * This method will be executed when we adding to basket product. Offline.
	 */
	public void refreshQuantityOfProductsInOfflineBasket() {
		// Counts both the product groups and the coupon groups of the Basket singleton, so the
		// badge reflects both.
		BasketManager basketManager = new BasketManager();
		int totalQuantity = basketManager.getTotalQuantityForBasket(Basket.getBasketInstance().getProductGroups(), Basket.getBasketInstance()
				.getCouponGroups());
		mQuantityOfProductInBasket.setText(String.valueOf(totalQuantity));
	}

}
