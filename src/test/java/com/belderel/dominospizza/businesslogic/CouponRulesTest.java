/*
 * Checks the coupon rules through CouponManager and BasketManager, using coupons, options and
 * product groups built by the small factory methods at the bottom. Each test builds a coupon from
 * required options, adds lines with addProductGroupsToCoupon, then asserts what validateCoupon,
 * getMaximumQuantityForProduct, getAvailableCategories, verifyCouponForRequiredPizza or the
 * two-for-one total report. Mixed coupons (type 8) keep a pointer to the current discount item,
 * which validation moves forward. One test uses the shared Basket singleton and resets its lists
 * in a finally block.
 */
package com.belderel.dominospizza.businesslogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules the coupon jobs rest on: CouponManager's checks and the two-for-one total. */
public class CouponRulesTest {

	/**
	 * JUnit builds a new test object for each test method, so every test gets its own manager and
	 * no coupon state carries over.
	 */
	private final CouponManager manager = new CouponManager();

	@Test
	public void couponIsValidOnlyWhenEveryOptionIsMetExactly() {
		// Type 1 with discount item 0 on both options: one salad and one drink are needed, and the
		// coupon becomes valid only when both are in.
		Coupon lunch = coupon(1, option("Salads", 1, 0), option("Drinks", 1, 0));
		assertFalse(manager.validateCoupon(lunch));
		manager.addProductGroupsToCoupon(group("Salads", "SA01", 1, 0), lunch);
		assertFalse(manager.validateCoupon(lunch));
		manager.addProductGroupsToCoupon(group("Drinks", "DR01", 1, 0), lunch);
		assertTrue(manager.validateCoupon(lunch));
		// The same product again raises its amount, and one salad too many spoils the coupon.
		manager.addProductGroupsToCoupon(group("Salads", "SA01", 1, 0), lunch);
		// Two lines, not three: the repeated SA01 is merged into its existing line, whose amount
		// becomes 2, one above the required 1.
		assertEquals(2, lunch.getProductgroups().length);
		assertFalse(manager.validateCoupon(lunch));
	}

	@Test
	public void mixedCouponIsValidatedPerDiscountItemAndPointsAtTheFirstUnmetOne() {
		// Each option of this two-for-one belongs to its own discount item, 1 and 2. With only the
		// item-1 pizza added, validation fails and the pointer moves to item 2, the first unmet
		// one.
		Coupon twoForOne = coupon(8, option("Pizza", 1, 1), option("Pizza", 1, 2));
		manager.addProductGroupsToCoupon(group("Pizza", "P01-L-HT", 1, 1), twoForOne);
		assertFalse(manager.validateCoupon(twoForOne));
		assertEquals(2, twoForOne.getCurrentDiscountItemId());

		Coupon set = coupon(8, option("Pizza", 1, 1), option("Sides", 1, 2), option("Drinks", 1, 3));
		manager.addProductGroupsToCoupon(group("Pizza", "P01-M-TC", 1, 1), set);
		assertFalse(manager.validateCoupon(set));
		// A second validation with nothing new added leaves the pointer at 2 rather than moving
		// past the unmet item.
		assertFalse(manager.validateCoupon(set));
		assertEquals(2, set.getCurrentDiscountItemId());
		manager.addProductGroupsToCoupon(group("Sides", "SI01", 1, 2), set);
		assertFalse(manager.validateCoupon(set));
		// With sides filling item 2, the pointer moves on to item 3, the drinks.
		assertEquals(3, set.getCurrentDiscountItemId());
		manager.addProductGroupsToCoupon(group("Drinks", "DR01", 1, 3), set);
		assertTrue(manager.validateCoupon(set));
	}

	@Test
	public void quantityAndCategoriesFollowWhatTheCouponStillNeeds() {
		// Needs one salad and two sides; one side is put in first.
		Coupon coupon = coupon(1, option("Salads", 1, 0), option("Sides", 2, 0));
		manager.addProductGroupsToCoupon(group("Sides", "SI01", 1, 0), coupon);
		// Worked numbers: sides need 2 and hold 1, so another side may add at most 1; salads need
		// 1 and hold 0, so 1; drinks have no option, so 0.
		assertEquals(1, manager.getMaximumQuantityForProduct(group("Sides", "SI02", 1, 0), coupon));
		assertEquals(1, manager.getMaximumQuantityForProduct(group("Salads", "SA01", 1, 0), coupon));
		assertEquals(0, manager.getMaximumQuantityForProduct(group("Drinks", "DR01", 1, 0), coupon));

		manager.addProductGroupsToCoupon(group("Salads", "SA01", 1, 0), coupon);
		// Only categories the coupon still lacks are offered: Pizza has no option, Salads is now
		// met, Sides still needs one, so the list holds Sides alone.
		ArrayList<Category> left = manager.getAvailableCategories(new Category[] {category("Pizza"), category("Salads"), category("Sides")}, coupon);
		assertEquals(1, left.size());
		assertEquals("Sides", left.get(0).getCode());
	}

	@Test
	public void requiredPizzaIsLookedForLooseAndInsideCoupons() {
		// Basket is a singleton shared by all tests; the finally block sets both lists back to
		// null so later tests start from an empty basket.
		Basket basket = Basket.getBasketInstance();
		try {
			assertFalse(manager.verifyCouponForRequiredPizza(basket));
			basket.setProductGroups(new ArrayList<ProductGroup>(Arrays.asList(group("Drinks", "DR01", 1, 0))));
			assertFalse(manager.verifyCouponForRequiredPizza(basket));
			CouponGroup withPizza = new CouponGroup();
			// A line in category 1TOPPING found inside a coupon group counts as the required
			// pizza.
			withPizza.setProductgroups(new ProductGroup[] {group("1TOPPING", "T01", 1, 0)});
			basket.setCouponGroups(new ArrayList<CouponGroup>(Arrays.asList(withPizza)));
			assertTrue(manager.verifyCouponForRequiredPizza(basket));
			basket.setCouponGroups(null);
			// With coupons cleared, a loose line in category Pizza counts too.
			basket.getProductGroups().add(group("Pizza", "P01-M-TC", 1, 0));
			assertTrue(manager.verifyCouponForRequiredPizza(basket));
		} finally {
			basket.setProductGroups(null);
			basket.setCouponGroups(null);
		}
	}

	@Test
	public void twoForOnePaysTheDearerPriceAndTheOthersFixedPrice() {
		// Worked total: the dearer pizza's price 12 plus the cheaper one's fixed price 3 gives 15
		// in either order; the dearer pizza's own fixed price 2 is not used.
		ProductGroup dear = group("Pizza", "P02-L-HT", 1, 1);
		dear.setPrice(12);
		dear.setFixedPrice(2);
		ProductGroup cheap = group("Pizza", "P01-L-HT", 1, 2);
		cheap.setPrice(9);
		cheap.setFixedPrice(3);
		BasketManager basketManager = new BasketManager();
		CouponGroup coupon = new CouponGroup();

		coupon.setProductgroups(new ProductGroup[] {dear, cheap});
		assertEquals(15f, basketManager.getTotalAmountForTwoForOneCoupon(coupon), 0.001f);
		coupon.setProductgroups(new ProductGroup[] {cheap, dear});
		assertEquals(15f, basketManager.getTotalAmountForTwoForOneCoupon(coupon), 0.001f);
		// Cast to Coupon, the call selects the other overload, which gives the same 15.
		assertEquals(15f, basketManager.getTotalAmountForTwoForOneCoupon((Coupon) coupon), 0.001f);
		coupon.setProductgroups(new ProductGroup[] {cheap, dear, cheap});
		// Three lines make no two-for-one pair, and the total is 0.
		assertEquals(0f, basketManager.getTotalAmountForTwoForOneCoupon(coupon), 0.001f);
	}

	private static Coupon coupon(int type, Option... options) {
		Coupon coupon = new CouponGroup();
		coupon.setTypeid(type);
		coupon.setRequiredoptions(options);
		// Mixed coupons start at discount item 1, all other types at -1, as a coupon starts before
		// any item is checked.
		coupon.setCurrentDiscountItemId(type == 8 ? 1 : -1);
		return coupon;
	}

	private static Option option(String category, int quantity, int discountItemId) {
		Option option = new Option();
		option.setCategoryCode(category);
		option.setRequiredQuantity(quantity);
		option.setDiscountItemId(discountItemId);
		return option;
	}

	private static ProductGroup group(String category, String code, int amount, int discountItemId) {
		ProductGroup group = new ProductGroup();
		group.setCategoryCode(category);
		group.setProductCode(code);
		group.setAmount(amount);
		group.setDiscountitemId(discountItemId);
		return group;
	}

	private static Category category(String code) {
		Category category = new Category();
		category.setCode(code);
		return category;
	}
}
