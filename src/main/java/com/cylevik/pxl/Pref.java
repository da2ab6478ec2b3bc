/*
 * Stores the tracker's flags, token, install time, app version and pending request URLs in one
 * private SharedPreferences file, through static getters and setters. The reader and a single
 * shared editor sit in static fields. Every method lazily runs init when the editor is still null,
 * so callers never have to call init first, but each must pass a context. Each setter writes
 * through the shared editor and commits before returning. Getters fall back to fixed defaults when
 * a key was never written: false, 0, -1 or null.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {
    /**
     * Set together with edit by init; the methods test only edit for null, so sPref is also ready
     * once edit is non-null.
     */
    private static SharedPreferences sPref;
    private static SharedPreferences.Editor edit;
    
    private static final String INSTALL_RECEIVER_CALLED_KEY = "installReceiverCalled";
    private static final String UPDATED_KEY = "updated";    
    private static final String TOKEN_KEY = "token";
    private static final String PREF_NAME = "com.cylevik";
    private static final String INSTALL_SENT_KEY = "installSent";    
    private static final String INSTALL_TIME_KEY = "firstInstall";
    private static final String APP_VERSION_KEY = "versionCode";
    private static final String INSTALL_REQUEST_KEY = "installRequest";
    private static final String UPDATE_REQUEST_KEY = "updateRequest";
    
    /**
     * Calling this again replaces both the reader and the editor.
     */
    static void init(Context context) {
        sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        edit = sPref.edit();
    }
    
    static void setInstallReceiverCalled(Context cxt) {
        // Lazy setup used by every method: the first call from any entry point opens the file, and
        // later calls reuse the cached reader and editor.
        if (edit == null) {
            init(cxt);
        }
        edit.putBoolean(INSTALL_RECEIVER_CALLED_KEY, true);
        // commit writes synchronously and returns a success flag, which is ignored here and in the
        // other setters.
        edit.commit();
    }
    
    static void setUpdated(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        edit.putBoolean(UPDATED_KEY, true);
        edit.commit();
    }
    
    static void setToken(Context cxt, String token) {
        if (edit == null) {
            init(cxt);
        }
        
        edit.putString(TOKEN_KEY, token);
        edit.commit();
    }
    
    static void setInstallSent(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        edit.putBoolean(INSTALL_SENT_KEY, true);
        edit.commit();
    }

    static boolean wasInstallSent(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        // False until setInstallSent has run once.
        return sPref.getBoolean(INSTALL_SENT_KEY, false);
    }
    
    static void setInstallTime(Context cxt) {
        if (edit == null) {
            init(cxt);
        }

        // Overwrites any earlier value with the current wall-clock time in milliseconds.
        edit.putLong(INSTALL_TIME_KEY, System.currentTimeMillis());
        edit.commit();
    }
    
    static long getInstallTime(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        // 0 means the time was never stored or was cleared by removeInstallTime.
        return sPref.getLong(INSTALL_TIME_KEY, 0);
    }
    
    public static String getToken(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        return sPref.getString(TOKEN_KEY, null);
    }
    
    static boolean isTokenAvailable(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        String token = sPref.getString(TOKEN_KEY, null);
        // An empty string counts as no token: "" gives false, while "abc" gives true.
        if (token != null && !token.equals("")) {
            return true;
        }
        return false;
    }
    
    static void removeInstallTime(Context ctx) {
        if (edit == null) {
            init(ctx);
        }
        // Remove and commit are chained on the shared editor, so the key is gone from the file
        // once this returns.
        edit.remove(INSTALL_TIME_KEY).commit();
    }
    
    static void setAppVersion(Context cxt, int versionCode) {
        if (edit == null) {
            init(cxt);
        }
        edit.putInt(APP_VERSION_KEY, versionCode);
        edit.commit();
    }
    
    static int getAppVersion(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        // -1 marks a version that was never stored.
        return sPref.getInt(APP_VERSION_KEY, -1);
    }
    
    static void setInstallRequest(Context cxt, String dataUrl) {
        if (edit == null) {
            init(cxt);
        }
        // Holds the request URL until removeInstallRequest clears it.
        edit.putString(INSTALL_REQUEST_KEY, dataUrl);
        edit.commit();
    }
    
    static String getInstallRequest(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        return sPref.getString(INSTALL_REQUEST_KEY, null);
    }
    
    static void setUpdateRequest(Context cxt, String dataUrl) {
        if (edit == null) {
            init(cxt);
        }
        // Holds the request URL until removeUpdateRequest clears it.
        edit.putString(UPDATE_REQUEST_KEY, dataUrl);
        edit.commit();
    }
    
    static String getUpdateRequest(Context cxt) {
        if (edit == null) {
            init(cxt);
        }
        return sPref.getString(UPDATE_REQUEST_KEY, null);
    }
    
    static void removeInstallRequest(Context ctx) {
        if (edit == null) {
            init(ctx);
        }
        edit.remove(INSTALL_REQUEST_KEY).commit();
    }
    
    static void removeUpdateRequest(Context ctx) {
        if (edit == null) {
            init(ctx);
        }
        edit.remove(UPDATE_REQUEST_KEY).commit();
    }
}
