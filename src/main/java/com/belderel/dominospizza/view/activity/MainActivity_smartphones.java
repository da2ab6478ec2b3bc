/*
 * Runs the phone main screen: a navigation drawer whose rows swap fragments in one content
 * container, an action bar with a basket count badge, and a two-press back-to-exit. The drawer
 * labels depend on the singleton user: a non-empty token picks the full array, otherwise a
 * non-empty store id picks the offline array. Drawer row taps and the basket action view both go
 * through selectItem, which stops tracker polling, clears the back stack and then shows the chosen
 * fragment. Logout runs either through UserRepository or directly, and ends in logoutUserFinished,
 * which removes the user and moves to RegisterWithoutAccountActivity.
 */
package com.belderel.dominospizza.view.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.BasketQuantityManager;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.core.DG;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnCheckStreetsDatabaseRequestFinishedListener;
import com.belderel.dominospizza.interfaces.OnLogoutUserFinishedListener;
import com.belderel.dominospizza.ui.MainListAdapter;
import com.belderel.dominospizza.view.fragment.BasketFragment;
import com.belderel.dominospizza.view.fragment.CouponListFragment;
import com.belderel.dominospizza.view.fragment.MenuFragment;
import com.belderel.dominospizza.view.fragment.PrivacyPolicyFragment;
import com.belderel.dominospizza.view.fragment.SettingsFragment;
import com.belderel.dominospizza.view.fragment.TrackerFragment;

/**
 * Acts as the listener for logout completion, basket clicks and street database checks.
 * mQuantityOfProductInBasket, mBasketQuantityManager and mDataLayer are not declared here and are
 * inherited.
 */
public class MainActivity_smartphones extends BaseActivity implements OnLogoutUserFinishedListener, View.OnClickListener, OnCheckStreetsDatabaseRequestFinishedListener
{
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer labels; a row's position is both the selectItem case and the index used for that
     * option's title.
     */
    private String[] mNavigationArray;

    /**
     * Short app name; the action bar title is reset to this after every selection, drawer open or
     * close, menu prepare and menu item tap.
     */
    private CharSequence mTitle;

    /**
     * Non-null only during the two seconds after a first back press on an empty back stack; a
     * second press in that window exits.
     */
    private Toast mToast;
    private MainListAdapter mMainListAdapter;
     
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_smartphones);
       
        // initialize global navigation variables
        mTitle = getResources().getString(R.string.app_name_short);
        
        // A non-empty token means a logged-in user and selects the full navigation array; a
        // store-only user with a non-empty store id gets the offline array.
        if (User.getUserinstance().getToken().length() > 0)
        {
            mNavigationArray = getResources().getStringArray(R.array.navigation_array);
        }
        else if(User.getUserinstance().getStoreId().length() > 0)
        {
            mNavigationArray = getResources().getStringArray(R.array.navigation_array_offline);
        }
                
        // set drawer layout with icons
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Use the MainListAdapter for String[], ListView
        mMainListAdapter = new MainListAdapter(this);
        // The adapter needs the label array before the list is bound to it.
        mMainListAdapter.setItemsArray(mNavigationArray);
        mDrawerList.setAdapter(mMainListAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // instead home on top with hamburger icon
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // Inflated with a null parent, so the custom layout is not attached until setCustomView.
        View mActionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar, null);
        getActionBar().setCustomView(mActionBarView);
        // A transparent icon hides the launcher icon but keeps the home area, so the drawer
        // indicator still shows and can be tapped.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        
        // setDisplayOptions(int) replaces all display flags, leaving only the custom view and the
        // home area enabled.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_HOME);
        
                
        // Both callbacks reset the title to mTitle and invalidate the menu, which makes the
        // framework call onPrepareOptionsMenu again.
        mDrawerToggle =
                new ActionBarDrawerToggle
                         (this,
                          mDrawerLayout,
                          R.drawable.ic_drawer,
                          R.string.drawer_open,
                          R.string.drawer_close)
                {
                    @Override
                    public void onDrawerClosed(View drawerView)
                    {
                        getActionBar().setTitle(mTitle);
  
                        //invalidates the options menu so the menu items are updated
                        invalidateOptionsMenu();
                    }
       
                    @Override
                    public void onDrawerOpened(View drawerView)
                    {
                        getActionBar().setTitle(mTitle);
                     
                        //invalidates the options menu so the menu items are updated
                        invalidateOptionsMenu();
                    }
                };
                
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Only a fresh start opens item 0, the menu fragment; on recreation the fragment manager
        // restores the fragments it already had.
        if (savedInstanceState == null)
        {
            //open the zero item
            selectItem(0);
        }
       
        // Runs on every creation, after selectItem(0) has closed the drawer, so the user first
        // sees the navigation list.
        mDrawerLayout.openDrawer(mDrawerList);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_activity_smartphones, menu);
        
        //Action bar Basket ChangeListener
        final MenuItem basketMenuItem = menu.findItem(R.id.basketMenuItem);
        // Tapping the basket badge reaches onClick below, which opens the basket fragment.
        basketMenuItem.getActionView().setOnClickListener(this);
        mQuantityOfProductInBasket = (TextView) basketMenuItem.getActionView().findViewById(R.id.actionbar_notifcation_textview);
        
        // Logged in: if a quantity manager already exists, the online count is pushed to the
        // badge; on the first menu creation the manager is only created. Store-only users read the
        // count from the offline basket.
        if(User.getUserinstance().getToken().length() > 0)
        {
            if (mBasketQuantityManager != null)
            {
                commitQuantityOfProductsInOnlineBasket();
            }
            else
            {
                mBasketQuantityManager = new BasketQuantityManager();
            }
        }
        else
        {
            //case if its a store only
            refreshQuantityOfProductsInOfflineBasket();
        }
       
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        getActionBar().setTitle(mTitle);
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Pushes a screenVisible event with the menu screen name to the Tag Manager data layer
        // each time the activity starts.
        mDataLayer = TagManager.getInstance(this).getDataLayer();
        mDataLayer.push(DataLayer.mapOf("event", "screenVisible", "screenName", getString(R.string.tagMenu)));
        
        DG.d("aaa", getString(R.string.tagMenu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        getActionBar().setTitle(mTitle);

        boolean handleMenuItem;
 
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            handleMenuItem = true;
        }
        else
        {
            handleMenuItem =  super.onOptionsItemSelected(item);
        }
        
        return handleMenuItem;
    }
    
    @Override
    public void onClick(View v)
    {
        // The only view given this listener is the basket action view, so any click here selects
        // position 2, the basket.
        selectItem(2);
    }
    
    @Override
    public void checkStreetsDatabaseRequestFinished()
    {
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getFragmentManager();
        Context context = this.getApplicationContext();

        // Empty back stack: the first press shows the toast and schedules its cancel after 2000
        // ms. For example, presses at 0 s and 1.5 s exit the app, while a press at 2.5 s finds
        // mToast null again and only shows the toast once more.
        if(fragmentManager.getBackStackEntryCount() == 0)
        {
            if(mToast == null)
            {
                mToast = Toast.makeText(context, R.string.pressBackToLeave, Toast.LENGTH_SHORT);
                mToast.show();

                Handler handler = new Handler();

                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        mToast.cancel();
                        mToast = null;
                    }
                }, 2000);
            }
            else
            {
                //set the product and coupongroups to null because this is an app exit
                Basket basket = Basket.getBasketInstance();

                // The cached product and coupon groups in the basket singleton are cleared before
                // leaving.
                basket.setCouponGroups(null);
                basket.setProductGroups(null);

                mToast.cancel();

                //exit app.
                super.onBackPressed();
            }
        }
        else if(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("couponProductListFragment"))
        {
            onCancelCoupon();
        }
        else
        {
            //pop the fragment from back stack
            fragmentManager.popBackStack();
        }

    }


    /** Swaps fragments in the main content view */
    private void selectItem(int position)
    {
        // Looked up by the tag given in case 3, so polling stops before the tracker fragment is
        // replaced.
        Fragment trackerfragment = getFragmentManager().findFragmentByTag("trackerFragment");
        
        //stops the tracker fragment from receiving and displaying info
        if(trackerfragment instanceof TrackerFragment)
        {
            ((TrackerFragment)trackerfragment).stopCheckingTrackerStatus();
        }
        
        FragmentManager fragmentManager = getFragmentManager();
        //pop all backstacks when switching between module
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
       
        // Cases follow the order of the navigation array, for example 0 menu, 2 basket, 3 tracker,
        // 6 logout.
        switch (position)
        {
            /*1.HOME OPTION*/
            case 0:
            
                Fragment menufragment = new MenuFragment();
            
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.main_detail_container, menufragment, "menuFragment")
                        .commit();

                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                // This label is overwritten by mTitle at the end of selectItem.
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                break;
            
            /*2.COUPONS OPTION*/
            case 1:
                
                Fragment couponsFragment = new CouponListFragment();
                
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.main_detail_container, couponsFragment, "couponsFragment")
                        .commit();

                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                
                break;

            /*3.BASKET OPTION*/
            case 2:
                
                Fragment basketFragment = new BasketFragment();
                
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.main_detail_container, basketFragment, "basketFragment")
                    .commit();

                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                
                break;

            /*4.TRACKER OPTION*/
            case 3:
                
                Fragment trackerFragment = new TrackerFragment();
                
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.main_detail_container, trackerFragment, "trackerFragment")
                    .commit();
                
                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                
                break;
            
            /*5.SETTING OPTION*/
            case 4:
                
                Fragment settingsFragment = new SettingsFragment();
                
                fragmentManager
                    .beginTransaction()
                    .replace(R.id.main_detail_container, settingsFragment)
                    .commit();
                
                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                
                break;

            /*6.PRIVACY POLICY*/
            case 5:
                
                Fragment privacyPolicyFragment = new PrivacyPolicyFragment();
                
                // Added on top rather than replaced, and put on the back stack, so a back press
                // pops it and shows the fragment beneath.
                fragmentManager
                    .beginTransaction()
                    .add(R.id.main_detail_container, privacyPolicyFragment)
                    .addToBackStack("privacePolicyFragment")
                    .commit();
                
                // update selected item and title, then close the drawer
                mDrawerList.setItemChecked(position, true);
                setTitle(mNavigationArray[position]);
                mDrawerLayout.closeDrawer(mDrawerList);
                
                break;
            
            /*7.LOGOUT OPTION*/
            case 6:
                // With a token the logout goes to the server; the activity is passed in and
                // implements the logout listener.
                if(User.getUserinstance().getToken().length() > 0)
                {
                    UserRepository userRepository = new UserRepository(this);
                    userRepository.logout(User.getUserinstance());
                }
                else
                {
                    // A store-only user has no session to end, so the local cleanup runs at once.
                    logoutUserFinished();
                }
                break;

            default:
                break;
        }
        
        //set the title of the action bar to the app NAME when selecting a new option from the menu
        getActionBar().setTitle(mTitle);
        
    }
    

    @Override
    public void setTitle(CharSequence title)
    {
        // Writes straight to the action bar instead of the window title.
        getActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle update its indicator after rotation or other configuration changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /** ListView item click listener. */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Drawer row positions map directly to selectItem cases.
            MainActivity_smartphones.this.selectItem(position);
        }
    }


    @Override
    public void logoutUserFinished()
    {
        // Removes the stored user, then starts the registration screen; finish drops this activity
        // so back cannot return to it.
        UserManager userManager = new UserManager();
        userManager.removeUser(this);
        
        Intent intent = new Intent(this, RegisterWithoutAccountActivity.class);
        startActivity(intent);
        
        finish();
    }

    /**
     * Opens the drawer when it is closed and closes it otherwise; the View argument is not used.
     */
    public void menuButtonMethod(View view)
    {
       if(!mDrawerLayout.isDrawerOpen(mDrawerList))
       {
           mDrawerLayout.openDrawer(mDrawerList);
       }
       else
       {
           mDrawerLayout.closeDrawer(mDrawerList);
       }
    }
}
