package com.belderel.dominospizza.interfaces;

import com.belderel.dominospizza.businesslogic.User;

/**
 * CategoryRepository interface
 */
public interface ICategoryRepository
{
    // The following methods handle all communication with the server
    void getAllCategories(User user);
    void getAllCategoriesRequestFinished(String data);

    /**
     * pageNumber and rowCount page the result, while getAllCategories takes no paging at all.
     */
    void getCategories(User user,String couponCode, int pageNumber, int rowCount);
    void getCategoriesByCodeRequestFinished(String data);

}
