/*
 * Callback that receives the array of all categories once loaded.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Category;

public interface OnGetAllCategoriesFinishedListener
{
    void getAllCategoriesFinished(Category[] categories);
}
