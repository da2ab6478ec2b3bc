/*
 * Collects a delivery address from a user without an account, looks up a store for it, and then
 * either carries on anonymously or moves to registration. On create it jumps to the main screen
 * when a saved user exists, then asks the store repository to check the streets database. If the
 * repository calls back, a download task fetches new data while a partial wake lock and a
 * download-complete receiver are held, and a finished download rebuilds the database and refreshes
 * the city suggestions. The form unlocks field by field as its text watchers see enough input, and
 * street suggestions load for the typed city when the street field gains focus.
 */
package com.belderel.dominospizza.view.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.Logger;
import com.google.tagmanager.TagManager;
import com.cylevik.pxl.CylevikTracker;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.Basket;
import com.belderel.dominospizza.businesslogic.DownloadBroadcastReceiver;
import com.belderel.dominospizza.businesslogic.DownloadManagerAsyncTask;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.core.DG;
import com.belderel.dominospizza.dataaccess.StoreRepository;
import com.belderel.dominospizza.interfaces.IDownloadBroadcastReceiver;
import com.belderel.dominospizza.interfaces.IDownloadManagerAsyncTask;
import com.belderel.dominospizza.interfaces.OnCheckStreetsDatabaseRequestFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetStoreIDByOfflineUserAddressFinishedListener;

/**
 * The activity is the listener for its own buttons, both repository callbacks, the download task
 * and receiver, and the street field's focus, so every flow below reports back into this one
 * instance.
 */
public class RegisterWithoutAccountActivity extends BaseActivity implements View.OnClickListener,
        OnGetStoreIDByOfflineUserAddressFinishedListener, OnCheckStreetsDatabaseRequestFinishedListener,
        IDownloadManagerAsyncTask, IDownloadBroadcastReceiver, View.OnFocusChangeListener {

	// Private members //

	private static final String CONTAINER_ID = "GTM-XXXXXX";

	private ProgressDialog mProgressDialog;
	private AlertDialog mDownloadFailedAlertDialog;
	private DownloadManagerAsyncTask mDownloadManagerAsyncTask;
	private DownloadBroadcastReceiver mDownloadBroadcastReceiver;
	/**
	 * Download state and the enqueue id are only stored here; the activity reads and writes them
	 * solely through the interface getters and setters further down.
	 */
	private int mDownloadManagerState;
	private long mEnqueue;
	private StoreRepository mStoreRepository;

	/**
	 * Set by onClick just before the store lookup starts, and read in
	 * getStoreIDByOfflineUserAddressFinished to choose registration or anonymous entry.
	 */
	private boolean isRegistering;
	/**
	 * Only readUserFromForm assigns this field; onCreate declares a local of the same name, which
	 * leaves the field untouched.
	 */
	private User user;

	private AutoCompleteTextView mStreetAutoCompleteTextView;
	private EditText mHouseflatEditText;
	private AutoCompleteTextView mCityAutoCompleteTextView;
	private CheckBox mRememberMyAddressCheckBox;
	private Button mRegisterButton;

	TextWatcher onCityChangeWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Street becomes focusable only once the city has three or more characters: "Ro"
			// (length 2) keeps it locked, "Rom" (length 3) unlocks it, and deleting back to two
			// characters locks it again.
			boolean success = s.length() > 2;
			mStreetAutoCompleteTextView.setFocusableInTouchMode(success);
			mStreetAutoCompleteTextView.setFocusable(success);
		}
	};

	TextWatcher onStreetChangeWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Same three-character rule, here gating the house/flat field on the street text.
			boolean success = s.length() > 2;
			mHouseflatEditText.setFocusableInTouchMode(success);
			mHouseflatEditText.setFocusable(success);
		}
	};

	TextWatcher onHouseFlatChangeWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any single character in house/flat shows the register button, and clearing the field
			// hides it with GONE, so it takes up no layout space.
			boolean result = s.length() > 0;
			mRegisterButton.setVisibility(result ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Volatile so the container written from the notifier callback is visible to threads other
	 * than the one that wrote it.
	 */
	private volatile Container mContainer;
	private PowerManager.WakeLock mWakeLock;
	private DownloadManager mDownloadManager;
	private AlertDialog mNetworkDialog;

	protected void onCreate(Bundle savedInstanceState) {

		// Init Activity, layout and check for existing valid account //

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_without_account);

		// Phones can be locked to portrait through a boolean resource, while other configurations
		// keep free rotation.
		if (this.getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		CylevikTracker.trackAppStart(this, false);

		TagManager mTagManager = TagManager.getInstance(this);
		mTagManager.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
		ContainerOpener.openContainer(mTagManager, /* TagManager instance */
		CONTAINER_ID, /* Container ID generated for your mobile app. */
		ContainerOpener.OpenType.PREFER_NON_DEFAULT, /* Prefer to fetch remote containers. */
		null, /* Time to wait for a saved container to load before returning default */
		new ContainerOpener.Notifier() {
			@Override
			public void containerAvailable(Container container) {
				mContainer = container;
			}
		});

		mStreetAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.streetAutoCompleteTextView);
		mHouseflatEditText = (EditText) findViewById(R.id.houseflatEditText);
		mCityAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.cityAutoCompleteTextView);
		mCityAutoCompleteTextView.addTextChangedListener(onCityChangeWatcher);
		mStreetAutoCompleteTextView.addTextChangedListener(onStreetChangeWatcher);
		mHouseflatEditText.addTextChangedListener(onHouseFlatChangeWatcher);
		mRememberMyAddressCheckBox = (CheckBox) findViewById(R.id.rememberMyAddressCheckBox);
		Button saveAndProceedButton = (Button) findViewById(R.id.saveAndProceedButton);
		saveAndProceedButton.setOnClickListener(this);
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);
		mRegisterButton = (Button) findViewById(R.id.registerButton);
		mRegisterButton.setOnClickListener(this);

		mStoreRepository = new StoreRepository(this);
		UserManager userManager = new UserManager();

		// User already exists a valid //
		User user = userManager.getUser(this);

		// A stored user counts as already signed in: it becomes the current user and the activity
		// hands over to the main screen.
		if (user != null) {
			User.setUser(user);
			Intent intent = null;

			// Only XLARGE screens get the list layout; every smaller size class goes to the
			// smartphone activity.
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				intent = new Intent(this, MainListActivity.class);
			} else {
				intent = new Intent(this, MainActivity_smartphones.class);
			}
			startActivity(intent);
			finish();
		}

		setupControls();

		// The repository compares the stored database timestamp and, through
		// checkStreetsDatabaseRequestFinished, triggers the download below.
		int timestamp = mStoreRepository.getDatabaseTimestamp();

		mStoreRepository.checkStreetsDatabase(timestamp);

		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		// The partial wake lock keeps the CPU running during the download. onStop lets it go while
		// this screen is in the background, onStart takes it again, and onDestroy releases it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartupActivity");
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}

		mDownloadBroadcastReceiver = new DownloadBroadcastReceiver();
		// The receiver listens for the system DownloadManager completion broadcast; onDestroy
		// unregisters it.
		registerReceiver(mDownloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		DG.d("setupAutocompletes_onCreate", "TRUE");
		setupAutocompletes();
	}

	@Override
	protected void onDestroy() {
		// A task still pending or running is cancelled with interruption so it does not report
		// back to a destroyed activity.
		if ((mDownloadManagerAsyncTask != null) && (mDownloadManagerAsyncTask.getStatus() != AsyncTask.Status.FINISHED)) {
			mDownloadManagerAsyncTask.cancel(true);
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so that case is only logged.
		try {
			if (mDownloadBroadcastReceiver != null) {
				unregisterReceiver(mDownloadBroadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if ((mDownloadFailedAlertDialog != null) && mDownloadFailedAlertDialog.isShowing()) {
			mDownloadFailedAlertDialog.dismiss();
		}

		if ((mNetworkDialog != null) && mNetworkDialog.isShowing()) {
			mNetworkDialog.dismiss();
		}

		// The isHeld check matters because onStop may already have released the lock, and
		// releasing an unheld lock throws.
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		super.onDestroy();
	}

	private void setupControls () {
		mStreetAutoCompleteTextView.setOnFocusChangeListener(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getResources().getString(R.string.warning));
		mProgressDialog.setMessage(getResources().getString(R.string.addressListDownload));
		mProgressDialog.setIndeterminate(false);
		// The bar is determinate with a 0–100 range, so the download task handed this dialog
		// through getProgressDialog reports progress as a percentage.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		// Back may cancel the dialog, but a stray tap outside it does not.
		mProgressDialog.setCanceledOnTouchOutside(false);

		AlertDialog.Builder downloadFailedDialogBuilder = new AlertDialog.Builder(this);
		downloadFailedDialogBuilder.setTitle(getResources().getString(R.string.exceptionDialogTitle));
		downloadFailedDialogBuilder.setMessage(getResources().getString(R.string.downloadFailed));
		downloadFailedDialogBuilder.setPositiveButton(R.string.no, this);
		downloadFailedDialogBuilder.setNegativeButton(R.string.yes, this);
		downloadFailedDialogBuilder.setCancelable(true);
		mDownloadFailedAlertDialog = downloadFailedDialogBuilder.create();

		AlertDialog.Builder networkDialogBuilder = new AlertDialog.Builder(this);
		networkDialogBuilder.setTitle(getResources().getString(R.string.exceptionDialogTitle));
		networkDialogBuilder.setMessage(R.string.warning);
		networkDialogBuilder.setPositiveButton(R.string.cancel, this);
		networkDialogBuilder.setNegativeButton(R.string.onceAgain, this);
		networkDialogBuilder.setCancelable(true);
		mNetworkDialog = networkDialogBuilder.create();
	}

	private void setupAutocompletes() {
		String[] cities = mStoreRepository.getAllCities();

		// With no cities, for example before the first download, the field keeps no adapter;
		// onDownloadCompleted calls this again after the database is rebuilt.
		if (cities != null && cities.length > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.city_list_item, cities);
			mCityAutoCompleteTextView.setAdapter(adapter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public void onClick (View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.loginButton:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.id.registerButton:
			// Both buttons build the user from the form and start the same store lookup; only the
			// isRegistering flag differs, and it decides the next screen.
			readUserFromForm();
			isRegistering = true;
			showRequestDialog();
			mStoreRepository.getStoreIdByOfflineUserAddress(user);
			break;

		case R.id.saveAndProceedButton:
			readUserFromForm();
			isRegistering = false;
			showRequestDialog();
			mStoreRepository.getStoreIdByOfflineUserAddress(user);
			break;

		default:
			break;
		}
	}

	@Override
	public void getStoreIDByOfflineUserAddressFinished (User user) {
		// Closes the dialog opened by showRequestDialog in onClick before the screen changes.
		mRequestDialog.dismiss();

		// User has checked to remember address //

		if (mRememberMyAddressCheckBox.isChecked()) {
			UserManager userManager = new UserManager();
			userManager.saveUser(this, user);
		}

		// Differentiate between Save-And-Proceed-Button-Click and Register-Button-Click //

		if (isRegistering) {
			Intent intent = null;
			intent = new Intent(this, RegisterActivity.class);
			Bundle b = new Bundle();
			b.putBoolean(RegisterActivity.REGISTER_IN_BASKET, false);
			intent.putExtras(b);
			startActivity(intent);
		} else {

			// User -anonymous- logged in //

			Intent intent;
			if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				Basket.getBasketInstance().clear();
				intent = new Intent(this, MainListActivity.class);
				startActivity(intent);
				finish();
			} else {
				Basket.getBasketInstance().clear();
				intent = new Intent(this, MainActivity_smartphones.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	public void checkStreetsDatabaseRequestFinished () {
		DG.d("TEST", "checkStreetsDatabaseRequestFinished: Database invalid.");
		// Each callback builds a fresh task because an AsyncTask can be executed only once.
		mDownloadManagerAsyncTask = new DownloadManagerAsyncTask(this);
		mDownloadManagerAsyncTask.execute((Void) null);
	}

	@Override
	protected void onStart () {
		super.onStart();

		// Google Statistics //
		googleStatistics(getString(R.string.tagDeliveryAddress));

		if ((mWakeLock != null) && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onStop () {
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onStop();
	}

	/*
	 * *****************************************************************
	 * IDownloadManagerAsyncTask & IDownloadBroadcastReceiver
	 * *****************************************************************
	 */

	@Override
	public void onDownloadCompleted () {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// The database is built from the downloaded file before the city list is read again.
		mStoreRepository.createDatabase();
		DG.d("setupAutocompletes_onDownloadCompleted", "TRUE");
		setupAutocompletes();
	}

	@Override
	public void onDownloadFailed () {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// The isShowing guard keeps a second failure or cancel report from showing the same dialog
		// twice.
		if (!mDownloadFailedAlertDialog.isShowing()) {
			mDownloadFailedAlertDialog.show();
		}
	}

	@Override
	public void onDownloadCanceled () {
		if (!mDownloadFailedAlertDialog.isShowing()) {
			mDownloadFailedAlertDialog.show();
		}
	}

	@Override
	public int getDownloadManagerState () {
		return mDownloadManagerState;
	}

	@Override
	public void setDownloadManagerState (int state) {
		mDownloadManagerState = state;
	}

	@Override
	public long getEnqueue () {
		return mEnqueue;
	}

	@Override
	public void setEnqueue (long enqueue) {
		mEnqueue = enqueue;
	}

	@Override
	public ProgressDialog getProgressDialog () {
		return mProgressDialog;
	}

	@Override
	public DownloadManager getDownloadManager () {
		return mDownloadManager;
	}

	@Override
	public void setDownloadManager (DownloadManager downloadManager) {
		mDownloadManager = downloadManager;
	}

	@Override
	public void onFocusChange (View view, boolean hasFocuc) {
		// Only the street field registers this listener, and only gaining focus triggers a lookup,
		// keyed on the current city text.
		if (mStreetAutoCompleteTextView == view) {
			if (hasFocuc) {
				String[] streets = mStoreRepository.getStreetsByCity(mCityAutoCompleteTextView.getText().toString());

				// When no streets match, the previous adapter stays in place rather than being
				// cleared.
				if (streets != null && streets.length > 0) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.street_list_item, streets);
					mStreetAutoCompleteTextView.setAdapter(adapter);
				}
			}
		}
	}

	private void readUserFromForm () {
		// This works on the shared user instance, so the blank token and the new address list
		// replace whatever that instance held before.
		user = User.getUserinstance();
		user.setToken("");

		Address address = new Address();
		address.setStreet(mStreetAutoCompleteTextView.getText().toString());
		address.setHouseNumber(mHouseflatEditText.getText().toString());
		address.setCity(mCityAutoCompleteTextView.getText().toString());
		address.setPostalCode("");
		address.setPostDirection("");
		// The user's address list is replaced by exactly one entry, built from the three form
		// fields, with postal code and post direction left empty.
		Address[] addresses = new Address[1];
		addresses[0] = address;
		user.setAddresses(addresses);
	}
}
