/*
 * Drives HttpRequestAsyncTask and ProductRepository against local HTTP servers. The task gets a
 * receiver object, its success and failure methods found by reflection, a URL and name-value
 * pairs, and calls back one of the two methods; Receiver records which in volatile fields that
 * waitFor polls. One test posts to an in-process echo server and one to a port with nothing
 * listening. The rest hand a ContextWrapper Screen to ProductRepository and check the products it
 * reports, how it reads a null answer and null prices, and which tracker status it picks.
 */
package com.belderel.dominospizza.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContextWrapper;

import com.belderel.dominospizza.AppTest;
import com.belderel.dominospizza.businesslogic.Category;
import com.belderel.dominospizza.businesslogic.Product;
import com.belderel.dominospizza.businesslogic.ProductGroup;
import com.belderel.dominospizza.businesslogic.User;
import com.belderel.dominospizza.interfaces.OnGetProductsforCategoryFinishedListener;
import com.belderel.dominospizza.interfaces.OnRepositoryFailedListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpRequestAsyncTaskTest extends AppTest {

	/** Stands where a repository stands: the task calls one of these two back. */
	public static class Receiver {
		/**
		 * Volatile so writes made by the callback are seen by the waitFor loop on the test thread.
		 */
		volatile String body;
		volatile String error;

		public void succeeded(String response) {
			body = response;
		}

		public void failed(String message) {
			error = message;
		}
	}

	/**
	 * The e-mail holds a non-ASCII letter and an @, which makes the form encoding visible in the
	 * echoed body.
	 */
	private static Receiver send(String url) throws Exception {
		Receiver receiver = new Receiver();
		new HttpRequestAsyncTask(RuntimeEnvironment.getApplication()).execute(receiver, Receiver.class.getMethod("succeeded", String.class),
				Receiver.class.getMethod("failed", String.class), url,
				Arrays.asList(new BasicNameValuePair("method", "userLogin"), new BasicNameValuePair("email", "zoë@example.com")));
		// Done when either callback has fired, so a failure ends the wait as well as a success.
		waitFor(() -> receiver.body != null || receiver.error != null);
		return receiver;
	}

	@Test
	public void postsThePairsAndHandsBackTheBody() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers with the request method and
		// the raw body, so the test sees exactly what was sent.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			Receiver receiver = send("http://127.0.0.1:" + echo.getAddress().getPort() + "/api/rest/");
			// The pairs arrive as a POST body joined with & and percent-encoded in UTF-8: ë
			// becomes %C3%AB and @ becomes %40.
			assertEquals("POST method=userLogin&email=zo%C3%AB%40example.com", receiver.body);
			assertNull(receiver.error);
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void refusedConnectionCallsTheFailureMethod() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Receiver receiver = send("http://127.0.0.1:" + port + "/api/rest/");
		// The failure method gets this fixed message, and the success method is not called.
		assertEquals("Unable to connect to the server.", receiver.error);
		assertNull(receiver.body);
	}

	/** Stands where an activity stands for a repository built on a context: it hears the products and the failures. */
	public static class Screen extends ContextWrapper implements OnRepositoryFailedListener, OnGetProductsforCategoryFinishedListener {
		final List<String> failures = new ArrayList<>();
		/**
		 * Set once by the repository's callback and polled by waitFor.
		 */
		volatile Product[] products;

		Screen() {
			super(RuntimeEnvironment.getApplication());
		}

		public void repositoryFailed(String message) {
			failures.add(message);
		}

		public void getProductsforCategoryFinished(Product[] products) {
			this.products = products;
		}
	}

	@Test
	public void repositoryBuiltOnAContextHandsItTheProducts() {
		Screen screen = new Screen();
		User.getUserinstance().setStoreId("1");
		Category pizza = new Category();
		pizza.setCode("Pizza");
		// The repository is built on the Screen, so the products come back through the Screen's
		// listener.
		new ProductRepository(screen).getProducts(User.getUserinstance(), pizza, 0, 30);
		waitFor(() -> screen.products != null);
		assertEquals("P01-M-TC", screen.products[0].getCode());
		assertEquals(0, screen.failures.size());
	}

	@Test
	public void emptyAnswersAndNullPricesAreReadWithoutThrowing() throws Exception {
		Screen screen = new Screen();
		ProductRepository repository = new ProductRepository(screen);
		// A null answer yields null and is reported once to the Screen as a failure instead of
		// throwing.
		assertNull(repository.verifyResponse(null));
		assertEquals(Arrays.asList("value of null is invalid"), screen.failures);

		// JSON null prices are read as 0 rather than raising an exception.
		ProductGroup group = repository.translateToProductGroup(new JSONObject("{\"productcode\":\"P01-M-TC\",\"price1-0\":null,\"regularprice1-0\":null}"));
		assertEquals("P01-M-TC", group.getProductCode());
		assertEquals(0f, group.getPrice(), 0f);
		assertEquals(0f, group.getRegularPrice(), 0f);
	}

	@Test
	public void unknownTrackerStatusIsTheLastDatedOne() throws Exception {
		String statuses = "[{\"status\":\"1\",\"datetime\":\"2024-05-01 12:00:00\"},{\"status\":\"2\",\"datetime\":\"2024-05-01 12:10:00\"},"
				+ "{\"status\":\"3\",\"datetime\":null}]";
		JSONObject answer = new JSONObject("{\"currentstatusknown\":\"false\",\"message\":null,\"statuses\":" + statuses + "}");
		Screen screen = new Screen();
		// With currentstatusknown false, the status of the last entry that has a datetime is
		// taken: the third entry has none, so the second, status 2, is returned.
		assertEquals(2, new ProductRepository(screen).translateToTrackerStatus(answer));
		// With no message there is nothing to report.
		assertEquals(0, screen.failures.size());
	}
}
