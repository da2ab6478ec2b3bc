/*
 * Lets the user view and edit first name, last name, email and phone. onCreateView shows the
 * host's request dialog and asks UserRepository for the stored data; getUserDataFinished fills the
 * fields, keeps the UserData object and only then enables saving. Saving validates the four
 * fields, writes them into that same UserData and sends it for update. updateUserDataFinished
 * copies the returned values into the fields and the shared User instance, pops the back stack,
 * and saves the user through UserManager when the remember-token flag is set.
 */
package com.belderel.dominospizza.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserData;
import com.belderel.dominospizza.businesslogic.UserManager;
import com.belderel.dominospizza.dataaccess.UserRepository;
import com.belderel.dominospizza.interfaces.OnGetUserDataFinishedListener;
import com.belderel.dominospizza.interfaces.OnUpdateUserDataFinishedListener;
import com.belderel.dominospizza.view.activity.BaseActivity;
import com.belderel.dominospizza.view.activity.MainListActivity;

public class PersonalDataFragment extends Fragment implements
		OnGetUserDataFinishedListener, View.OnClickListener, OnUpdateUserDataFinishedListener {
	
	private EditText mFirstnameEditText;
	private EditText mLastnameEditText;
	private EditText mEmailEditText;
	private EditText mPhoneEditText;
	private Button mSaveButton;
	/**
	 * Object received from getUserData; onClick edits it in place and sends it back.
	 */
	private UserData mUserData;
	private UserRepository mUserRepository;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_personal_data, container, false);
		
		mFirstnameEditText = (EditText)rootView.findViewById(R.id.firstnameEditText);
		mLastnameEditText = (EditText)rootView.findViewById(R.id.lastnameEditText);
		mEmailEditText = (EditText)rootView.findViewById(R.id.emailEditText);
		mPhoneEditText = (EditText)rootView.findViewById(R.id.phoneEditText);
		mSaveButton = (Button)rootView.findViewById(R.id.saveButton);
		
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).showRequestDialog();
		}
		else{
			((MainListActivity)getActivity()).showRequestDialog();
		}
		User user = User.getUserinstance();
		mUserRepository = new UserRepository(this);
		mUserRepository.getUserData(user);
		
		return rootView;
	}
	
	@Override
    public void getUserDataFinished(UserData userData) {
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).mRequestDialog.dismiss();
		}
		else{
			((MainListActivity)getActivity()).mRequestDialog.dismiss();
		}
		mFirstnameEditText.setText(userData.getFirstName());
		mLastnameEditText.setText(userData.getLastName());
		mEmailEditText.setText(userData.getEmail());
		mPhoneEditText.setText(userData.getPhone());
		
		mUserData = userData;
		// Attaching the listener here rather than in onCreateView keeps onClick from running while
		// mUserData is still null.
		mSaveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// On failure validate has already reported the error and nothing is sent.
		if (validate()){
			if (getActivity() instanceof BaseActivity){
				((BaseActivity)getActivity()).showRequestDialog();
			}
			else{
				((MainListActivity)getActivity()).showRequestDialog();
			}
			User user = User.getUserinstance();
			// Only these four values are overwritten; anything else the loaded object holds goes
			// to updateUserData as it came.
			mUserData.setFirstName(mFirstnameEditText.getText().toString());
			mUserData.setLastName(mLastnameEditText.getText().toString());
			mUserData.setEmail(mEmailEditText.getText().toString());
			mUserData.setPhone(mPhoneEditText.getText().toString());
			
			mUserRepository.updateUserData(mUserData, user);
		}
	}
	
	/**
	 * Checks each field only for emptiness and collects one line per empty field, made of its hint
	 * text and the cannot-be-empty text, into a single message shown through the host's
	 * repositoryFailed. Example: empty email and phone give two lines, email first, and a result
	 * of false.
	 */
	public Boolean validate(){
		Boolean isValid = true;
		String errorString = "";
		
		// Plain assignment works here because errorString is still empty at this point.
		if (mFirstnameEditText.getText().toString().length() == 0){
			errorString = getResources().getString(R.string.firstnameHint) + " " + getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		
		if (mLastnameEditText.getText().toString().length() == 0){
			errorString = errorString + getResources().getString(R.string.lastnameHint) + " " + getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		
		if (mEmailEditText.getText().toString().length() == 0){
			errorString = errorString + getResources().getString(R.string.emailHint) + " " + getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		
		if (mPhoneEditText.getText().toString().length() == 0){
			errorString = errorString + getResources().getString(R.string.phoneHint) + " " + getResources().getString(R.string.cannotBeEmpty) + "\n";
		}
		
		if (errorString.length() != 0){
			if (getActivity() instanceof BaseActivity){
				((BaseActivity)getActivity()).repositoryFailed(errorString);
			}
			else{
				((MainListActivity)getActivity()).repositoryFailed(errorString);
			}
			isValid = false;
		}

		return isValid;
	}
	
	@Override
	public void updateUserDataFinished(UserData userdata) {
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).mRequestDialog.dismiss();
		}
		else{
			((MainListActivity)getActivity()).mRequestDialog.dismiss();
		}
		mFirstnameEditText.setText(userdata.getFirstName());
		mLastnameEditText.setText(userdata.getLastName());
		mEmailEditText.setText(userdata.getEmail());
		mPhoneEditText.setText(userdata.getPhone());
		
		// Keeps the app-wide User in step with the values updateUserData returned.
		User.getUserinstance().setFirstName(userdata.getFirstName());
		User.getUserinstance().setLastName(userdata.getLastName());
		User.getUserinstance().setEmail(userdata.getEmail());
		User.getUserinstance().setPhone(userdata.getPhone());
		
		FragmentManager fragmentManager = getFragmentManager();
		// Leaves this screen once the update has finished.
		fragmentManager.popBackStack();
		
		// Without the remember-token flag the changes live only in the in-memory User.
		if (User.getUserinstance().getRememberToken()){
			UserManager userManager = new UserManager();
			userManager.saveUser(getActivity(), User.getUserinstance());
		}
		
	}
}
