/*
 * Hosts the app's main screen: a menu list fragment on the left and one detail fragment at a time
 * in R.id.main_detail_container. onItemSelected maps the selected menu string to a detail fragment
 * and clears the back stack first. The action-bar basket counter uses BasketQuantityManager when
 * the current User has a non-empty token, and totals the local Basket singleton when the user has
 * only a store id. Repository, logout and session-timeout callbacks end in dialogs or in a jump to
 * the registration or login activity. onClick(DialogInterface) handles the buttons of all five
 * dialogs built in setupControls.
 */
package com.belderel.dominospizza.view.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.tagmanager.DataLayer;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketManager;
import com.belderel.dominospizza.businesslogic.BasketQuantityManager;
import com.belderel.dominospizza.businesslogic.TimerManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnCheckStreetsDatabaseRequestFinishedListener;
import com.belderel.dominospizza.interfaces.OnLogoutUserFinishedListener;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;
import com.belderel.dominospizza.interfaces.OnSessionTimeOutListener;
import com.belderel.dominospizza.view.fragment.AddressesFragment;
import com.belderel.dominospizza.view.fragment.BasketFragment;
import com.belderel.dominospizza.view.fragment.CouponListFragment;
import com.belderel.dominospizza.view.fragment.MainListFragment;
import com.belderel.dominospizza.view.fragment.MenuFragment;
import com.belderel.dominospizza.view.fragment.PrivacyPolicyFragment;
import com.belderel.dominospizza.view.fragment.ProductListFragment;
import com.belderel.dominospizza.view.fragment.SettingsFragment;
import com.belderel.dominospizza.view.fragment.TrackerFragment;

/**
 * An activity presenting the main list of items and the item details
 * side-by-side using two vertical panes.
 * <p>
 * The list of items is a {@link MainListFragment}.
 * <p>
 * This activity also implements the required {@link MainListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class MainListActivity extends FragmentActivity implements MainListFragment.Callbacks,
																	 OnRepositoryFailedListener, 
																	 DialogInterface.OnClickListener, 
																	 OnLogoutUserFinishedListener, 
																	 OnSessionTimeOutListener, 
																	 View.OnClickListener,
																	 OnCheckStreetsDatabaseRequestFinishedListener
{	
	
	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;
	
	/**
	 * Each dialog is built once in setupControls and reused. onClick(DialogInterface) tells them
	 * apart by reference, so each must remain a separate instance.
	 */
	AlertDialog mExceptionDialog,
				mProductAddedtoBasketDialog, 	
				mOrderPlacedDialog,
				mCancelCouponDialog,
				mIsInDifferentStoreDialog;
	
	/**
	 * Can't be cancelled by the user, so it stays up until code dismisses it, for example
	 * repositoryFailed. showRequestDialog replaces its content with an animated layout.
	 */
	public ProgressDialog mRequestDialog;
	
	/**
	 * Non-null only during the 2000 ms after a first back press at the root. onBackPressed uses
	 * this to decide whether to leave.
	 */
	private Toast mToast;
	/*ACTION BAR UI*/
	protected TextView mQuantityOfProductInBasket;
	private DataLayer mDataLayer;
	
	/**
	 * Created only in onCreateOptionsMenu, and only for users with a token. The online counter
	 * methods dereference it, so they depend on the menu having been created first.
	 */
	public BasketQuantityManager mBasketQuantityManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_list);
		getActionBar().setTitle(getResources().getString(R.string.app_name_short));
		setupControls();
	
		// Always true here, so onItemSelected always swaps the detail fragment inside this
		// activity.
		mTwoPane = true;
		// In two-pane mode, list items should be given the
		// 'activated' state when touched.
		((MainListFragment) getSupportFragmentManager().findFragmentById(
				R.id.main_list)).setActivateOnItemClick(true);
		/* Adding initiate fragment in two-pane mode */
	    Fragment menuFragment = new MenuFragment();
	    // The list fragment is found through the support manager, but detail fragments live in the
	    // platform FragmentManager. Every tag lookup in this class uses the platform one, so new
	    // detail fragments must be added there too.
	    FragmentManager fragmentManager = getFragmentManager();
	    // A recreated activity gets its detail fragment back from the saved state.
	    if (savedInstanceState == null) {
	        fragmentManager.beginTransaction()
	          .add(R.id.main_detail_container, menuFragment, "menuFragment")
	          .commit();
	    }

	}
	
    /**
     * Initializing the activity's dialogs
     */
    private void setupControls()
    {
        // A single builder creates every dialog below, and it keeps earlier settings unless they
        // are overwritten. mOrderPlacedDialog therefore inherits the basket title.
        // mCancelCouponDialog has that title, the yes button and a no button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.exceptionDialogTitle);
        builder.setPositiveButton(R.string.exceptionDialogPositiveButton, this);
        builder.setCancelable(true);
        mExceptionDialog = builder.create();
        
        builder.setTitle(this.getResources().getString(R.string.warning));
        builder.setPositiveButton(R.string.exceptionDialogPositiveButton, this);
        builder.setCancelable(true);
        mIsInDifferentStoreDialog = builder.create();
        
        builder.setTitle(this.getResources().getString(R.string.basket));
        builder.setPositiveButton(R.string.close, this);
        builder.setCancelable(true);
        mProductAddedtoBasketDialog = builder.create();
        

        builder.setPositiveButton(R.string.yes, this);
        builder.setCancelable(true);
        mOrderPlacedDialog = builder.create();
        
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);
        builder.setCancelable(true);
        mCancelCouponDialog = builder.create();
        
        mRequestDialog = new ProgressDialog(this);        
        mRequestDialog.setIndeterminate(true);
        mRequestDialog.setCancelable(false);
        
    }
	
	/**
	 * A positive answer is handled in onClick: it removes the stored user and restarts
	 * registration.
	 */
	public void isInDifferentStoreWarning()
	{
        mIsInDifferentStoreDialog.setMessage(this.getResources().getString(R.string.differentStore));
        mIsInDifferentStoreDialog.show();
	}	
	
	/**
	 * If the token is non-empty, the pending online quantity is committed and shown. Otherwise, if
	 * there is a store id, the counter is recomputed from the local Basket. With no user, or
	 * neither value, the counter stays as it is, but the dialog still appears.
	 */
	public void onProductAddedtoBasket()
	{
		if (User.getUserinstance() != null) 
					{
						if(User.getUserinstance().getToken() != null &&
						   User.getUserinstance().getToken().length() > 0)
						{
							commitQuantityOfProductsInOnlineBasket();
						}
						else if(User.getUserinstance().getStoreId() != null &&
								User.getUserinstance().getStoreId().length() > 0)
						{
							refreshQuantityOfProductsInOfflineBasket();
						}
						
					}
	    mProductAddedtoBasketDialog.setMessage(this.getResources().getString(R.string.productAddedToBasket));
	    mProductAddedtoBasketDialog.show(); 

	}
	
	/**
	 * Updates the counter the same way as onProductAddedtoBasket; only the message differs.
	 */
	public void onCouponAddedtoBasket()
	{
		if (User.getUserinstance() != null) 
		{
			if(User.getUserinstance().getToken() != null &&
			   User.getUserinstance().getToken().length() > 0)
			{
				commitQuantityOfProductsInOnlineBasket();
			}
			else if(User.getUserinstance().getStoreId() != null &&
					User.getUserinstance().getStoreId().length() > 0)
			{
				refreshQuantityOfProductsInOfflineBasket();
			}
			
		}
	    mProductAddedtoBasketDialog.setMessage(this.getResources().getString(R.string.couponAddedToBasket));
	    mProductAddedtoBasketDialog.show(); 

	}
	
	/**
	 * Same counter update as onProductAddedtoBasket, with the product-updated message.
	 */
	public void onProductUpdatedInBasket()
	{
		if (User.getUserinstance() != null) 
					{
						if(User.getUserinstance().getToken() != null &&
						   User.getUserinstance().getToken().length() > 0)
						{
							commitQuantityOfProductsInOnlineBasket();
						}
						else if(User.getUserinstance().getStoreId() != null &&
								User.getUserinstance().getStoreId().length() > 0)
						{
							refreshQuantityOfProductsInOfflineBasket();
						}
						
					}
	    mProductAddedtoBasketDialog.setMessage(this.getResources().getString(R.string.productUpdatedInBasket));
	    mProductAddedtoBasketDialog.show(); 

	}

	/**
	 * For online users, the pending basket quantity is rolled back so the counter doesn't keep an
	 * unconfirmed change. Then the progress dialog is dismissed, the error is shown, and any
	 * tracker timer is stopped.
	 */
	@Override
	public void repositoryFailed(String exceptionMessage)
	{
		if (User.getUserinstance() != null) 
					{
						if(User.getUserinstance().getToken() != null &&
						   User.getUserinstance().getToken().length() > 0)
						{
							rollbackQuantityOfProductsInOnlineBasket();
						}
					}

		mRequestDialog.dismiss();
        mExceptionDialog.setMessage(exceptionMessage);
        mExceptionDialog.show();
        
        // Uses the tag that onItemSelected gives the tracker fragment, so both places must use the
        // same string.
        Fragment fragment = getFragmentManager().findFragmentByTag("trackerFragment");
        if(fragment instanceof TrackerFragment)
        {
        	TimerManager timerManager = ((TrackerFragment)fragment).getTimerManager();
        	if(timerManager != null)
        	{
        		timerManager.stopTrackerTimer();
        	}
        	
        }
		
	}

	/**
	 * If the user answers yes, onClick pops the whole back stack.
	 */
	public void onCancelCoupon()
	{
        mCancelCouponDialog.setMessage(this.getResources().getString(R.string.cancelCoupon));
        mCancelCouponDialog.show();
	}
	
	/**
	 * For online users, both the basket quantity and the pending quantity are set to 0 before
	 * commit, so the counter shows 0 once the order is placed.
	 */
	public void onOrderPlaced()
	{
		if (User.getUserinstance() != null) 
		{
			if(User.getUserinstance().getToken() != null &&
			   User.getUserinstance().getToken().length() > 0)
			{
				mBasketQuantityManager.setBasketQuantity(0);
				mBasketQuantityManager.setQuantity(0);
				commitQuantityOfProductsInOnlineBasket();
			}
			else if(User.getUserinstance().getStoreId() != null &&
					User.getUserinstance().getStoreId().length() > 0)
			{
				refreshQuantityOfProductsInOfflineBasket();
			}
			
		}
        mOrderPlacedDialog.setMessage(this.getResources().getString(R.string.orderPlaced));
        mOrderPlacedDialog.show();

	}
	
    /**
     * Each branch matches one of the setupControls dialogs by identity. Every button closes its
     * dialog before doing anything else.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == mExceptionDialog) {

            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.cancel();
                break;
            }
        }
        else if (dialog == mIsInDifferentStoreDialog) {

            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            {
                dialog.cancel();
            	UserManager mUserManager = new UserManager();
            	mUserManager.removeUser(this);
            	// CLEAR_TOP plus SINGLE_TOP removes the activities above an existing registration
            	// activity and reuses it. finish() then closes this screen.
            	Intent i = new Intent(this, RegisterWithoutAccountActivity.class);
   			 	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   			 	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
   			    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(i);
			    finish();
            }
                break;

            }
        }
        else if (dialog == mProductAddedtoBasketDialog) {

            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                
               dialog.cancel();
               
            	 // If a fragment tagged "PL Fragment" is a ProductListFragment, one back-stack
            	 // entry is popped at once. This returns the user from the product list to the
            	 // screen below it.
            	 FragmentManager fragmentManager = getFragmentManager();	                   
   	             Fragment fragment;
   	             fragment = getFragmentManager().findFragmentByTag("PL Fragment");
   	             if (fragment instanceof ProductListFragment)
   	             {
   	                 fragmentManager.popBackStackImmediate();
   	             }
               break;
               
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
               break;
               
            }
        }
        else if (dialog == mOrderPlacedDialog) {

            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.cancel();
                break;
            }
        }
        else if (dialog == mCancelCouponDialog) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.cancel();
               	FragmentManager fragmentManager = getFragmentManager();	                   
	             Fragment fragment;
	             fragment = getFragmentManager().findFragmentByTag("couponsFragment");
	             if (fragment instanceof CouponListFragment)
	             {
	                    // Empties the back stack, then turns item clicks back on and tells the
	                    // coupon list adapter to redraw.
	                    fragmentManager.popBackStack(null, 
	                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
	                    
	                    ((CouponListFragment)fragment).setOnItemClickListenerOnThisFragment();
	                    ((CouponListFragment)fragment).getCouponListAdapter().notifyDataSetChanged();
	             }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            {
                dialog.cancel();
            }
                break;
            }
        }
    }
	
	@Override
	public void onBackPressed() 
	{
	   
		FragmentManager fm = getFragmentManager();
		Context context = getApplicationContext();
		
		// Example at the root: the first press shows the toast and sets mToast. A second press
		// within 2000 ms clears the basket's product and coupon groups and leaves. After 2000 ms
		// the Runnable sets mToast back to null, so the next press starts over.
		if(fm.getBackStackEntryCount() == 0)
		{
		    if(mToast == null)
		    {
			    mToast = Toast.makeText(context, R.string.pressBackToLeave, Toast.LENGTH_SHORT);
			    mToast.show();
			    new Handler().postDelayed(new Runnable() 
			    {
			        @Override
			        public void run() 
			        {
			        	mToast.cancel();
			        	mToast=null;
			        }
			    }, 2000);
		    }
		    else
		    {		    	
		    	Basket basket = Basket.getBasketInstance();
				basket.setCouponGroups(null);
				basket.setProductGroups(null);
		    	
		    	mToast.cancel();
		    	super.onBackPressed();
		    }
		}
		else 
		{
		  
		   
		   // The newest entry's name decides what happens. On coupon categories the confirmation
		   // dialog is shown instead of popping.
		   String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

		   if(name.equals("couponCategoriesFragment")){
		     onCancelCoupon();
		   
		   }else{
		    fm.popBackStack();
		   }
		   
		}

	}	
	

	/**
	 * Callback method from {@link MainListFragment.Callbacks} indicating that
	 * the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		
	    // Before switching, any action mode in the addresses or basket fragment is finished and
	    // tracker status checks are stopped, so none of them outlives its fragment.
	    FragmentManager fragmentManager = getFragmentManager();
	    Fragment fragment = getFragmentManager().findFragmentByTag("secondItemFragment");
		if(fragment instanceof AddressesFragment &&
				((AddressesFragment) fragment).getActionMode() != null)
		{			
			((AddressesFragment) fragment).getActionMode().finish();
		}
	    Fragment currentBasketFragment = getFragmentManager().findFragmentByTag("basketFragment");
		if(currentBasketFragment instanceof BasketFragment &&
				((BasketFragment) currentBasketFragment).getActionMode() != null)
		{			
			((BasketFragment) currentBasketFragment).getActionMode().finish();
		}
     
     	
     	Fragment trackerfragment = getFragmentManager().findFragmentByTag("trackerFragment");     
     	if (trackerfragment instanceof TrackerFragment) {        	
     		((TrackerFragment) trackerfragment).stopCheckingTrackerStatus();
     	} 
		
		
	
		// Clears the whole back stack, so each menu choice starts from a single detail fragment.
		// The id is then compared with the menu string resources.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.

			
			fragmentManager.popBackStack(null, 
			        FragmentManager.POP_BACK_STACK_INCLUSIVE);

			
			
			// The ids are localized resource strings, so the list fragment must report exactly
			// these strings. An id that matches nothing leaves an empty back stack and the current
			// detail unchanged.
			if(id.equals(getResources().getString(R.string.menuMenu)))
			{
				Fragment menuFragment = new MenuFragment();
				fragmentManager.beginTransaction()
			    .replace(R.id.main_detail_container, menuFragment, "menuFragment")
		        .commit();
			}
			
			
			else if(id.equals(getResources().getString(R.string.menuCoupons)))
			{
				Fragment couponsFragment = new CouponListFragment();
			    fragmentManager.beginTransaction()
			    .replace(R.id.main_detail_container, couponsFragment, "couponsFragment")
		        .commit();
			}
			
			else if(id.equals(getResources().getString(R.string.menuBasket)))
			{
				Fragment basketFragment = new BasketFragment();
			    fragmentManager.beginTransaction()
			    .replace(R.id.main_detail_container, basketFragment, "basketFragment")
		        .commit();
			}
			
			else if(id.equals(getResources().getString(R.string.menuTracker)))
			{
				Fragment trackerFragment = new TrackerFragment();
			    fragmentManager.beginTransaction()
			    .replace(R.id.main_detail_container, trackerFragment, "trackerFragment")
		        .commit();
			}
			
			else if(id.equals(getResources().getString(R.string.menuSettings)))
			{
				// Added without a tag, so findFragmentByTag can't locate the settings fragment.
				Fragment settingsFragment = new SettingsFragment();
			    fragmentManager.beginTransaction()
			    .replace(R.id.main_detail_container, settingsFragment)
		        .commit();
			}
			
			else if(id.equals(getResources().getString(R.string.menuPrivacyPolicy)))
			{
				// Unlike the other branches, this one adds on top and pushes a back-stack entry,
				// so Back returns to the previous detail.
				Fragment privacyPolicyFragment = new PrivacyPolicyFragment();
				fragmentManager.beginTransaction()
			    .add(R.id.main_detail_container, privacyPolicyFragment)
			    .addToBackStack("privacyPolicyFragment")
		        .commit();
			}
			else if(id.equals(getResources().getString(R.string.menuLogout))||
					id.equals(getResources().getString(R.string.menuChangeAddress)))
				{	
					
					// Needs a current user whose token and store id are non-null. With a token,
					// logout goes through a UserRepository built with this activity. With only a
					// store id, logoutUserFinished runs directly. With neither, nothing happens.
					if(User.getUserinstance().getToken().length() > 0)
					{
						UserRepository mUserRepository = new UserRepository(this);
						mUserRepository.logout(User.getUserinstance());				
					}
					else if(User.getUserinstance().getStoreId().length() > 0)
					{
						logoutUserFinished();
					}
				}
		
		}
	}

	/**
	 * Left empty; street-check completion needs no action on this screen.
	 */
	@Override
	public void checkStreetsDatabaseRequestFinished() {
	}

	/**
	 * Removes the stored user and opens RegisterWithoutAccountActivity without intent flags, then
	 * closes this screen.
	 */
	@Override
	public void logoutUserFinished() {
		 UserManager mUserManager = new UserManager();
		 mUserManager.removeUser(this);
		 Intent i = new Intent(this, RegisterWithoutAccountActivity.class);
		 startActivity(i);
		 finish();
		
	}
	
	/**
	 * The stored user is dropped, so the login screen starts with no session.
	 */
	@Override
	public void sessionTimeOut() {
		 UserManager mUserManager = new UserManager();
		 mUserManager.removeUser(this);
		 Intent i = new Intent(this, LoginActivity.class);
		 startActivity(i);
		 finish();
	
	}
	
    /**
     * Shown before setContentView because the dialog builds its default progress content when
     * first shown. Setting the custom layout afterwards keeps it from being replaced.
     */
    public void showRequestDialog()
    {
    	mRequestDialog.show();
    	mRequestDialog.setContentView(R.layout.progress_dialog);
    	
    	ImageView progressImageView = (ImageView) mRequestDialog.findViewById(R.id.progressImageView);
    	progressImageView.setBackgroundResource(R.drawable.progress_animation_list);
 
    	// The cast works only because progress_animation_list is set as the background just
    	// before.
    	AnimationDrawable frameAnimation = (AnimationDrawable) progressImageView.getBackground();

    	    	    	frameAnimation.start();
    }
    
    /**
     * 
     * Action bar basket notification implementation methods
     * 
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stores the counter TextView that the commit and refresh methods write to. Needs a
		// current user with a non-null token. For online users the first call only creates the
		// manager; later calls commit and show the quantity.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem basketItem = menu.findItem(R.id.basketMenuItem);
		View basketActionView = basketItem.getActionView();
		basketActionView.setOnClickListener(this);
		mQuantityOfProductInBasket = (TextView) basketItem.getActionView().findViewById(R.id.actionbar_notifcation_textview);

	    if(User.getUserinstance().getToken().length() > 0)
		{
	    	if(mBasketQuantityManager != null)
	    	{
	    		this.commitQuantityOfProductsInOnlineBasket();
	    	}
	    	else
	    	{
	    		mBasketQuantityManager = new BasketQuantityManager();
	    	}
		}
		else
		{
			refreshQuantityOfProductsInOfflineBasket();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
	    
		// Runs every time the menu is prepared, so it overrides the short app name set in
		// onCreate.
		getActionBar().setTitle("Domino`s");

	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * The basket action view reuses onItemSelected, so action modes and tracker checks are closed
	 * exactly as for a list tap.
	 */
	private void launchBasket()
	{       
		String id = getResources().getString(R.string.menuBasket);
		MainListActivity.this.onItemSelected(id);

	}

	@Override
	public void onClick(View v) {
		launchBasket();
		
	}
	
	/**
	 * Only records the pending value. The counter changes after
	 * commitQuantityOfProductsInOnlineBasket, and rollbackQuantityOfProductsInOnlineBasket
	 * discards it.
	 */
	public void updateQuantityOfProductsInOnlineBasket(int quantity)
	{
		mBasketQuantityManager.setQuantity(quantity);
	}
	
	/**
	 * Needs both mBasketQuantityManager and mQuantityOfProductInBasket, which are set only in
	 * onCreateOptionsMenu.
	 */
	public void commitQuantityOfProductsInOnlineBasket()
	{		
		mBasketQuantityManager.commit();
		mQuantityOfProductInBasket.setText(String.valueOf(mBasketQuantityManager.getBasketQuantity()));
	}
	
	/**
	 * Leaves the counter text unchanged; the next commit updates the display.
	 */
	public void rollbackQuantityOfProductsInOnlineBasket()
	{
		mBasketQuantityManager.rollback();		
	}
	
	/**
	 * Adds up the product and coupon groups of the Basket singleton and shows the total. Used for
	 * users without a token.
	 */
	public void refreshQuantityOfProductsInOfflineBasket()
	{
		BasketManager mBasketManager = new BasketManager();
        int mTotalQuantity = mBasketManager.getTotalQuantityForBasket(Basket.getBasketInstance().getProductGroups(),
                Basket.getBasketInstance().getCouponGroups());
		mQuantityOfProductInBasket.setText(String.valueOf(mTotalQuantity));			
	}
	
}
