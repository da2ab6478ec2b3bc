/*
 * Collects an account registration form and sends it through UserRepository. The fields are
 * prefilled from the User singleton, and on submit their values are written back into that same
 * object. The request dialog stays up until registerFinished shows the server's response.
 * Confirming that response opens LoginActivity, unless the activity was started from the basket
 * flow.
 */
package com.belderel.dominospizza.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnRegisterFinishedListener;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, OnRegisterFinishedListener
{
	private EditText mLoginEditText;
	private EditText mPasswordEditText;
	private EditText mRepeatPasswordEditText;
	private EditText mFirstnameEditText;
	private EditText mLastnameEditText;
	private EditText mPhoneEditText;
	private EditText mStreetEditText;
	private EditText mHouseflatEditText;
	private EditText mHouseflatNumberEditText;
	private EditText mCityEditText;
	private EditText mPostalEditText;
	private CheckBox mElectronicFormConsentCheckBox;
	private CheckBox mTermsOfBusinessCheckBox;
	private TextView mPersonalDataTermTextView;
	private UserRepository mUserRepository;
	public AlertDialog mRegisterDialog;
	
	/**
	 * Read from the REGISTER_IN_BASKET extra. When true, confirming the response only closes the
	 * dialog instead of moving to login.
	 */
	private boolean isRegisterInBasket;
	public static final String REGISTER_IN_BASKET = "basket";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // The launching intent must carry extras, or this call fails. If the key is missing,
        // getBoolean gives false.
        isRegisterInBasket = getIntent().getExtras().getBoolean(REGISTER_IN_BASKET);
		
		setContentView(R.layout.activity_register);
		
		// Portrait is locked only when the portrait_only resource is true.
		if(getResources().getBoolean(R.bool.portrait_only)){
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } 
		
		mLoginEditText = (EditText)findViewById(R.id.loginEditText);
		mPasswordEditText = (EditText)findViewById(R.id.passwordEditText);
		mRepeatPasswordEditText = (EditText)findViewById(R.id.RepeatPasswordEditText);
		mFirstnameEditText = (EditText)findViewById(R.id.firstnameEditText);
		mLastnameEditText = (EditText)findViewById(R.id.lastnameEditText);
		mPhoneEditText = (EditText)findViewById(R.id.phoneEditText);
		mStreetEditText = (EditText)findViewById(R.id.streetEditText);
		mHouseflatEditText = (EditText)findViewById(R.id.houseflatEditText);
		mHouseflatNumberEditText = (EditText)findViewById(R.id.houseflatnumberEditText);
		mCityEditText = (EditText)findViewById(R.id.cityEditText);
		mPostalEditText = (EditText)findViewById(R.id.postalEditText);
		mPersonalDataTermTextView = (TextView)findViewById(R.id.personalDataTermCheckBox);
		mElectronicFormConsentCheckBox = (CheckBox)findViewById(R.id.electronicFormConsentCheckBox);
		mTermsOfBusinessCheckBox = (CheckBox)findViewById(R.id.termsOfBusinessCheckBox);			
		// Prefills name, phone and the first stored address, if any. The postal code isn't
		// prefilled, though onClick writes it back.
		final User mUser= User.getUserinstance();
		if(mUser!=null){
			mFirstnameEditText.setText(mUser.getFirstName());
			mLastnameEditText.setText(mUser.getLastName());
			mPhoneEditText.setText(mUser.getPhone());
		}	
		if(mUser!=null && mUser.getAddresses()!=null && mUser.getAddresses().length>0){
			Address address = mUser.getAddresses()[0];
			
			mStreetEditText.setText(address.getStreet());
			mHouseflatEditText.setText(address.getHouseNumber());
			mHouseflatNumberEditText.setText(address.getFlatNumber());
			mCityEditText.setText(address.getCity());				
		}
		
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mRepeatPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		
		mLoginEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mPhoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);	
		
		Button registerButton = (Button)findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);
		
		mUserRepository = new UserRepository(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public void onClick(View view) 
	{
		// Needs a non-null User singleton. It is changed in place, and its address list is
		// replaced by a single new Address. Personal-data consent is always set to true; only the
		// two checkboxes are read.
		User mUser = User.getUserinstance();
		mUser.setEmail(mLoginEditText.getText().toString());
		mUser.setPassword(mPasswordEditText.getText().toString());
		mUser.setRepeatPassword(mRepeatPasswordEditText.getText().toString());
		mUser.setFirstName(mFirstnameEditText.getText().toString());
		mUser.setLastName(mLastnameEditText.getText().toString());
		mUser.setPhone(mPhoneEditText.getText().toString());	
		Address[] address = new Address[1];
		Address mAddress = new Address();
		mAddress.setStreet(mStreetEditText.getText().toString());
		mAddress.setHouseNumber(mHouseflatEditText.getText().toString());
		mAddress.setFlatNumber(mHouseflatNumberEditText.getText().toString());
		mAddress.setCity(mCityEditText.getText().toString());
		mAddress.setPostalCode(mPostalEditText.getText().toString());
		mAddress.setPostDirection("");
		address[0] = mAddress;
		mUser.setAddresses(address);
		mUser.setAgreementPersonalDataProcessing(true);
		mUser.setAgreementSendoffers(mElectronicFormConsentCheckBox.isChecked());
		mUser.setAgreementRegulations(mTermsOfBusinessCheckBox.isChecked());
			
		// The request dialog is shown before the call, so it covers the request until
		// registerFinished dismisses it.
		showRequestDialog();
		mUserRepository.register(mUser);
	}

	@Override
    public void onClick(DialogInterface dialog, int which) 
    {
		// BaseActivity handles its own dialogs first. The branch below reacts only to
		// mRegisterDialog.
		super.onClick(dialog, which);
		if(dialog == mRegisterDialog)
		{
	        switch (which) 
	        {
	        	case DialogInterface.BUTTON_POSITIVE:
	        	    dialog.cancel();
	        	    // Example: if the activity was started with REGISTER_IN_BASKET true, a
	        	    // positive answer only closes the dialog. With false, LoginActivity is opened
	        	    // with CLEAR_TOP.
	        	    if (!isRegisterInBasket){
		        	    Intent mIntentToLoginActivity = new Intent(this, LoginActivity.class );
		        	    mIntentToLoginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	    
		        	    startActivity(mIntentToLoginActivity);
	        	    }
	        	    
	        	    break;
	        	case DialogInterface.BUTTON_NEGATIVE:
	        	    dialog.cancel();
	        	    break;
	        }
		}
    }

	@Override
	public void registerFinished(String response) 
	{		
		// A new dialog is built for each response, so mRegisterDialog always refers to the one on
		// screen.
		mRequestDialog.dismiss();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.registration);
        builder.setPositiveButton(R.string.exceptionDialogPositiveButton, this);
        builder.setCancelable(true);
        mRegisterDialog = builder.create();
		mRegisterDialog.setMessage(response);
		mRegisterDialog.show();
	}

}
