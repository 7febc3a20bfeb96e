/*
 * Checks three HTTP report senders against a local server that records each request's method, URI
 * and body in seen. CDRestReport sends three posts, TMSSHttpHelper sets a result by GET, and quick
 * reports go out from ReportThread instances that share one latch.
 */
package org.rentevo.fit.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rentevo.fit.jenkins.sonar.quickreport.QuickReportReq;
import org.rentevo.fit.jenkins.sonar.quickreport.ReportThread;

class HttpReportsTest {

	private HttpServer server;
	private String base;
	/** "METHOD uri" then the body, a line each request. */
	private final List<String> seen = new CopyOnWriteArrayList<String>();

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;) {
					body.write(b, 0, n);
				}
			}
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + body.toString("UTF-8"));
			// GET gets 204 and anything else 200; the length -1 means neither answer has a body.
			ex.sendResponseHeaders("GET".equals(ex.getRequestMethod()) ? 204 : 200, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private static JsonNode body(String request) throws Exception {
		// Drops the "METHOD uri" line and parses the rest as JSON.
		return new ObjectMapper().readTree(request.substring(request.indexOf('\n') + 1));
	}

	@Test
	void cdPlatformGetsStartExecutingComplete() throws Exception {
		CDRestReport.start(base + "/cd/report", "block1", "1");
		CDRestReport.report(Cases.tcase("c1", 5));
		CDRestReport.end();

		assertEquals(3, seen.size());
		String[] states = { "start", "executing", "complete" };
		for (int i = 0; i < 3; i++) {
			assertTrue(seen.get(i).startsWith("POST /cd/report\n"), seen.get(i));
			// Each post carries its state in param.result, in the order start, executing,
			// complete.
			assertEquals(states[i], body(seen.get(i)).get("param").get("result").asText());
		}
		JsonNode item = body(seen.get(1)).get("param").get("results").get(0);
		assertEquals("c1", item.get("number").asText());
		// The case was given result 5, and the report carries it as 1.
		assertEquals(1, item.get("Result").asInt());
	}

	@Test
	void tmssGetsTheResultWithEscapedTid() {
		TMSSHttpHelper.setResult(base, "v1", "case 1", "0");
		// The space in the tid arrives escaped as %20, and the GET has an empty body.
		assertEquals("GET /tmss/set?ver=v1&tid=case%201&result=0\n", seen.get(0));
	}

	@Test
	void quickReportIsPostedAndLatchReleased() throws Exception {
		QuickReportReq req = new QuickReportReq();
		req.setJobName("job");
		req.setRegionName("region-1");
		req.setBuildId("7");
		// One count per thread; the test expects all three to count down, even the two whose send
		// cannot succeed.
		CountDownLatch latch = new CountDownLatch(3);
		new ReportThread(latch, req, base + "/quickreport").start();
		int closedPort;
		// Binds a free port and closes it again, so the second thread aims at a port this test
		// runs no server on.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		new ReportThread(latch, req, "http://127.0.0.1:" + closedPort + "/quickreport").start();
		// 70000 is above 65535, the highest TCP port, so this address cannot be connected.
		new ReportThread(latch, req, "http://127.0.0.1:70000/quickreport").start();

		assertTrue(latch.await(20, TimeUnit.SECONDS));
		// Only the reachable server records a request.
		assertEquals(1, seen.size());
		JsonNode sent = body(seen.get(0));
		assertEquals("job", sent.get("jobName").asText());
		assertEquals("region-1", sent.get("regionName").asText());
		assertEquals("7", sent.get("buildId").asText());
	}
}
