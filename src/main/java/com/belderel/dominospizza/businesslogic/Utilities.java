/*
 * Static helpers with no shared state: building URL query strings, copying and reading streams,
 * checking connectivity, shrinking Address and Coupon arrays, formatting floats as money,
 * capitalizing text and deleting directory trees. Most of the code drives the size and flavor
 * radio buttons of a product screen. getSizeValueByCode and getFlavorValueByCode turn codes into
 * button slots; each setUp method hides every button, shows and checks the group's current choice,
 * then calls its update method, which reveals only options for which isProduct finds a Product
 * with that size and flavor pairing.
 */
package com.belderel.dominospizza.businesslogic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.view.View;
import android.widget.RadioButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Vector;

public class Utilities {

    /**
     * Returns "" for null or empty input; otherwise keys and values are form-encoded and joined
     * with '&' after a leading '?'. The last pair is written after the loop so no trailing '&'
     * appears. Example: [("a","1"),("q","x y")] gives "?a=1&q=x+y".
     */
    public static String createUrlParamsString(Vector<Pair<String, String>> params) {
        StringBuilder stringBuilder = new StringBuilder();
        if (params != null && params.size() > 0) {
            stringBuilder.append('?');
            for (int i = 0; i < params.size() - 1; i++) {
                stringBuilder.append(URLEncoder.encode(params.elementAt(i).first));
                stringBuilder.append('=');
                stringBuilder.append(URLEncoder.encode(params.elementAt(i).second));
                stringBuilder.append('&');
            }
            stringBuilder.append(URLEncoder.encode(params.elementAt(params.size() - 1).first));
            stringBuilder.append('=');
            stringBuilder.append(URLEncoder.encode(params.elementAt(params.size() - 1).second));
        }
        return stringBuilder.toString();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, and any
     * exception stops the copy and is swallowed, so the method returns normally whether or not
     * every byte was written.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            int count;
            while ((count = is.read(bytes, 0, 1024)) != -1) {
                os.write(bytes, 0, count);
            }

        } catch (Exception ex) {
        }
    }


    /**
     * True only when an active network exists and reports connected; with no active network the
     * result is false, not an exception.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());

    }

    /**
     * Returns a new array one shorter with the entry at elementIndex dropped and order kept; the
     * input is left as is. Example: [A,B,C] with index 1 copies A, then C into slot 1, giving
     * [A,C]. An empty array fails at the allocation, and an index outside 0..length-1 makes
     * arraycopy throw.
     */
    public static Address[] removeAddress(Address[] as, int elementIndex) {
        Address[] n = new Address[as.length - 1];

        System.arraycopy(as, 0, n, 0, elementIndex);
        System.arraycopy(as, elementIndex + 1, n, elementIndex, as.length - elementIndex - 1);
        return n;
    }

    /**
     * Uses the default locale's currency pattern but with an empty symbol, a space as the grouping
     * separator and '.' as the decimal separator. Grouping size and decimal places still come from
     * that locale.
     */
    public static String convertFloatToMoneyString (float value){
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        dfs.setGroupingSeparator(' ');
        dfs.setMonetaryDecimalSeparator('.');  //Here is where you set the delimiter
        ((DecimalFormat)formatter).setDecimalFormatSymbols(dfs);
        return formatter.format(value);
    }

    /**
     * Maps "L" to 0, "M" to 1 and every other code, unknown ones included, to 2; the radio-group
     * methods treat 0, 1 and 2 as the large, medium and small buttons. A null code throws on
     * equals.
     */
    public static int getSizeValueByCode(String code){
        int result;
        if (code.equals("L")){
            result = 0;
        } else if (code.equals("M")){
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    /**
     * Maps the five known codes to slots 0 to 4 and any unknown code to 4 as well, so it lands on
     * the same button as "TT". Switching on a null string throws NullPointerException.
     */
    public static int getFlavorValueByCode(String code){
        int result = 0;
        switch(code){
            case "HT":
                result = 0;
                break;
            case "TC":
                result = 1;
                break;
            case "HD":
                result = 2;
                break;
            case "CC":
                result = 3;
                break;
            case "TT":
                result = 4;
                break;
            default:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * The update step only changes buttons for sizes listed in getSizeCodes, so hiding everything
     * first keeps unlisted sizes gone; it may also hide the button just checked if no Product has
     * the current size with the current flavor.
     */
    public static void setUpRadioGroupForSize(ProductGroup productGroup, RadioButton smallSizeRadioButton,
                                              RadioButton mediumSizeRadioButton, RadioButton largeSizeRadioButton) {
        // 1. Hide all
        // 2. Set as selected the current group size
        // 3. Enable sizes according to flavor
        smallSizeRadioButton.setVisibility(View.GONE);
        mediumSizeRadioButton.setVisibility(View.GONE);
        largeSizeRadioButton.setVisibility(View.GONE);

        // Check current group size
        int sizeValueByGroup = getSizeValueByCode(productGroup.getSizeCode());
        switch(sizeValueByGroup){
            case 0:     // Size large
                largeSizeRadioButton.setVisibility(View.VISIBLE);
                largeSizeRadioButton.setChecked(true);
                break;
            case 1:
                mediumSizeRadioButton.setVisibility(View.VISIBLE);
                mediumSizeRadioButton.setChecked(true);
                break;
            case 2:
                smallSizeRadioButton.setVisibility(View.VISIBLE);
                smallSizeRadioButton.setChecked(true);
                break;
            default:
                break;
        }

        // Update according flavor
        updateRadioGroupForSize(productGroup, smallSizeRadioButton, mediumSizeRadioButton, largeSizeRadioButton);
    }

    /**
     * Each listed size's button is shown only if some Product pairs that size with the group's
     * current flavor; sizes not listed keep their visibility. Example: sizes [L, M], products L/HT
     * and M/TC, flavor HT: large shown, medium hidden, small untouched.
     */
    public static void updateRadioGroupForSize(ProductGroup productGroup, RadioButton smallSizeRadioButton,
                                            RadioButton mediumSizeRadioButton, RadioButton largeSizeRadioButton) {
        // Get flavor code
        String selectedFlavorCode = productGroup.getFlavorCode();
        // Get sizes
        SizeObject[] sizes = productGroup.getSizeCodes();
        int howManySizes = sizes.length;

        String sizeCode;
        for (int idx = 0; idx < howManySizes; idx++) {
            sizeCode = sizes[idx].getCode();
            switch (getSizeValueByCode(sizeCode)) {
                case 0:
                    largeSizeRadioButton.setVisibility(isProduct(productGroup, sizeCode, selectedFlavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 1:
                    mediumSizeRadioButton.setVisibility(isProduct(productGroup, sizeCode, selectedFlavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    smallSizeRadioButton.setVisibility(isProduct(productGroup, sizeCode, selectedFlavorCode) ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same pattern as the size setup, with five buttons. Slot 0 is thick crust and slot 1 thin
     * crust, the reverse of the parameter order.
     */
    public static void setUpRadioGroupForFlavor(ProductGroup productGroup, RadioButton thinCrustRadioButton,
                                                RadioButton thickCrustRadioButton, RadioButton hotDogRadioButton,
                                                RadioButton cheeseRadioButton, RadioButton tortillaRadioButton){
        thinCrustRadioButton.setVisibility(View.GONE);
        thickCrustRadioButton.setVisibility(View.GONE);
        hotDogRadioButton.setVisibility(View.GONE);
        cheeseRadioButton.setVisibility(View.GONE);
        tortillaRadioButton.setVisibility(View.GONE);

        int flavorButtonIdInGroup =  getFlavorValueByCode(productGroup.getFlavorCode());
        switch (flavorButtonIdInGroup) {
            case 0:     // Thick crust
                thickCrustRadioButton.setVisibility(View.VISIBLE);
                thickCrustRadioButton.setChecked(true);
                break;
            case 1:
                thinCrustRadioButton.setVisibility(View.VISIBLE);
                thinCrustRadioButton.setChecked(true);
                break;
            case 2:
                hotDogRadioButton.setVisibility(View.VISIBLE);
                hotDogRadioButton.setChecked(true);
                break;
            case 3:
                cheeseRadioButton.setVisibility(View.VISIBLE);
                cheeseRadioButton.setChecked(true);
                break;
            case 4:
                tortillaRadioButton.setVisibility(View.VISIBLE);
                tortillaRadioButton.setChecked(true);
                break;
            default:
                break;
        }

        // Update according size
        updateRadioGroupForFlavor(productGroup, thinCrustRadioButton, thickCrustRadioButton, hotDogRadioButton,
                                  cheeseRadioButton, tortillaRadioButton);
    }

    /**
     * Mirror of updateRadioGroupForSize with the size held fixed: a listed flavor's button is
     * visible only if a Product has the group's current size and that flavor, and an unknown code
     * falls into slot 4 and sets the tortilla button.
     */
    public static void updateRadioGroupForFlavor(ProductGroup productGroup, RadioButton thinCrustRadioButton,
                                                 RadioButton thickCrustRadioButton, RadioButton hotDogRadioButton,
                                                 RadioButton cheeseRadioButton, RadioButton tortillaRadioButton){
        // Get size code
        String selectedSizeCode = productGroup.getSizeCode();
        // Get flavors
        Flavor[] flavors = productGroup.getFlavorCodes();
        int howManyFlavors = flavors.length;

        String flavorCode;
        for (int idx = 0; idx < howManyFlavors; idx++){
            flavorCode = flavors[idx].getCode();
            switch(getFlavorValueByCode(flavorCode)){
                case 0:    //Thick crust
                    thickCrustRadioButton.setVisibility(isProduct(productGroup, selectedSizeCode, flavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 1:
                    thinCrustRadioButton.setVisibility(isProduct(productGroup, selectedSizeCode, flavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    hotDogRadioButton.setVisibility(isProduct(productGroup, selectedSizeCode, flavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 3:
                    cheeseRadioButton.setVisibility(isProduct(productGroup, selectedSizeCode, flavorCode) ? View.VISIBLE : View.GONE);
                    break;
                case 4:
                    tortillaRadioButton.setVisibility(isProduct(productGroup, selectedSizeCode, flavorCode) ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Linear scan that returns true at the first product whose size and flavor codes both equal
     * the arguments, and false if none match or the array is empty. equals is called on the
     * product's codes, so a null argument just fails to match, while a product with a null code
     * throws.
     */
    private static boolean isProduct(ProductGroup productGroup, String sizeCode, String flavorCode){
        boolean result = false;
        Product[] products = productGroup.getProducts();

        for (int idx = 0; idx < products.length; idx++){
            Product aProduct = products[idx];
            if (aProduct.getSizeCode().equals(sizeCode) &&
                    aProduct.getFlavorCode().equals(flavorCode)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps non-null coupons in their original order. Example: [c1, null, c2] fills tmp as [c1,
     * c2, null] with counter 2, and the copy returns [c1, c2]; an all-null or empty input gives an
     * empty array.
     */
    public static Coupon[] removeNullfromCoupons(Coupon[] coupons){
        Coupon[]tmp = new Coupon[coupons.length];
        int counter = 0;
        for(Coupon coupon : coupons){
            if (coupon != null) {
                tmp[counter++] = coupon;
            }
        }
        Coupon[] ret = new Coupon[counter];
        System.arraycopy(tmp, 0, ret, 0, counter);
        return ret;
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-char chunks. The finally block closes the input
     * stream even when reading fails, and read errors still propagate as IOException.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        Writer writer = new StringWriter();

        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    /**
     * Uppercases the first character and lowercases the rest in the default locale: "hELLO"
     * becomes "Hello". Null and strings of length 0 or 1 come back unchanged, so "a" stays
     * lowercase.
     */
    public static String capitalizeFirstLetter(String source){
        return (source != null && source.length() > 1) ? source.substring(0,1).toUpperCase()+source.substring(1,source.length()).toLowerCase() : source;
    }


    /**
     * Depth-first: a directory's children are removed before the directory itself, since a
     * non-empty directory cannot be deleted. A missing path does nothing, and each delete result
     * is ignored.
     */
    public static void deleteDirectory(File path) {
        if( path.exists() ) {
            if ( path.isDirectory() ) {
                File[] files = path.listFiles();
                for( int i=0; i<files.length; i++ ) {
                    if ( files[i].isDirectory() ) {
                        deleteDirectory(files[i]);
                    }
                    else {
                        files[i].delete();
                    }
                }
            }
            path.delete();
        }
    }
}
