package com.belderel.dominospizza.businesslogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Works out per required option of a coupon how many products are still needed, whether every
 * option is filled, and which categories can still be picked. Its only state change is on the
 * coupon passed in.
 */
public class CouponManager {
	
	/**Get exact amount of product which can be add to coupon
	 * 
	 * @param productGroup product which is gona be added to coupon
	 * @param coupon coupon on basket
	 * @return maximum amout of product which can be seted on coupon
	 */
	public int getMaximumQuantityForProduct(ProductGroup productGroup, Coupon coupon){
		// Stays 0 when the coupon or product group is null, the coupon has no required options or
		// none matches the category. If several options share the category, the last one wins.
		// Example: required 2, coupon already holds 1 in that category, result 1.
		int maximumquantity = 0;
		//find proper coupon
		if(coupon != null && coupon.getRequiredoptions().length > 0){
			if(productGroup != null && productGroup.getCategoryCode().length() > 0){
				for(int i = 0; i < coupon.getRequiredoptions().length; i++){
					//find proper option
					if(coupon.getRequiredoptions()[i].getCategoryCode().equals(productGroup.getCategoryCode())){
						//calculate current amount 
						maximumquantity = coupon.getRequiredoptions()[i].getRequiredQuantity() - countProductAmount(coupon, coupon.getRequiredoptions()[i].getCategoryCode());
					}
				}
			}
		}
		return maximumquantity;
	}
	
	/**Count total amount of product for one future position in coupon
	 * 
	 * @param coupon
	 * @param categoryCode
	 * @param discountItemId
	 * @return
	 */
	public int countProductAmount(Coupon coupon, String categoryCode, int discountItemId){
		// Counts only groups matching both the category and the discount item, so a mixed coupon
		// (type 8) can require one category twice under different discount items. A null product
		// group array gives 0.
		int quantity = 0;
		if(coupon.getProductgroups() != null && coupon.getProductgroups().length > 0){
			for(int i = 0; i < coupon.getProductgroups().length; i++){
				if(coupon.getProductgroups()[i].getCategoryCode().equals(categoryCode)){
					if(coupon.getProductgroups()[i].getDiscountitemId() == discountItemId){
						quantity += coupon.getProductgroups()[i].getAmount();
					}
				}
			}
		}
		return quantity;
	}
	
	/**
	 * Sums amounts, not entries, over all discount items of the category. Example: groups with
	 * amounts 1 and 2 give 3.
	 */
	public int countProductAmount(Coupon coupon, String categoryCode){
		int quantity = 0;
		if(coupon.getProductgroups() != null && coupon.getProductgroups().length > 0){
			for(int i = 0; i < coupon.getProductgroups().length; i++){
				if(coupon.getProductgroups()[i].getCategoryCode().equals(categoryCode)){
					quantity += coupon.getProductgroups()[i].getAmount();
				}
			}
		}
		return quantity;
	}
	
	/**
	 * Valid only when every required option is met exactly; holding more than required also fails.
	 * Type 8 is checked per discount item id, other types per category code. No required options
	 * leaves the result false.
	 */
	public Boolean validateCoupon(Coupon coupon) {
		Boolean isValid = false;
		HashMap<String, Boolean> isValidHashMap = initValidationHashMap(coupon);
		HashMap<String, Boolean> isValidHashMapForMixedCoupon = initValidationHashMapForMixedCoupon(coupon);
		
		// type 8 is a mixed coupon, validated per discount item
		if (coupon.getTypeid() == 8) {
			for (int i = 0; i < coupon.getRequiredoptions().length; i++) {
				if (coupon.getRequiredoptions()[i].getRequiredQuantity() == countProductAmount(coupon, coupon.getRequiredoptions()[i].getCategoryCode(), coupon.getRequiredoptions()[i].getDiscountItemId())) {
					isValidHashMapForMixedCoupon.put(String.valueOf(coupon.getRequiredoptions()[i].getDiscountItemId()), true);
				}
			}
			
			// Each met option moves the coupon's current discount item id past its own before
			// later options are checked, so an incomplete coupon points at its first unmet item
			// and calling again for the same products leaves it there.
			for (int i = 0; i < coupon.getRequiredoptions().length; i++) {
				if (isValidHashMapForMixedCoupon.get(String.valueOf(coupon.getRequiredoptions()[i].getDiscountItemId())) == false) {
					isValid = false;
					break;
				}
				else {
					coupon.setCurrentDiscountItemId(coupon.getRequiredoptions()[i].getDiscountItemId() + 1);
					isValid = true;
				}
			}
		}
		else {
			for (int i = 0; i < coupon.getRequiredoptions().length; i++) {
				// Options with the same category share one map key, so each is measured against
				// the same category total.
				if (coupon.getRequiredoptions()[i].getRequiredQuantity() == countProductAmount(coupon, coupon.getRequiredoptions()[i].getCategoryCode())) {
					isValidHashMap.put(coupon.getRequiredoptions()[i].getCategoryCode(), true);
				}
			}
			
			for (int i = 0; i < coupon.getRequiredoptions().length; i++) {
				if (isValidHashMap.get(coupon.getRequiredoptions()[i].getCategoryCode()) == false) {
					isValid = false;
					break;
				}
				else
					isValid = true;
			}
		}
			
		return isValid;
	}

	/**
	 * Returns null when there are no required options; callers only read the map while looping
	 * over those options. Duplicate category codes collapse into one entry.
	 */
	public HashMap<String, Boolean> initValidationHashMap(Coupon coupon) {
		HashMap<String, Boolean> isValidHashMap = null;
		
		if(coupon.getRequiredoptions() != null && coupon.getRequiredoptions().length > 0){
			isValidHashMap = new HashMap<String, Boolean>();

			for(int i = 0; i < coupon.getRequiredoptions().length; i++){
				isValidHashMap.put(coupon.getRequiredoptions()[i].getCategoryCode(), false);
			}
		}
		return isValidHashMap;
	}
	
	/**
	 * Keys are String.valueOf of the discount item id, the same form validateCoupon uses for
	 * lookups.
	 */
	public HashMap<String, Boolean> initValidationHashMapForMixedCoupon(Coupon coupon) {
		HashMap<String, Boolean> isValidHashMap = null;
		
		if(coupon.getRequiredoptions() != null && coupon.getRequiredoptions().length > 0){
			isValidHashMap = new HashMap<String, Boolean>();

			for(int i = 0; i < coupon.getRequiredoptions().length; i++){
				isValidHashMap.put(String.valueOf(coupon.getRequiredoptions()[i].getDiscountItemId()), false);
			}
		}
		return isValidHashMap;
	}
	
	/**Returns only required and available products categories
	 * 
	 * @param categories all categories fetched from synchronize
	 * @return return only required categories
	 */
	public ArrayList<Category> getAvailableCategories(Category[] categories, Coupon coupon){
		// Result follows the order of the required options, not of the categories. A code listed
		// twice in categories is added twice.
		ArrayList<Category> availableCategories = new ArrayList<Category>();
		HashMap<String, Boolean> isValidHashMap = initValidationHashMap(coupon);
		for(int i = 0; i < coupon.getRequiredoptions().length; i++){
			if(coupon.getRequiredoptions()[i].getRequiredQuantity() == countProductAmount(coupon, coupon.getRequiredoptions()[i].getCategoryCode())){
				isValidHashMap.put(coupon.getRequiredoptions()[i].getCategoryCode(), true);
			}
		}
		//put only unfilled requirements
		for(int i = 0; i < coupon.getRequiredoptions().length; i++){
			for(int j = 0; j < categories.length; j++){
				if(categories[j].getCode().equals(coupon.getRequiredoptions()[i].getCategoryCode())){
					if(isValidHashMap.get(coupon.getRequiredoptions()[i].getCategoryCode()) == false){
						availableCategories.add(categories[j]);
					}
				}
			}
		}
		return availableCategories;
	}
	
	/*
	 * Verify if basket products or any of coupons which are in basket contain pizza
	 */
	public Boolean verifyCouponForRequiredPizza(Basket basket){
		// A product counts as pizza when its category code starts with "Pizza" or "1TOPPING" (case
		// sensitive), either loose in the basket or inside any coupon group. A null basket gives
		// false.
		ProductGroup productGroup;
		Boolean status = false;
		if(basket != null && basket.getProductGroups() != null && basket.getProductGroups().size() > 0){
			for(int i = 0; i < basket.getProductGroups().size(); i++){
				productGroup = basket.getProductGroups().get(i);
				if(productGroup.getCategoryCode().startsWith("Pizza") || productGroup.getCategoryCode().startsWith("1TOPPING")){
					status = true;
				}
			}
		}
		if(basket != null && basket.getCouponGroups() != null && basket.getCouponGroups().size() > 0){
			ArrayList<CouponGroup> couponGroups = basket.getCouponGroups();
			CouponGroup couponGroup;
			for(int i = 0; i < couponGroups.size(); i++){
				couponGroup = couponGroups.get(i);
				if(couponGroup.getProductgroups() != null && couponGroup.getProductgroups().length > 0){
					for(int j = 0; j < couponGroup.getProductgroups().length; j++){
						productGroup = couponGroup.getProductgroups()[j];
						if(productGroup.getCategoryCode().startsWith("Pizza") || productGroup.getCategoryCode().startsWith("1TOPPING")){
							status = true;
						}
					}
				}
			}
		}
		return status;
	}
	
	/**Add product group
	 * 
	 * @param productGroup
	 * @param coupon 
	 */
	public void addProductGroupsToCoupon(ProductGroup productGroup, Coupon coupon){
		// Other coupon types merge by product code and add exactly 1 whatever the passed group's
		// amount. A mixed coupon (type 8) always appends, so each addition keeps its own discount
		// item.
		boolean isAmountIncraised = false;
		/*
		 * If coupon contains any product groups then add new product group to list or increase amount of existing
		 * product group
		 */
		if(coupon.getProductgroups() != null && coupon.getProductgroups().length > 0){
			//Don't serach this same product in coupon if it is a mixed coupon
			if(coupon.getTypeid() != 8){
				for(ProductGroup couponProductGroup : coupon.getProductgroups()){
					if(couponProductGroup.getProductCode().equals(productGroup.getProductCode())){
						couponProductGroup.setAmount(couponProductGroup.getAmount() + 1);
						isAmountIncraised = true;
						break;
					}
				}
			}
			if(!isAmountIncraised){
				ProductGroup[] productGroups = new ProductGroup[]{productGroup} ;
				// Arrays.asList is fixed size, so it is copied into an ArrayList before appending.
				// The coupon gets a new array rather than the old one grown.
				ArrayList<ProductGroup> couponProductGroupsList = new ArrayList<ProductGroup>(Arrays.asList(coupon.getProductgroups()));
				couponProductGroupsList.addAll(Arrays.asList(productGroups));
				coupon.setProductgroups(couponProductGroupsList.toArray(new ProductGroup[couponProductGroupsList.size()]));
			}
		}	
		/*
		 * If coupon does not contains any product add form zero
		 */
		else{
			coupon.setProductgroups(new ProductGroup[]{productGroup});
		}
	}
	
}
