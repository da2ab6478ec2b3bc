package com.belderel.dominospizza.businesslogic;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The basket's totals and savings as the basket screen computes them (BasketAdapter, BasketFragment). */
public class BasketManagerTest {

	private final BasketManager manager = new BasketManager();

	@After
	public void clearUser() {
		User.getUserinstance().clear();
	}

	private static ProductGroup line(int amount, float price, float regularPrice, Product... dips) {
		ProductGroup group = new ProductGroup();
		group.setAmount(amount);
		group.setPrice(price);
		group.setRegularPrice(regularPrice);
		group.setRelatedProducts(dips.length == 0 ? null : dips);
		return group;
	}

	private static Product dip(float price, boolean selected) {
		Product dip = new Product();
		dip.setPrice(price);
		dip.setRegularPrice(price);
		dip.setSelected(selected);
		return dip;
	}

	private static CouponGroup coupon(int type, int subType, int amount, float price, ProductGroup... lines) {
		CouponGroup coupon = new CouponGroup();
		coupon.setTypeid(type);
		coupon.setSubTypeId(subType);
		coupon.setAmount(amount);
		coupon.setPrice(price);
		coupon.setProductgroups(lines);
		return coupon;
	}

	@Test
	public void productLinesCountSelectedDipsOncePerLine() {
		ProductGroup pizza = line(2, 29.90f, 29.90f, dip(2.50f, true), dip(3.00f, false));
		assertEquals(2 * 29.90f + 2.50f + 9.90f, manager.getTotalAmount(new ProductGroup[] { pizza, line(1, 9.90f, 9.90f) }, new CouponGroup[0]), 0.001f);
	}

	@Test
	public void couponsInStoreModeCountTheirQuantityAndSavings() {
		User.getUserinstance().setStoreId("1");
		CouponGroup[] coupons = { coupon(1, 0, 3, 0, line(1, 24.99f, 29.90f)), coupon(1, 0, 2, 17.99f) };

		// A coupon with lines is priced from them, one without from its own price; both times the quantity.
		assertEquals(3 * 24.99f + 2 * 17.99f, manager.getTotalAmount(new ProductGroup[0], coupons), 0.001f);
		// Savings on the basket screen: the regular price of the lines minus what is charged.
		assertEquals(3 * (29.90f - 24.99f), manager.getTotalRegularAmount(coupons) - manager.getTotalAmount(coupons), 0.001f);

		// Logged in, the server's coupon lines already hold every unit.
		User.getUserinstance().setStoreId("");
		assertEquals(24.99f + 17.99f, manager.getTotalAmount(new ProductGroup[0], coupons), 0.001f);
	}

	@Test
	public void twoForOneChargesTheDearerRegularPrice() {
		User.getUserinstance().setStoreId("1");
		CouponGroup dearerFirst = coupon(8, 1, 1, 0, line(1, 44.90f, 44.90f), line(1, 0, 37.90f));
		CouponGroup dearerSecond = coupon(8, 1, 1, 0, line(1, 37.90f, 37.90f), line(1, 0, 44.90f));
		CouponGroup oneLine = coupon(8, 1, 1, 0, line(1, 44.90f, 44.90f));

		assertEquals(44.90f, manager.getTotalAmount(new CouponGroup[] { dearerFirst }), 0.001f);
		assertEquals(44.90f, manager.getTotalAmount(new CouponGroup[] { dearerSecond }), 0.001f);
		assertEquals(0f, manager.getTotalAmount(new CouponGroup[] { oneLine }), 0.001f);
		// The savings are the cheaper pizza.
		CouponGroup[] basket = { dearerSecond };
		assertEquals(37.90f, manager.getTotalRegularAmount(basket) - manager.getTotalAmount(basket), 0.001f);
	}
}
