/*
 * Callback that receives the ProductGroup found when a product is looked up by code.
 */
package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.ProductGroup;

public interface OnGetProductByCodeFinishedFinishedListener
{
    public void getProductByCodeFinished(ProductGroup productGroup);
}
