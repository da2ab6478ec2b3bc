/*
 * Callback for image loading: success gives a path, failure gives an Error.
 */
package com.belderel.dominospizza.interfaces;

public interface OnGetImageListener
{
    void didFinishLoadingImage(String path);
    void didFailLoadingImageWithContent(Error error);
}
