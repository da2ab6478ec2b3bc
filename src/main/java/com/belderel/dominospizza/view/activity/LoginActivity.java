/*
 * Login screen. The login button shows the progress dialog and asks UserRepository to
 * authenticate. authenticationFinished then copies the returned user into the User singleton,
 * opens the main screen and, when remember me is checked, saves the user through UserManager. The
 * forgot password button opens ForgotPasswordActivity, and back goes to
 * RegisterWithoutAccountActivity.
 */
package com.belderel.dominospizza.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnAuthenticationFinishedListener;

/**
 * This activity gives an ability to users to authenticate. If checkbox remember password is checked user information is saved in cache.
 *
 */

public class LoginActivity extends BaseActivity implements OnAuthenticationFinishedListener, View.OnClickListener {

	private EditText mLoginEditText;
	private EditText mPasswordEditText;
	private CheckBox mRememberMeCheckBox;
	private UserRepository mUserRepository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base layout set by BaseActivity.onCreate; the dialogs built there remain
		// available.
		setContentView(R.layout.activity_login);

		// Locks orientation to portrait only when the portrait_only resource is true for the
		// current configuration.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mLoginEditText = (EditText) findViewById(R.id.loginEditText);
		mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
		mRememberMeCheckBox = (CheckBox) findViewById(R.id.rememberPasswordCheckBox);
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mLoginEditText.requestFocus();

		Button loginButton = (Button) findViewById(R.id.loginButton);
		Button forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
		loginButton.setOnClickListener(LoginActivity.this);
		forgotPasswordButton.setOnClickListener(LoginActivity.this);

		// The repository receives this activity, which implements both the authentication callback
		// and BaseActivity's failure callback.
		mUserRepository = new UserRepository(LoginActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.belderel.dominospizza.interfaces.OnAuthenticationFinishedListener#authenticationFinished(com.belderel.dominospizza.businesslogic.User)
	 */
	@Override
	public void authenticationFinished(User user) {
		mRequestDialog.dismiss();
		// The singleton is updated field by field rather than replaced, so holders of
		// User.getUserinstance() see the new values. The token set here makes BaseActivity's
		// basket callbacks take the online path, and the store id is cleared so a store must be
		// chosen again.
		User tmpUser = User.getUserinstance();

		tmpUser.setLogin(user.getLogin());
		tmpUser.setPassword(user.getPassword());
		tmpUser.setRepeatPassword(user.getRepeatPassword());
		tmpUser.setFirstName(user.getFirstName());
		tmpUser.setLastName(user.getLastName());
		tmpUser.setEmail(user.getEmail());
		tmpUser.setPhone(user.getPhone());
		tmpUser.setAddresses(user.getAddresses());
		tmpUser.setAgreementPersonalDataProcessing(user.getAgreementPersonalDataProcessing());
		tmpUser.setAgreementSendoffers(user.getAgreementSendoffers());
		tmpUser.setAgreementRegulations(user.getAgreementRegulations());
		tmpUser.setToken(user.getToken());
		// Set to empty
		tmpUser.setStoreId("");

		// Masking screenLayout keeps only the size bits. Xlarge screens open MainListActivity and
		// all others MainActivity_smartphones, and this activity is not finished.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			Intent intent = new Intent(this, MainListActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, MainActivity_smartphones.class);
			startActivity(intent);
		}
		// Saving happens only when the box is checked. The object saved is the user returned by
		// authentication, with its remember flag set, not the singleton whose store id was just
		// cleared.
		if (mRememberMeCheckBox.isChecked()) {
			user.setRememberToken(mRememberMeCheckBox.isChecked());
			UserManager userManger = new UserManager();
			userManger.saveUser(LoginActivity.this, user);
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Dispatch by view id; any other id does nothing.
		switch (v.getId()) {
			case R.id.forgotPasswordButton:
				Intent forgotPasswordActivityIntent = new Intent(this, ForgotPasswordActivity.class);
				startActivity(forgotPasswordActivityIntent);
				break;
			case R.id.loginButton:
				String login = mLoginEditText.getText().toString();
				String password = mPasswordEditText.getText().toString();
				// The spinner is shown before the request and dismissed in authenticationFinished
				// or in BaseActivity.repositoryFailed.
				showRequestDialog();
				mUserRepository.authenticate(login, password);
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Records the login screen, matched by the activityStop in BaseActivity.onStop.
		googleStatistics(getString(R.string.tagLogin));
	}

	@Override
	public void onBackPressed() {
		// Back opens RegisterWithoutAccountActivity without calling super, so this activity is not
		// finished here. CLEAR_TOP with SINGLE_TOP reuses an existing instance and clears the
		// screens above it.
		Intent intent = new Intent(this, RegisterWithoutAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
