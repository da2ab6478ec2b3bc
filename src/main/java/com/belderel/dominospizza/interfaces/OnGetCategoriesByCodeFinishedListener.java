package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.Category;

public interface OnGetCategoriesByCodeFinishedListener
{
    /**
     * Receives the categories found for the requested coupon code.
     */
    void getCategoriesByCodeFinished(Category[] categories);
}
