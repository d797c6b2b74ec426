package com.syvara.gu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private HttpServer server;
	private String contentType;
	private String body;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/calc", exchange -> {
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] reply = "x=42".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		Device.forgetCalls();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private static boolean engineGot(String result) throws InterruptedException {
		return Device.callsUntil("passDownloadedResult", 5000).contains(result);
	}

	@Test
	public void downloadReachesEngine() throws InterruptedException {
		Network.startDownload(url("/calc"), 7);
		assertTrue(engineGot("passDownloadedResult \"x=42\" 7 200"));
	}

	@Test
	public void postSendsFormEncodedValues() throws InterruptedException {
		Network.setPostValue("expr", "1+1 é", 8);
		Network.setPostValue("mode", "deg", 8);
		Network.startPost(url("/calc"), 8);
		assertTrue(engineGot("passDownloadedResult \"x=42\" 8 200"));
		assertEquals("application/x-www-form-urlencoded;charset=UTF-8", contentType);
		assertEquals(new HashSet<String>(Arrays.asList("expr=1%2B1+%C3%A9", "mode=deg")),
				new HashSet<String>(Arrays.asList(body.split("&"))));
	}

	@Test
	public void postWithFileSendsMultipart() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), new byte[] { 1, 2, 3, (byte) 200 });
		// a file alone, with no values for its id
		Network.setPostFile("upload", file.getPath(), 12);
		Network.startPost(url("/calc"), 12);
		assertTrue(engineGot("passDownloadedResult \"x=42\" 12 200"));
		assertTrue(body.endsWith("\r\n\r\n\u0001\u0002\u0003\u00c8\r\n" + contentType.replace("multipart/form-data;boundary=", "--") + "--\r\n"));

		Device.forgetCalls();
		Network.setPostValue("name", "s\u00fcm", 9);
		Network.setPostFile("upload", file.getPath(), 9);
		Network.startPost(url("/calc"), 9);
		assertTrue(engineGot("passDownloadedResult \"x=42\" 9 200"));

		assertTrue(contentType.startsWith("multipart/form-data;boundary="));
		String boundary = "--" + contentType.substring(contentType.indexOf('=') + 1);
		assertTrue(body.contains(boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n"));
		assertTrue(body.contains("\r\n\r\ns\u00c3\u00bcm\r\n"));
		assertTrue(body.contains("name=\"upload\";filename=\"upload\"\r\n"));
		assertTrue(body.contains("\r\n\r\n\u0001\u0002\u0003\u00c8\r\n" + boundary + "--\r\n"));
	}

	@Test
	public void missingPageAndRefusedConnectionGiveNoBytesAnd399() throws Exception {
		Network.startDownload(url("/missing"), 10);
		assertTrue(engineGot("passDownloadedResult \"\" 10 399"));

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		Device.forgetCalls();
		Network.startDownload("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/calc", 11);
		assertTrue(engineGot("passDownloadedResult \"\" 11 399"));
	}
}
