/*
 * Shows an editable form for one delivery address, prefilled from the "address" argument or left
 * empty when that argument is null, and saves it through UserRepository as an update or as a new
 * address depending on which case was found at creation. On save, the fields are copied into
 * mAddress, the host activity's request dialog is shown and the repository is called; the finished
 * callbacks dismiss that dialog, update the cached User, raise the host's other-store warning when
 * flagged, and, when the list fragment is present, pop back to it and reload it. City and street
 * fields get autocomplete suggestions from StoreRepository, with streets filtered by the typed
 * city each time the street field gains focus. A Tag Manager container, a partial wake lock and a
 * download-complete receiver are set up in onCreateView and released in onDestroy.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.Logger;
import com.google.tagmanager.TagManager;
import com.cylevik.pxl.CylevikTracker;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.DownloadBroadcastReceiver;
import com.belderel.dominospizza.businesslogic.DownloadManagerAsyncTask;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.core.DG;
import com.belderel.dominospizza.dataaccess.StoreRepository;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnAddUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnUpdateUserAddressFinishedListener;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

/**
 * Acts as listener for the default switch, the save button, the street field's focus and the
 * repository's add and update completions; every callback that reaches the host activity casts it
 * to BaseActivity when it is one and otherwise to MainListActivity.
 */
public class AddressDetailsFragment extends Fragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		OnUpdateUserAddressFinishedListener, OnAddUserAddressFinishedListener, View.OnFocusChangeListener {

	/**
	 * The address being edited; for a new address a blank Address is created so onClick always has
	 * an object to fill.
	 */
	private Address mAddress;
	private EditText mNameEditText;
	private AutoCompleteTextView mStreetAutoCompleteTextView;
	private EditText mHouseflatEditText;
	private EditText mHouseflatNumberEditText;
	private AutoCompleteTextView mCityAutoCompleteTextView;
	private EditText mPostalcodeEditText;
	private EditText mAdditionalInfoEditText;
	private Switch mDefaultSwitch;
	private Button mSaveButton;
	/**
	 * Mirrors the default switch; read on save and again after the save to decide whether the
	 * saved address replaces slot 0 of the user's address array.
	 */
	private Boolean mIsSwitchChecked = false;
	/**
	 * Set once in onCreateView when no address argument was passed; makes onClick call
	 * addUserAddress instead of updateUserAddress.
	 */
	private Boolean mIsAddressNew = false;
	private UserRepository mUserRepository;
	private StoreRepository mStoreRepository;

	/**
	 * Acquired in onCreateView and released in onDestroy only if still held.
	 */
	private PowerManager.WakeLock wakeLock;
	private DownloadBroadcastReceiver downloadBroadcastReceiver;
	private DownloadManagerAsyncTask mDownloadManagerAsyncTask;
	private AlertDialog downloadFailedAlertDialog;
	private AlertDialog networkDialog;
	private ProgressDialog progressDialog;

	private static final String CONTAINER_ID = "GTM-XXXXXX";
	/**
	 * Written from the ContainerOpener notifier; volatile makes that write visible to any thread
	 * that later reads the field.
	 */
	private volatile Container mContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_address_details,
				container, false);
		// track app start
		CylevikTracker.trackAppStart(getActivity(), false);
		// init tag manager
		TagManager mTagManager = TagManager.getInstance(getActivity());
		mTagManager.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

		// open GTM
		ContainerOpener
				.openContainer(mTagManager, // TagManager instance.
						CONTAINER_ID, // Tag Manager Container ID.
						ContainerOpener.OpenType.PREFER_NON_DEFAULT, // Prefer
						// non-default
						// container
						// if
						// available
						null, // Timeout for container refresh to time out
						// (milliseconds).
						new ContainerOpener.Notifier() { // Called
							// when
							// container
							// loads.
							@Override
							public void containerAvailable(Container container) {

								mContainer = container;
							}
						});

		// Null means the form is for a new address; AddressesFragment passes null for the row
		// after the last address.
		mAddress = (Address) getArguments().getSerializable("address");

		// The repository gets this fragment, which implements the add and update listener
		// interfaces whose callbacks finish the save.
		mUserRepository = new UserRepository(this);

		mNameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
		mStreetAutoCompleteTextView = (AutoCompleteTextView) rootView
				.findViewById(R.id.streetAutoCompleteTextView);
		mHouseflatEditText = (EditText) rootView
				.findViewById(R.id.houseflatEditText);
		mHouseflatNumberEditText = (EditText) rootView
				.findViewById(R.id.houseflatnumberEditText);
		mCityAutoCompleteTextView = (AutoCompleteTextView) rootView
				.findViewById(R.id.cityAutoCompleteTextView);
		mPostalcodeEditText = (EditText) rootView
				.findViewById(R.id.postalcodeEditText);
		mAdditionalInfoEditText = (EditText) rootView
				.findViewById(R.id.additionalInfoEditText);
		mDefaultSwitch = (Switch) rootView.findViewById(R.id.defaultSwitch);
		mSaveButton = (Button) rootView.findViewById(R.id.saveButton);

		if (mAddress != null) {
			mNameEditText.setText(mAddress.getName());
			mStreetAutoCompleteTextView.setText(mAddress.getStreet());
			mHouseflatEditText.setText(mAddress.getHouseNumber());
			// A missing flat number, or the literal text "null", is shown as an empty field rather
			// than the word null; the post direction below follows the same rule.
			if(mAddress.getFlatNumber() == null || mAddress.getFlatNumber().equals("null"))
				mHouseflatNumberEditText.setText("");
			else
				mHouseflatNumberEditText.setText(mAddress.getFlatNumber());

			mCityAutoCompleteTextView.setText(mAddress.getCity());
			mPostalcodeEditText.setText(mAddress.getPostalCode());
			if(mAddress.getPostDirection() == null || mAddress.getPostDirection().equals("null"))
				mAdditionalInfoEditText.setText("");
			else
				mAdditionalInfoEditText.setText(mAddress.getPostDirection());

			// setChecked runs before the change listener is attached below, so onCheckedChanged
			// does not fire here and the flag has to be set by hand.
			if (mAddress.getIsDefault()) {
				mDefaultSwitch.setChecked(true);
				mIsSwitchChecked = true;
			}
		} else {
			mIsAddressNew = true;
			mAddress = new Address();
		}
		mDefaultSwitch.setOnCheckedChangeListener(this);
		mSaveButton.setOnClickListener(this);

		// StoreRepository must exist before setupControls, which registers the street focus
		// listener that queries it, and before setupAutocompletes.
		mStoreRepository = new StoreRepository(getActivity());
		setupControls();
		int databaseTimestamp = mStoreRepository.getDatabaseTimestamp();
		mStoreRepository.checkStreetsDatabase(databaseTimestamp);

		PowerManager pm = (PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE);
		// Acquired without a timeout, so it stays held until onDestroy releases it.
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"StartupActivity");
		if (this.wakeLock != null) {
			this.wakeLock.acquire();
		}

		downloadBroadcastReceiver = new DownloadBroadcastReceiver();

		// Registered on the activity, so onDestroy must unregister it or the activity would leak
		// the receiver.
		getActivity().registerReceiver(downloadBroadcastReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		DG.d("setupAutocompletes_onCreate", "TRUE");
		setupAutocompletes();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// A download task that is still pending or running is cancelled with interruption; a
		// finished one is left alone.
		if (mDownloadManagerAsyncTask != null) {
			if (mDownloadManagerAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				mDownloadManagerAsyncTask.cancel(true);
			}
		}
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// catching it lets the rest of the cleanup still run.
		try {
			if (downloadBroadcastReceiver != null) {
				getActivity().unregisterReceiver(downloadBroadcastReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		if (downloadFailedAlertDialog != null) {
			if (downloadFailedAlertDialog.isShowing()) {
				downloadFailedAlertDialog.dismiss();
			}
		}
		if (networkDialog != null) {
			if (networkDialog.isShowing()) {
				networkDialog.dismiss();
			}
		}
		// Checked first because releasing a wake lock that is not held throws.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		super.onDestroy();
	}

	/**
	 * Builds the download progress dialog and two alert dialogs once, ready to be shown later;
	 * their button clicks go to the host activity, so a host that is neither BaseActivity nor
	 * MainListActivity fails with ClassCastException.
	 */
	@SuppressWarnings("deprecation")
	private void setupControls() {
		mStreetAutoCompleteTextView.setOnFocusChangeListener(this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(getResources().getString(R.string.warning));
		progressDialog.setMessage(getResources().getString(
				R.string.addressListDownload));
		progressDialog.setIndeterminate(false);
		// A determinate horizontal bar running from 0 to 100.
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The back button can dismiss it, but a tap outside cannot.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);

		AlertDialog.Builder downloadFailedAlertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		downloadFailedAlertDialogBuilder.setTitle(getResources().getString(
				R.string.exceptionDialogTitle));
		downloadFailedAlertDialogBuilder.setMessage(getResources().getString(
				R.string.downloadFailed));
		if (getActivity() instanceof BaseActivity) {
			// The positive slot carries the "no" label and the negative slot "yes"; the activity's
			// click handler receives which slot was pressed.
			downloadFailedAlertDialogBuilder.setPositiveButton(R.string.no,
					((BaseActivity) getActivity()));
			downloadFailedAlertDialogBuilder.setNegativeButton(R.string.yes,
					((BaseActivity) getActivity()));
		} else {
			downloadFailedAlertDialogBuilder.setPositiveButton(R.string.no,
					((MainListActivity) getActivity()));
			downloadFailedAlertDialogBuilder.setNegativeButton(R.string.yes,
					((MainListActivity) getActivity()));
		}
		downloadFailedAlertDialogBuilder.setCancelable(true);
		downloadFailedAlertDialog = downloadFailedAlertDialogBuilder.create();

		AlertDialog.Builder networkDialogBuilder = new AlertDialog.Builder(
				getActivity());
		networkDialogBuilder.setTitle(getResources().getString(
				R.string.exceptionDialogTitle));
		networkDialogBuilder.setMessage(R.string.warning);
		if (getActivity() instanceof BaseActivity) {
			networkDialogBuilder.setPositiveButton(R.string.cancel,
					((BaseActivity) getActivity()));
			networkDialogBuilder.setNegativeButton(R.string.onceAgain,
					((BaseActivity) getActivity()));
		} else {
			networkDialogBuilder.setPositiveButton(R.string.cancel,
					((MainListActivity) getActivity()));
			networkDialogBuilder.setNegativeButton(R.string.onceAgain,
					((MainListActivity) getActivity()));
		}
		networkDialogBuilder.setCancelable(true);
		networkDialog = networkDialogBuilder.create();
	}

	/**
	 * City suggestions are attached only when the repository returns at least one city; on null or
	 * empty the field keeps no adapter and offers nothing.
	 */
	private void setupAutocompletes() {
		String[] cities = mStoreRepository.getAllCities();
		if (cities != null && cities.length > 0) {
			ArrayAdapter<String> adapterCity = new ArrayAdapter<>(getActivity(),
                    R.layout.city_list_item, cities);
			mCityAutoCompleteTextView.setAdapter(adapterCity);
		}
	}

	/**
	 * Keeps mIsSwitchChecked equal to the switch state; the switch is the only view registered
	 * here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			mIsSwitchChecked = true;
		} else {
			mIsSwitchChecked = false;
		}
	}

	/**
	 * Only the save button uses this listener. Every field is copied into mAddress as plain text,
	 * so an empty field becomes an empty string, and the request dialog is shown before the
	 * repository call; the matching finished callback dismisses it.
	 */
	@Override
	public void onClick(View v) {
		mAddress.setName(mNameEditText.getText().toString());
		mAddress.setStreet(mStreetAutoCompleteTextView.getText().toString());
		mAddress.setHouseNumber(mHouseflatEditText.getText().toString());
		mAddress.setFlatNumber(mHouseflatNumberEditText.getText().toString());
		mAddress.setCity(mCityAutoCompleteTextView.getText().toString());
		mAddress.setPostalCode(mPostalcodeEditText.getText().toString());
		mAddress.setPostDirection(mAdditionalInfoEditText.getText().toString());
		mAddress.setIsDefault(mIsSwitchChecked);

		User user = User.getUserinstance();

		// An address passed in as an argument is updated; a form opened without one adds a new
		// address.
		if (mIsAddressNew == false) {
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).showRequestDialog();
			} else {
				((MainListActivity) getActivity()).showRequestDialog();
			}
			mUserRepository.updateUserAddress(mAddress, user);
		} else {
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).showRequestDialog();
			} else {
				((MainListActivity) getActivity()).showRequestDialog();
			}
			mUserRepository.addUserAddress(mAddress, user);

			// Only the add path hides the soft keyboard; with no focused view a null window token
			// is passed.
			InputMethodManager inputManager = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow((null == getActivity().getCurrentFocus()) ? null :
							getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Dismisses the request dialog shown in onClick, then shares the post-save handling with the
	 * add path.
	 */
	@Override
	public void updateUserAddressFinished(Address newAddress) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}

		CheckIfIsNotInDifferentStore(newAddress);
	}

	@Override
	public void addUserAddressFinished(Address newAddress) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).mRequestDialog.dismiss();
		} else {
			((MainListActivity) getActivity()).mRequestDialog.dismiss();
		}

		CheckIfIsNotInDifferentStore(newAddress);
	}

	/**
	 * Runs after either save. With the default switch on, the saved address is written into slot 0
	 * of the user's address array; the user is persisted only when getRememberToken is true; the
	 * host shows its other-store warning when getIsInDifferentStore is true; finally, if the
	 * fragment tagged "secondItemFragment" is an AddressesFragment, this form is popped and the
	 * list is fetched again.
	 */
	public void CheckIfIsNotInDifferentStore(Address newAddress) {
		User user = User.getUserinstance();
		if (mIsSwitchChecked) {
			Address[] addresses = user.getAddresses();
			// Requires a non-empty address array; slot 0 is overwritten, not inserted into.
			addresses[0] = newAddress;

			user.setAddresses(addresses);
		}

		if (user.getRememberToken()) {
			UserManager userManager = new UserManager();
			userManager.saveUser(getActivity(), user);
		}

		if (newAddress.getIsInDifferentStore()) {
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity) getActivity()).isInDifferentStoreWarning();
			} else {
				((MainListActivity) getActivity()).isInDifferentStoreWarning();
			}
		}

		FragmentManager fragmentManager = getFragmentManager();

		// popBackStack undoes the transaction that added this form with addToBackStack in
		// AddressesFragment.onItemClick; the pop is asynchronous, while reloadList starts a new
		// fetch straight away.
		Fragment addressesFragment = getFragmentManager().findFragmentByTag("secondItemFragment");
		if (addressesFragment instanceof AddressesFragment) {
			fragmentManager.popBackStack();
			((AddressesFragment) addressesFragment).reloadList();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (mStreetAutoCompleteTextView == v) {
			if (hasFocus) {
				// Street suggestions are rebuilt from the current city text every time the street
				// field gains focus, so changing the city and re-entering the street field
				// refreshes them; when nothing matches, the previous adapter stays.
				String[] streets = mStoreRepository.getStreetsByCity(mCityAutoCompleteTextView.getText().toString());
				if (streets != null && streets.length > 0) {
					ArrayAdapter<String> adapterStreet = new ArrayAdapter<>(getActivity(),
                            R.layout.street_list_item, streets);
					mStreetAutoCompleteTextView.setAdapter(adapterStreet);
				}
			}
		}
	}

}
