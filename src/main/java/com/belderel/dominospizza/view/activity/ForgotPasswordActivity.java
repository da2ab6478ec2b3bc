package com.belderel.dominospizza.view.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnRemindPasswordFinishedListener;

/**
 * This activity gives an ability to user to request a password reminder for his login.
 *
 */

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener, OnRemindPasswordFinishedListener {

	private EditText mLoginEditText;
	private UserRepository mUserRepository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base layout set by super.onCreate. The dialogs built there stay usable.
		setContentView(R.layout.activity_forgot_password);

		// The portrait lock follows a resource bool, so it can differ between device
		// configurations.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mLoginEditText = (EditText) findViewById(R.id.loginEditText);
		Button forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);
		forgotPasswordButton.setOnClickListener(ForgotPasswordActivity.this);
		mUserRepository = new UserRepository(ForgotPasswordActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.belderel.dominospizza.interfaces.OnRemindPasswordFinishedListener#remindPasswordFinished()
	 */
	@Override
	public void remindPasswordFinished() {
		mRequestDialog.dismiss();

		// Clear the activities above the login activity and return to it
		Intent toLoginActivity = new Intent(this, LoginActivity.class);
		toLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(toLoginActivity);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		String login = mLoginEditText.getText().toString();
		// The progress dialog is shown before the request so the finished callback can dismiss it.
		// The login is sent exactly as typed, even when empty.
		showRequestDialog();
		mUserRepository.remindPassword(login);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish this activity by itself. It opens the login
		// screen instead.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
