/*
 * Builds a tracking URL by appending device, network, app and event parameters to a base URL given
 * by the caller. buildTrackerString first collects every value through the private helpers:
 * connection type, package version name, telephony and Android IDs, device model, first
 * non-loopback IPv4 address, Wi-Fi MAC, user agent and locale. It then appends them in a fixed
 * order. Event fields come from the DataObject only for the phases that use them. Text values pass
 * through encode. getUserAgentString tries a reflective WebSettings constructor first and falls
 * back to building a WebView, preparing a Looper when it is not on the main thread.
 */
package com.cylevik.pxl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class TrackerRequestBuilder {

    /**
     * Cleared at the start of each getUserAgentString call and set only on the fallback path that
     * prepares a Looper.
     */
    private static String mUserAgent = null;
    
    private static String getConnectionType(Context appContext) {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null when no network is active, so getConnectionType returns null and the carrier
        // parameter is left out.
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        
        // For mobile networks this is the subtype name reported by the platform, such as "LTE".
        return info.getSubtypeName();
    }
    
    private static String getAndroidId(Context appContext) {
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * destUrl must already end in '?' or '&', since parameters are appended directly. Every
     * parameter ends with '&' except device_id, which is always last. Text values are URL-encoded.
     */
    static String buildTrackerString(Context appContext, String appId,
            String destUrl, CylevikTracker.AppPhase myPhase, DataObject dataObject) {
        
        // The same formatter is reused for time_purchased on deposits, so both timestamps share
        // the pattern, e.g. "2020/01/31_14:05:09" once encoded.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        
        // Event fields below are chosen by comparing this numeric value with the enum values of
        // Update, Deposit and Dynamic_Event.
        int phase = myPhase.value;
        String connectionType = getConnectionType(appContext);
        String versionName = getVersionName(appContext);
        String osType = "android";
        String userAgent = getUserAgentString(appContext);
        TelephonyManager telephonyManager = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE));
        // TelephonyManager.getDeviceId needs the phone-state permission; without it the platform
        // throws SecurityException and no URL is built.
        String udid = telephonyManager.getDeviceId();
        String androidId = getAndroidId(appContext);
        String devName = getDeviceName(appContext);
        String ip = getLocalIpAddress();
        String mac = getLocalMacAddress(appContext);
        String tjid = getTJID(appContext);
        String language = getLocaleProper();

        StringBuilder resBuilder = new StringBuilder();
        resBuilder.append(destUrl);
        // phase
        resBuilder.append(new StringBuilder("phase=").append(phase)
                .append("&").toString());
        // app ID
        resBuilder.append(new StringBuilder("app_id=").append(encode(appId))
                .append("&").toString());
        // connection type ("wifi" or the mobile network subtype)
        if (connectionType != null) {
            resBuilder.append(new StringBuilder("carrier=")
                    .append(encode(connectionType)).append("&").toString());
        }
        
        // Language comes from getLocaleProper, e.g. "en-US".
        resBuilder.append(new StringBuilder("language=")
                .append(encode(language)).append("&").toString());        
        
        resBuilder.append(new StringBuilder("mk_version=")
                .append(encode(versionName)).append("&").toString());
        
        // udid and device_id both come from TelephonyManager.getDeviceId, so they carry the same
        // value.
        resBuilder.append(new StringBuilder("udid=")
            .append(encode(udid)).append("&").toString());
        
        resBuilder.append(new StringBuilder("adid=")
            .append(encode(androidId)).append("&").toString());
        
        // SDK_VERSION and os are appended without encoding, unlike the other text values.
        resBuilder.append("sdk_version=" + CylevikTracker.SDK_VERSION + "&");
      
        resBuilder.append(new StringBuilder("os=")
            .append(osType).append("&").toString());
        
        // Encoding turns spaces in the user agent into '+' and slashes into "%2F".
        resBuilder.append(new StringBuilder("app_ua=")
            .append(encode(userAgent)).append("&").toString());
        
        resBuilder.append(new StringBuilder("device_name=")
            .append(encode(devName)).append("&").toString());
        
        resBuilder.append(new StringBuilder("time_sent=")
            .append(encode(currentDateandTime)).append("&").toString());
        
        // When no IPv4 address is found, ip is null and encode sends the literal text "null".
        resBuilder.append(new StringBuilder("ip_address=")
            .append(encode(ip)).append("&").toString());
        
        // Unlike ip, a null MAC leaves the parameter out entirely.
        if(mac != null){
            resBuilder.append(new StringBuilder("mac=")
                    .append(encode(mac)).append("&").toString());
        }

        
        if (dataObject != null){
            // The phases after Update are Register, Deposit and Dynamic_Event.
            if (phase > CylevikTracker.AppPhase.Update.value && dataObject.getUserId() != null ){
                resBuilder.append("userid=" + encode(dataObject.getUserId()) + "&");
            }
            
            if (phase > CylevikTracker.AppPhase.Update.value && dataObject.getFreeText() != null ){
                resBuilder.append("free_text=" + encode(dataObject.getFreeText()) + "&");
            }
    
            // Amount and units are sent only when positive and the phase is Deposit; 0 or a
            // negative number is omitted.
            if (dataObject.getAmount() > 0 && phase == CylevikTracker.AppPhase.Deposit.value){
                resBuilder.append("amount=" + dataObject.getAmount() + "&");
            }
    
            if (dataObject.getUnits() > 0 && phase == CylevikTracker.AppPhase.Deposit.value){
                resBuilder.append("units=" + dataObject.getUnits() + "&");
            }
    
            if (dataObject.getCurrency() != null && phase == CylevikTracker.AppPhase.Deposit.value){
                resBuilder.append("currency=" + encode(dataObject.getCurrency()) + "&");
            }
    
            if (dataObject.getItemId() != null && phase == CylevikTracker.AppPhase.Deposit.value){
                resBuilder.append("itemid=" + encode(dataObject.getItemId()) + "&");
            }
    
            if (phase == CylevikTracker.AppPhase.Deposit.value){
                // Formatted again at this point, so it can differ from time_sent when the second
                // changes between the two calls.
                String currentDateandTime2 = sdf.format(new Date());
                resBuilder.append(new StringBuilder("time_purchased=")
                    .append(encode(currentDateandTime2)).append("&").toString());
            }
            
            if (dataObject.getEventName() != null && phase == CylevikTracker.AppPhase.Dynamic_Event.value){
                resBuilder.append("eventname=" + encode(dataObject.getEventName()) + "&");
            }
        }

        // device_id carries no trailing '&'; when tjid is null, the URL ends with the '&' of the
        // last parameter appended.
        if(tjid != null){
            resBuilder.append(new StringBuilder("device_id=")
                    .append(encode(tjid)).toString());
        }
        
        return resBuilder.toString();
    }

    /**
     * URL-encodes a query value as UTF-8. A null value gives the text "null".
     */
    static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionName can be null, which encode then sends as "null".
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return "";
        }
    }
    
    private static String getDeviceName(Context appContext) {
        return Build.MODEL;
    }
    
    /**
     * Each byte is masked to 0-255 and OR-ed with 0x100 to force three hex digits, and the first
     * digit is dropped. For example, 0x0A becomes 0x10A, then "10a", then "0a". Any exception
     * gives null.
     */
    private static String getMD5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] array = messageDigest.digest(input.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (Exception ignore) {
        }
        return null;
    }
    
    /**
     * Uses the same two-digit hex formatting as getMD5 over a SHA-1 digest; any exception gives
     * null.
     */
    private static String getSHA1(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] array = messageDigest.digest(input.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (Exception ignore) {
        }
        return null;
    }
    
    private static String getLocalIpAddress(){
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. IPv6
            // addresses are skipped by the isIPv4Address test. Null when none is found or a
            // SocketException occurs.
            List<NetworkInterface> nilist =
                Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist) {
                List<InetAddress> ialist =
                Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist){
                if (!address.isLoopbackAddress()){
                     String ipv4 = address.getHostAddress();
                     if(InetAddressUtils.isIPv4Address(ipv4)){
                         return ipv4;
                     }
                }
                }

            }
        } catch (SocketException ex) {
        }
        return null;
    }

    private static String getLocalMacAddress(Context cont) {

        WifiManager wifiMan = (WifiManager) cont
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        // Returned as reported by the Wi-Fi connection info; the caller omits the mac parameter
        // when it is null.
        return wifiInf.getMacAddress();
    }
    
    private static String getTJID(Context cont) {

        TelephonyManager tm = (TelephonyManager) cont
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
    
    private static String getDeviceUUID(Context cont){
        DeviceUuidFactory fac = new DeviceUuidFactory(cont);
        UUID deviceUuid = fac.getDeviceUuid();
        // Gives the UUID from DeviceUuidFactory in its standard string form.
        return deviceUuid.toString();
    }
    
    public static String getUserAgentString(Context context) {
        mUserAgent = null;
        try {
            // Calls the non-public WebSettings(Context, WebView) constructor so the user agent can
            // be read without creating a WebView. The finally block resets accessibility whether
            // or not construction succeeds.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Fallback when reflection fails. A thread named "main" creates a WebView directly;
            // any other thread first gets a Looper.
            if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
                WebView m_webview = new WebView(context);
                return m_webview.getSettings().getUserAgentString();
            } else {
                try {
                // WebView construction needs a Looper on the calling thread. If this or the
                // WebView fails, the JVM's http.agent property is used instead.
                Looper.prepare();
                WebView m_webview = new WebView(context);
                mUserAgent = m_webview.getSettings().getUserAgentString();
                return mUserAgent;
                } catch (Exception e1) {
                    return System.getProperty("http.agent");
                }
            }
        }
    }
    
    /**
     * Maps the legacy language codes Java reports back to current ones, then swaps '_' for '-'.
     * For example, "iw_IL" becomes "he_IL" and then "he-IL". "in_IN" becomes "id_IN" and then
     * "id-IN", since the uppercase country code is not matched.
     */
    static String getLocaleProper() {
        String retTxt = Locale.getDefault().toString();
        if(retTxt.startsWith("iw")){
            retTxt = retTxt.replace("iw", "he");
        }
        if(retTxt.startsWith("in")){
            retTxt = retTxt.replace("in", "id");
        }        
        if(retTxt.startsWith("ji")){
            retTxt = retTxt.replace("ji", "yi");
        }   
        retTxt = retTxt.replace("_", "-");
        return retTxt;
    }
    
}
