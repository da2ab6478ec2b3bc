/*
 * Fetches store and street data for delivery addresses, partly over the HTTP API and partly from
 * the local SQLite database. Each remote operation builds name-value pairs, looks up its public
 * handler and onRepositoryFailed by reflection, and hands both to an HttpRequestAsyncTask. The
 * handler later parses the response and notifies mContext, which must implement the matching
 * listener interface. The local queries open the database read-only and turn rows into arrays
 * through base-class helpers. Failures while building a request or reading a response go to
 * onRepositoryFailed with the exception message.
 */
package com.belderel.dominospizza.dataaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belderel.dominospizza.businesslogic.Address;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnCheckStreetsDatabaseRequestFinishedListener;
import com.belderel.dominospizza.interfaces.OnGetStoreIDByOfflineUserAddressFinishedListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StoreRepository extends BaseRepository {

	public StoreRepository(Context context) {
		super(context);
	}

	public void getStoreIdByOfflineUserAddress(User user) {
		// Only the first address is sent. A user with an empty address array throws
		// ArrayIndexOutOfBoundsException here, before the try block, so it never reaches
		// onRepositoryFailed.
		Address address = user.getAddresses()[0];
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "storeByAddress"));
        nameValuePairs.add(new BasicNameValuePair("languagecode", Settings.getCurrentlanguage()));
        nameValuePairs.add(new BasicNameValuePair("token", ""));
        nameValuePairs.add(new BasicNameValuePair("street", address.getStreet()));
        nameValuePairs.add(new BasicNameValuePair("housenumber", address.getHouseNumber()));
        nameValuePairs.add(new BasicNameValuePair("city", address.getCity()));
        
        try {
        	    // Callbacks are looked up by name and invoked when the request completes
        	    Method successMethod = getClass().getMethod("getStoreIDByOfflineUserAddressRequestFinished", String.class);    
        	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class); 
        	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
        	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
        	} catch (Exception ex) {
        		 // If a handler is renamed or made non-public, getMethod throws
        		 // NoSuchMethodException, which lands here, and no request is sent.
        		 onRepositoryFailed(ex.getMessage());
        	} 
		
	}
	
	public void getStoreIDByOfflineUserAddressRequestFinished(final String response)
    {
		// The store id is read from the object verifyResponse returns, while the status code below
		// comes from a separate parse of the raw response.
		final JSONObject jobject = verifyResponse(response);
   	    try {
   	    	String code = ((JSONObject)translateToJSON(response)).getString("code");
       	    // A non-numeric code throws NumberFormatException into the catch. Any numeric code
       	    // other than 1 ends silently, with neither a listener call nor a failure call.
       	    if (Integer.valueOf(code).intValue() == 1){
       	    	// The store id is written onto the shared User instance, and that same instance is
       	    	// handed to the listener.
       	    	User user = User.getUserinstance();
       	    	user.setStoreId(jobject.getString("storeid"));
       	    	((OnGetStoreIDByOfflineUserAddressFinishedListener)mContext).getStoreIDByOfflineUserAddressFinished(user);
       	    }   	    
   	    }
          catch(Exception ex)
          {
        	  onRepositoryFailed(ex.getMessage());
          }
    }
	public void checkStreetsDatabase(int timestamp){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("method", "storeCheckStreetsDatabase"));
        // The timestamp is sent as a decimal string, so 1234 becomes "1234". A local value can
        // come from getDatabaseTimestamp.
        nameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
		   
        try {
      	    Method successMethod = getClass().getMethod("checkStreetsDatabaseRequestFinished", String.class);    
      	    Method failureMethod = getClass().getMethod("onRepositoryFailed", String.class);    
      	    HttpRequestAsyncTask task = new HttpRequestAsyncTask(mContext);
      	    task.execute(this, successMethod, failureMethod, Settings.getApiUrl(), nameValuePairs);
      	} catch (Exception ex) {
      		onRepositoryFailed(ex.getMessage());
      	} 
		
	}

	public void checkStreetsDatabaseRequestFinished(final String response){
		verifyResponse(response);
		   try {
			   JSONObject jobjectwithheadering = (JSONObject)translateToJSON(response);
      	    	int code = Integer.valueOf(jobjectwithheadering.getString("code")).intValue();
      	    	JSONObject resultjobject = jobjectwithheadering.getJSONObject("result");
      	    	// scalar stays false when the result has no scalar key, and Boolean.valueOf yields
      	    	// true only for "true" in any letter case. Code 1 with no scalar, or with scalar
      	    	// "false", notifies the listener; code 1 with scalar "TRUE" does nothing.
      	    	Boolean scalar = false;
      	    	if(resultjobject.has("scalar"))
      	    		scalar = Boolean.valueOf(resultjobject.getString("scalar"));
	      	    if (code == 1 && scalar == false){
	      	    	((OnCheckStreetsDatabaseRequestFinishedListener)mContext).checkStreetsDatabaseRequestFinished();
	      	    }   	    
   	    }
         catch(Exception ex)
         {
       	  onRepositoryFailed(ex.getMessage());
         }
	}
	
	/**
	 * Reads only the first row's Timestamp column and returns -1 when the query yields no rows. A
	 * non-numeric value throws NumberFormatException and a missing column throws
	 * NullPointerException; neither is caught here.
	 */
	public int getDatabaseTimestamp(){
		this.openDataBase(SQLiteDatabase.OPEN_READONLY);
		String query = SQLQueries.DB_TIMESTAMP;
		Vector<HashMap<String,String>> dbResult = this.executeQuery(query, null);
		Iterator<HashMap<String, String>> iterator = dbResult.iterator();
		int timestamp = -1;
		while (iterator.hasNext()) {
			HashMap<String, String> map = iterator.next();
			String timestampStr = map.get("Timestamp").toString();
			timestamp = Integer.parseInt(timestampStr);
			break;
		}
		return timestamp;
	}

	  /**
	   * Takes no parameters and returns whatever translateToCities makes of the full result set.
	   */
	  public String[] getAllCities() {
		  this.openDataBase(SQLiteDatabase.OPEN_READONLY);
		  String query = SQLQueries.ALL_CITIES;
		  Vector<HashMap<String,String>> dbResult = this.executeQuery(query, null);
		  return translateToCities(dbResult);
	  }
	  
	  /**
	   * Same pattern as getAllCities, but the rows go through translateToStreets.
	   */
	  public String[] getAllStreets() {
		  this.openDataBase(SQLiteDatabase.OPEN_READONLY);
		  String query = SQLQueries.ALL_STREETS;
		  Vector<HashMap<String,String>> dbResult = this.executeQuery(query, null);
		  return translateToStreets(dbResult);
	  }
	  
	  /**
	   * City is compared uppercased on both sides, so a name taken from getAllCities matches rows
	   * stored in any case.
	   */
	  public String[] getStreetsByCity(String city) {
		  this.openDataBase(SQLiteDatabase.OPEN_READONLY);
		  String query = SQLQueries.GET_STREETS_BY_CITY;
		  // city is the only argument handed to executeQuery along with the query text.
		  String[] parameters = {city};
		  Vector<HashMap<String,String>> dbResult = this.executeQuery(query, parameters);
		  return translateToStreets(dbResult);
	  }

}
