package com.belderel.dominospizza.view.fragment;

import static com.belderel.dominospizza.view.fragment.ProductsTest.closeDialog;
import static com.belderel.dominospizza.view.fragment.ProductsTest.tap;
import static com.belderel.dominospizza.view.fragment.ProductsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.R;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.ui.MenuAdapter;

import org.junit.Test;

public class MenuTest extends AppTest {

	@Test
	public void menuCountsTheServerBasketIntoTheBadge() throws Exception {
		String email = newAccount();
		call("basketAddProduct", "token", token(email), "productcode", "SI01", "itemquantity", "2");
		Activity main = logIn(email, "secret1");

		// Robolectric runs queued replies between the activity's lifecycle steps, so the count
		// asked for by the menu opened at start can arrive before the action bar (and the badge's
		// counter) exists; it is then lost. The Menu row opens a fresh menu, which asks again.
		tap((AdapterView<?>) main.findViewById(R.id.left_drawer), 0);
		waitFor(() -> "2".equals(text(main, R.id.actionbar_notifcation_textview)));
	}

	@Test
	public void repeatLastOrderRefillsServerBasketAndBadge() throws Exception {
		String email = newAccount();
		String token = token(email);
		call("basketAddProduct", "token", token, "productcode", "SI01", "itemquantity", "2");
		call("basketAddProduct", "token", token, "productcode", "DR01", "itemquantity", "1");
		call("orderSend", "token", token, "servicemethod", "2", "paymenttypeid", "1",
				"customer", "{\"firstname\":\"Anna\",\"lastname\":\"Kowalska\",\"phone\":\"501234567\"}");

		Activity main = logIn(email, "secret1");
		View repeat = main.findViewById(R.id.repeatLastOrderButton);
		waitFor(() -> repeat.getVisibility() == View.VISIBLE);
		// Meanwhile another device puts a dessert in the same basket; the badge recounts it too.
		call("basketAddProduct", "token", token, "productcode", "DS01", "itemquantity", "1");
		repeat.performClick();

		assertEquals("The products from your last order were added to the basket.", closeDialog());
		waitFor(() -> "4".equals(text(main, R.id.actionbar_notifcation_textview)));
		String basket = call("basketList", "token", User.getUserinstance().getToken());
		assertTrue(basket, basket.contains("\"productcode\":\"SI01\"") && basket.contains("\"productcode\":\"DR01\""));
	}

	@Test
	public void recycledCellDropsTheImageForACategoryWithout() {
		Activity main = enterAddress("WARSZAWA", "MARSZAŁKOWSKA", "1");
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.menuGridView);
		waitFor(() -> grid.getChildCount() > 0);
		// A category code the app has no picture for leaves the image id at 0.
		Category other = new Category();
		other.setCode("Kebab");
		other.setName("Kebab");
		MenuAdapter adapter = new MenuAdapter(main);
		adapter.setInfoArray(new Category[] { other });

		View cell = adapter.getView(0, grid.getChildAt(0), grid);
		assertEquals("Kebab", text(cell, R.id.infoTextView));
		assertNull(((ImageView) cell.findViewById(R.id.infoImageView)).getDrawable());
	}

	private static String token(String email) throws Exception {
		return call("userLogin", "email", email, "password", "secret1").replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
	}
}
