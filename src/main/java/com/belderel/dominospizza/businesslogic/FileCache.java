/*
 * Picks two cache directories, one for images and one for JSON. Each sits on external storage when
 * it is mounted, or otherwise in the app's internal cache directory. A URL maps to a file inside
 * one of them by its hash code.
 */
package com.belderel.dominospizza.businesslogic;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
	
    public File imagesCacheDirectory;
    public File jsonCacheDirectory;
    
    public FileCache(Context context){
        // When storage is not mounted, both directories are the same cache directory, so clear()
        // then also removes JSON files.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	imagesCacheDirectory = new File(Environment.getExternalStorageDirectory(),"Images");
        else
        	imagesCacheDirectory = context.getCacheDir();
        
        if(!imagesCacheDirectory.exists())
        	imagesCacheDirectory.mkdirs();
        
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        	jsonCacheDirectory = new File(Environment.getExternalStorageDirectory(),"JSON");
        else
        	jsonCacheDirectory = context.getCacheDir();
        
        if(!jsonCacheDirectory.exists())
        	jsonCacheDirectory.mkdirs();
    }
    
    public File getFile(String url){
        // The name is the decimal hash and may be negative, e.g. "-1234"; URLs with equal hash
        // codes share one file.
        String fileName = String.valueOf(url.hashCode());
        return new File(imagesCacheDirectory, fileName);
    }
    
    public File getTmpFile(String url){
    	String fileName = String.valueOf(url.hashCode());
        return new File(jsonCacheDirectory, fileName);
    }
    
    public void clear(){
        File[] files = imagesCacheDirectory.listFiles();
        // listFiles returns null when the directory is missing or cannot be read; only its
        // top-level entries are deleted.
        if(files == null)
            return;
        for(File f : files)
        	f.delete();
    }

}
