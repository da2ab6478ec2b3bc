/*
 * Sends account and address requests for a user to the HTTP API and passes the parsed results to
 * listener callbacks. Each request method builds name-value pairs: the method name, the language
 * code, usually the session token, and sometimes a JSON-encoded object. It then looks up its
 * public handler and onRepositoryFailed by reflection and starts an HttpRequestAsyncTask. Handlers
 * for login, registration, password reminder and logout notify mContext, while the address and
 * profile handlers notify mFragment, so those flows need the Fragment constructor. Most handlers
 * notify only when the code field is 1 and drop other codes without any callback.
 */
package com.belderel.dominospizza.dataaccess;

import android.app.Fragment;
import android.content.Context;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.businesslogic.UserData;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnAddUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnAuthenticationFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetUserDataFinishedListener;
import com.belderel.dominospizza.interfaces.OnLogoutUserFinishedListener;
import com.belderel.dominospizza.interfaces.OnRegisterFinishedListener;
import com.belderel.dominospizza.interfaces.OnRemindPasswordFinishedListener;
import com.belderel.dominospizza.interfaces.OnRemoveUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnUpdateUserAddressFinishedListener;
import com.belderel.dominospizza.interfaces.OnUpdateUserDataFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRepository extends BaseRepository {

	/**
	 * Set only by the Fragment constructor and left null by the Context constructor. With a null
	 * value, handlers that call a fragment listener fail with NullPointerException.
	 */
	private Fragment mFragment;	
	public UserRepository(Fragment fragment){
		// The request task and the mContext listeners use the fragment's activity. The fragment
		// must therefore be attached here, because getActivity returns null otherwise.
		super(fragment.getActivity());
		mFragment = fragment;	
	}
	public UserRepository(Context context){
		super(context);		
	}
	public void authenticate(String login, String password){
         
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userLogin"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        // The login value is sent under the email key.
        nameValuePairs.add(new BasicNameValuePair("email", login));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        try {
            // Callbacks are looked up by name and invoked when the request completes
            Method successMethod = getClass().getMethod("authenticateRequestFinished", String.class);    
            Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class); 
            
            HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
            task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
            		
        	} catch (Exception ex) {
        		onRepositoryFailed(ex.getMessage());
        	}
	}
							
	public void authenticateRequestFinished(final String response)
	    {
			// This handler has no try block and checks no code. Whatever translateToUser returns
			// is passed on, and a mContext that is not an OnAuthenticationFinishedListener throws
			// ClassCastException out of the handler.
			JSONObject json = verifyResponse(response);		
			User user = translateToUser(json);
    	    ((OnAuthenticationFinishedListener)mContext).authenticationFinished(user);
	    }
	
	public void register(User user){		
		 
		// As with the store lookup, only the first address is used, and an empty array throws
		// before any request is built.
		Address address = user.getAddresses()[0];
		JSONObject data = new JSONObject();
		// If building data throws JSONException, the failure is reported and the method returns
		// before any request is sent. Android's JSONObject.put drops the key for a null value, so
		// an unset object field is left out rather than sent.
		try{
			data.put("email", user.getEmail());
			data.put("password", user.getPassword());			
			data.put("repeatpassword", user.getRepeatPassword());
			data.put("firstname", user.getFirstName());
			data.put("lastname", user.getLastName());
			data.put("phone", user.getPhone());
			data.put("street", address.getStreet());
			data.put("housenumber", address.getHouseNumber());
			data.put("flatnumber", address.getFlatNumber());
			data.put("city", address.getCity());
			data.put("postalcode", address.getPostalCode());
			data.put("postdirection", address.getPostDirection());
			// The three agreement flags are sent as integers, so true becomes 1 and false becomes
			// 0.
			data.put("agrpersonaldataprocessing", user.getAgreementPersonalDataProcessing() ? 1:0);
			data.put("agrsendoffers", user.getAgreementSendoffers() ? 1:0);
			data.put("agrregulations", user.getAgreementRegulations() ? 1:0);
		}
		catch(JSONException ex)
		{	onRepositoryFailed(ex.getMessage()); return; }
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userRegister"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        // The whole registration object travels as a single JSON string in the data parameter.
        nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
        
        // Only the two reflection exceptions are caught here. Anything else thrown while starting
        // the task propagates to the caller.
        try {
        	    Method successMethod = getClass().getMethod("registerRequestFinished", String.class);    
        	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
        	    
        	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
        	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (SecurityException ex) {
        		onRepositoryFailed(ex.getMessage());
        	} catch(NoSuchMethodException ex) {
        		onRepositoryFailed(ex.getMessage());
        	} 
		
	}
	
	public void registerRequestFinished(final String response) {
		verifyResponse(response);
		   try {
    	    	JSONObject jobjectwithheadering = (JSONObject)translateToJSON(response);
    	    	String code = jobjectwithheadering.getString("code");
    	    	if (Integer.valueOf(code).intValue() == 1){
    	    		// The message is built from the whole response, including its code header.
    	    		// Codes other than 1 produce no callback at all.
    	    		String message = translateToRegisterMessage(jobjectwithheadering);
    	    		((OnRegisterFinishedListener)mContext).registerFinished(message);
    	    	}    	    
	   	    }
	       catch(Exception ex)
	       {
	    	   onRepositoryFailed(ex.getMessage());
	       }
	}
	
	public void remindPassword(String email){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userForgotPassword"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        // Only the email and language are sent; this request carries no token.
        nameValuePairs.add(new BasicNameValuePair("email", email));
        
        try {
        	    Method successMethod = getClass().getMethod("remindPasswordRequestFinished", String.class);    
        	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
        	    
        	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
        	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 
		
	}
	
	public void remindPasswordRequestFinished(String response){
		verifyResponse(response);
		   try {
   	    	String code = ((JSONObject)translateToJSON(response)).getString("code");
   	    	// A non-numeric code goes to onRepositoryFailed through the catch, and any code other
   	    	// than 1 is ignored.
   	    	if (Integer.valueOf(code).intValue() == 1)
   	    		((OnRemindPasswordFinishedListener)mContext).remindPasswordFinished();
   	   	    }
          catch(Exception ex)
          {
        	  onRepositoryFailed(ex.getMessage());
          }
	}
	
	public void logout(User user){

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userLogOut"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        // The session token from the given user tells the server which login to end.
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));
        try {
        	    Method successMethod = getClass().getMethod("logoutRequestFinished", String.class);    
        	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
        	    
        	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
        	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 
	}
	
	public void logoutRequestFinished(final String response){
		verifyResponse(response);
		try {
   	    	String code = ((JSONObject)translateToJSON(response)).getString("code");
   	    	if (Integer.valueOf(code).intValue() == 1)
   	    		((OnLogoutUserFinishedListener)mContext).logoutUserFinished();
   	   	    }
          catch(Exception ex)
          {
        	  onRepositoryFailed(ex.getMessage());
          }
	}
	
	public void getUserAddress(User user, int pageNumber, int rowCount){
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userAddressList"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));
        // Paging values are sent as decimal strings with no range check. For example, page 2 with
        // 10 rows gives pagenumber "2" and rowcount "10".
        nameValuePairs.add(new BasicNameValuePair("pagenumber", Integer.toString(pageNumber)));
        nameValuePairs.add(new BasicNameValuePair("rowcount", Integer.toString(rowCount)));  
        
        try {
        	    Method successMethod = getClass().getMethod("getUserAddressRequestFinished", String.class);    
        	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
        	    
        	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
        	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 
		}
	
	public void getUserAddressRequestFinished(final String response){
		// There is no try block and no code check, so the listener always receives what
		// translateToAddresses returns. With a null mFragment the listener call throws
		// NullPointerException out of this handler.
		JSONObject json = verifyResponse(response);		
		Address[] addresses = translateToAddresses(json);	
    	    ((OnGetUserAddressFinishedListener)mFragment).getUserAddressFinished(addresses);		
	}
	
	public void removeUserAddress(Address address, User user) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userRemoveAddress"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));
        // Only the numeric identifier picks the address to delete; none of its other fields are
        // sent.
        nameValuePairs.add(new BasicNameValuePair("addressid", Integer.toString(address.getIdentifier())));  
		 
		try {
	     	    Method successMethod = getClass().getMethod("removeUserAddressRequestFinished", String.class);    
	     	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
	     	    
	     	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
	     	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
     	     } catch (Exception ex) {
     		 onRepositoryFailed(ex.getMessage());
     	}  		
	}	
	
	public void removeUserAddressRequestFinished(String response){
		verifyResponse(response);
		try {
      	    String code =  ((JSONObject)translateToJSON(response)).getString("code");
      	    // Success is reported to the fragment, not to mContext. A null mFragment throws inside
      	    // the try, so onRepositoryFailed runs instead.
      	    if (Integer.valueOf(code).intValue() == 1){
      	    	((OnRemoveUserAddressFinishedListener)mFragment).removeUserAddressFinished();
      	    }   	    
 	    }
        catch(Exception ex)
        {
      	  onRepositoryFailed(ex.getMessage());
        }
	}
	
	public void addUserAddress(Address address, User user) {
    
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userAddAddress"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));        
        JSONObject data = new JSONObject();	

		// JSON building and reflection share one try block, so a failure in either is reported and
		// no request is sent.
		try {
			data.put("name", address.getName());
			data.put("street",address.getStreet());
			data.put("housenumber", address.getHouseNumber());
			data.put("flatnumber", address.getFlatNumber());
			data.put("city", address.getCity());
			data.put("postalcode", address.getPostalCode());
			data.put("postdirection", address.getPostDirection());
			data.put("isdefault", address.getIsDefault());
			// The address fields travel as one JSON string under the address parameter, next to
			// the flat token parameter.
			nameValuePairs.add(new BasicNameValuePair("address", data.toString()));
			Method successMethod = getClass().getMethod("addUserAddressRequestFinished", String.class);    
     	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
     	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
     	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 
		
	}
	
	public void addUserAddressRequestFinished(final String response){
		JSONObject json = verifyResponse(response);
	    try {
	    	String code = ((JSONObject)translateToJSON(response)).getString("code");
	    	if (Integer.valueOf(code).intValue() == 1){
	    		// The code comes from the full parsed response, while the address is read from the
	    		// address object in what verifyResponse returns. If that object is missing,
	    		// JSONException sends control to onRepositoryFailed.
	    		Address address = translateToAddress(json.getJSONObject("address"));	
	    		((OnAddUserAddressFinishedListener)mFragment).addUserAddressFinished(address);
	    	}    	    
   	    }
         catch(Exception ex)
         {
       	  onRepositoryFailed(ex.getMessage());
         }	
	}
	
	public void updateUserAddress(Address address, User user){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userEditAddress"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));
        // Unlike addUserAddress, an addressid parameter selects the record to change; the address
        // object uses the same keys.
        nameValuePairs.add(new BasicNameValuePair("addressid", Integer.toString(address.getIdentifier())));
        
        JSONObject data = new JSONObject();	

  		try {
  			data.put("name", address.getName());
  			data.put("street",address.getStreet());
  			data.put("housenumber", address.getHouseNumber());
  			data.put("flatnumber", address.getFlatNumber());
  			data.put("city", address.getCity());
  			data.put("postalcode", address.getPostalCode());
  			data.put("postdirection", address.getPostDirection());
  			data.put("isdefault", address.getIsDefault());
  			nameValuePairs.add(new BasicNameValuePair("address", data.toString()));			
  				
  			Method successMethod = getClass().getMethod("updateUserAddressRequestFinished", String.class);    
     	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
     	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
     	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
          	} catch (Exception ex) {
          		 onRepositoryFailed(ex.getMessage());
          	}  		
	}
	
	public void updateUserAddressRequestFinished(final String response){
		JSONObject json = verifyResponse(response);
		   try {
	    	    String code =  ((JSONObject)translateToJSON(response)).getString("code");
	    	    if (Integer.valueOf(code).intValue() == 1){
	    	    	Address address = translateToAddress(json.getJSONObject("address"));
	    	    	// isdifferentstore is read as a string and becomes true only for "true" in any
	    	    	// case. A missing key throws JSONException, so the listener is skipped and
	    	    	// onRepositoryFailed runs.
	    	    	address.setIsInDifferentStore(Boolean.valueOf(json.getString("isdifferentstore")).booleanValue());
	    	    	((OnUpdateUserAddressFinishedListener)mFragment).updateUserAddressFinished(address);
	    	    }   	    
	    }
         catch(Exception ex)
         {
       	  onRepositoryFailed(ex.getMessage());
         }
	}
	
	public void getUserData(User user){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userGet"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));    
        
        try {
        	Method successMethod = getClass().getMethod("getUserDataRequestFinished", String.class);    
    	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
    	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
    	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 		
	}
	
	public void getUserDataRequestFinished(final String response){		
		JSONObject json = verifyResponse(response);
		try {
			// There is no code check: the listener is called whenever the verified response holds
			// a user object. A missing object throws JSONException into onRepositoryFailed.
			UserData userData = translateToUserData(json.getJSONObject("user"));
			((OnGetUserDataFinishedListener)mFragment).getUserDataFinished(userData);
		}
		catch(Exception ex) {
			onRepositoryFailed(ex.getMessage());
		}		
	}
	
	public void updateUserData(UserData userdata, User user){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "userEdit"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", user.getToken()));   
        JSONObject data = new JSONObject();
        
        try {
			// Only the four profile fields go into data; the token identifies the account.
			data.put("firstname", userdata.getFirstName());
			data.put("lastname", userdata.getLastName());
			data.put("phone", userdata.getPhone());
			data.put("email", userdata.getEmail());
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));	
        	// This handler name lacks the RequestFinished suffix used elsewhere, and it must match
        	// updateUserDataFinished exactly or getMethod throws and no request is sent.
        	Method successMethod = getClass().getMethod("updateUserDataFinished", String.class);    
    	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);
    	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
    	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 onRepositoryFailed(ex.getMessage());
        	} 		
	}
	
	public void updateUserDataFinished(final String response){
		JSONObject json = verifyResponse(response);
		   try {
	    	    String code =  ((JSONObject)translateToJSON(response)).getString("code");
	    	    if (Integer.valueOf(code).intValue() == 1){
	    	    	// The profile passed on is read from the user object in the verified response,
	    	    	// not from the userdata that was sent.
	    	    	UserData userData = translateToUserData(json.getJSONObject("user"));
	    	    	((OnUpdateUserDataFinishedListener)mFragment).updateUserDataFinished(userData);
	    	    }   	    
	    }
         catch(Exception ex)
         {
       	  onRepositoryFailed(ex.getMessage());
         }
	}
}
