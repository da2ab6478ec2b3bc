package com.belderel.dominospizza.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belderel.dominospizza.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpRequestAsyncTaskTest extends AppTest {

	/** Stands where a repository stands: the task calls one of these two back. */
	public static class Receiver {
		volatile String body;
		volatile String error;

		public void succeeded(String response) {
			body = response;
		}

		public void failed(String message) {
			error = message;
		}
	}

	private static Receiver send(String url) throws Exception {
		Receiver receiver = new Receiver();
		new HttpRequestAsyncTask(RuntimeEnvironment.getApplication()).execute(receiver, Receiver.class.getMethod("succeeded", String.class),
				Receiver.class.getMethod("failed", String.class), url,
				Arrays.asList(new BasicNameValuePair("method", "userLogin"), new BasicNameValuePair("email", "zoë@example.com")));
		waitFor(() -> receiver.body != null || receiver.error != null);
		return receiver;
	}

	@Test
	public void postsThePairsAndHandsBackTheBody() throws Exception {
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
			assertEquals("POST method=userLogin&email=zo%C3%AB%40example.com", receiver.body);
			assertNull(receiver.error);
		} finally {
			echo.stop(0);
		}
	}

	@Test
	public void refusedConnectionCallsTheFailureMethod() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Receiver receiver = send("http://127.0.0.1:" + port + "/api/rest/");
		assertEquals("Unable to connect to the server.", receiver.error);
		assertNull(receiver.body);
	}
}
