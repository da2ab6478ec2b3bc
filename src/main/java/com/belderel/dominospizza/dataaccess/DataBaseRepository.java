/*
 * Wraps an SQLite file of city and street rows. createDatabase makes the open helper create an
 * empty database file, overwrites it with a copy of a file from the app's external files
 * directory, then closes everything. Queries and updates go through one cached handle that
 * openDataBase must set first; executeQuery and executeUpdate close that handle after running, so
 * each call needs its own openDataBase. Query rows come back as column-name-to-string maps, which
 * translateToCities and translateToStreets reduce to plain arrays.
 */
package com.belderel.dominospizza.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belderel.dominospizza.core.DG;
import com.belderel.dominospizza.core.Settings;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class abstracts the loading and access of the 
 * sqlite database containing city and street 
 * information.
 *
 */
public class DataBaseRepository extends SQLiteOpenHelper {
	
	protected Context mContext;
	
	/**
	 * @param context
	 */
	public DataBaseRepository(Context context) {
		super(context, Settings.DB_FILENAME, null, Settings.DB_VERSION);
		this.mContext = context;
	}

	/**
	 * The readable-database call makes the helper create the file, so the copy has a path to write
	 * to; the close afterwards drops the handles this helper holds.
	 */
	public void createDatabase() {
       getReadableDatabase();
       copyDataBase();
       closeDataBase();
	}
	
	public Boolean databaseExists() {
		File dbFile = this.mContext.getDatabasePath(Settings.DB_FILENAME);
		return dbFile.exists();
	}
	
	/**
	 * Failures are reported by casting the context to OnRepositoryFailedListener, so a context
	 * that does not implement it throws ClassCastException here.
	 */
	private void copyDataBase() {
		// Path to the just created empty db
		String outFileName = mContext.getDatabasePath(Settings.DB_FILENAME).getPath();
		//Open the db file on external storage as the input stream, and the empty db as the output
		//stream; both are closed however the copy ends
		try (InputStream myInput = new FileInputStream(new File(mContext.getExternalFilesDir(null), Settings.DB_FILENAME));
				OutputStream myOutput = new FileOutputStream(outFileName)) {
	        //transfer bytes from the inputfile to the outputfile
	        byte[] buffer = new byte[1024];
	        int length;
	        // read returns -1 at the end of the stream, which ends the loop; each pass writes only
	        // the bytes actually read, e.g. 300 on a final partial block.
	        while ((length = myInput.read(buffer))>0){
	        	myOutput.write(buffer, 0, length);
	        }
	        myOutput.flush();
		} catch (IOException e) {
			e.printStackTrace();
			((OnRepositoryFailedListener) mContext).repositoryFailed(e.getMessage());
		}
	}
	
	private SQLiteDatabase mDatabase;
	
	/**
	 * An already open handle is kept whatever mode is asked for, and any mode other than the two
	 * checked leaves the handle null.
	 */
	public void openDataBase(int database_mode) {
		if (this.mDatabase == null) {
			if (database_mode == SQLiteDatabase.OPEN_READONLY) {
				this.mDatabase = this.getReadableDatabase();
			} else if (database_mode == SQLiteDatabase.OPEN_READWRITE){
				this.mDatabase = this.getWritableDatabase();
			}
		}
	}

	/**
	 * openDataBase must have run first, or the field is null and execSQL cannot be reached.
	 */
	public void executeUpdate(String query, String[] declared_values) {
		this.mDatabase.execSQL(query, declared_values);
        closeDataBase();
	}
	
	public Vector<HashMap<String, String>> executeQuery(String query, String[] declared_values) {
		Vector<HashMap<String, String>> return_vector = new Vector<HashMap<String, String>>();

		try {
			// An SQLiteException is caught below, so the caller gets the rows read so far, or an
			// empty vector, rather than an error.
			Cursor cursor = this.mDatabase.rawQuery(query, declared_values);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					HashMap<String, String> row_map = new HashMap<String, String>();
					
					int column_count = cursor.getColumnCount();
					for (int i = 0; i < column_count; i++) {
						// Column names are the keys, so when two columns share a name, the later
						// column's value overwrites the earlier one.
						row_map.put(cursor.getColumnNames()[i], cursor.getString(i));
					}
					
					DG.d("eq_result",row_map.toString());
					
					return_vector.add(row_map);
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			closeDataBase();
		}

		return return_vector;
	}
	
	public void closeDataBase()
	{
		if (this.mDatabase!= null)
		{
			this.mDatabase.close();
			// Clearing the field lets the next openDataBase open a fresh handle instead of reusing
			// a closed one.
			this.mDatabase = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) { }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	
	/**
	 * Each row must carry a City column; translateToStreets below does the same with Street.
	 */
	protected String[] translateToCities(Vector<HashMap<String, String>> response) {
		ArrayList<String> list = new ArrayList<String>();
		for (HashMap<String, String> m : response) {
			list.add(m.get("City").toString());
		}

		
		String[] sarray = new String[list.size()];
		sarray = list.toArray(sarray);
		
		return sarray;
	}
	
	protected String[] translateToStreets(Vector<HashMap<String, String>> response) {
		ArrayList<String> list = new ArrayList<String>();
		for (HashMap<String, String> m : response) {
			list.add(m.get("Street").toString());
		}
		
		String[] sarray = new String[list.size()];
		sarray = list.toArray(sarray);
		
		return sarray;
	}

}
