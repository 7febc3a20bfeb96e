/*
 * Runs the CSV, JSON, nose XML and property HTML reports on Cases projects whose log folder is a
 * temp dir, then reads the files back. Each report comes from get() and is used in the order init
 * or start, one call per finished case, then close or end.
 */
package org.rentevo.fit.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rentevo.fit.intf.ParameterTable;
import org.rentevo.fit.model.TProject;

class ReportsTest {

	@TempDir
	File dir;

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void csvHoldsOneQuotedRowPerCase() throws Exception {
		CSVReport csv = CSVReport.get();
		csv.init(Cases.project(dir));
		csv.writeCSV(Cases.tcase("c1", 0, Cases.loop("c1", true, "GET /a", null)));
		// Every CSV field is quoted with inner quotes doubled. The request and response lists
		// appear as JSON array text, so POST "q" ends up backslash-escaped and doubled.
		csv.writeCSV(Cases.tcase("c2", 1, Cases.loop("c2", false, "POST \"q\"", null)));
		csv.close();

		String[] csvFiles = dir.list((d, n) -> n.endsWith(".csv"));
		List<String> rows = Files.readAllLines(new File(dir, csvFiles[0]).toPath(), StandardCharsets.UTF_8);
		// The leading columns are job name, build id, and the local IP joined to both.
		String head = "\"job\",\"7\",\"" + CSVReport.getLocalIP() + "-job-7\",";
		String times = ",\"1970-01-01 00:00:01 UTC\",\"1970-01-01 00:00:02 UTC\"";
		assertEquals(Arrays.asList(
				head + "\"c1\",\"0\",\"[\"\"GET /a\"\"]\",\"[\"\"resp GET /a\"\"]\"" + times,
				head + "\"c2\",\"1\",\"[\"\"POST \\\"\"q\\\"\"\"\"]\",\"[\"\"resp POST \\\"\"q\\\"\"\"\"]\"" + times), rows);
	}

	@Test
	void jsonWithAFailureIsNamedNok() throws Exception {
		JsonReport json = JsonReport.get();
		json.init(Cases.project(dir));
		json.writeRecord(Cases.tcase("c1", 0, Cases.loop("c1", true, "GET /a", null)));
		json.writeRecord(Cases.tcase("c2", 1, Cases.loop("c2", false, "GET /b", null)));
		json.close();

		// A job_digits_NOK.json name marks a run that had a failed case.
		String[] names = dir.list((d, n) -> n.matches("job_\\d+_NOK\\.json"));
		assertEquals(1, names.length);
		JsonNode cases = new ObjectMapper().readTree(read(names[0])).get("testcase");
		assertEquals(2, cases.size());
		assertEquals("c2", cases.get(1).get("tid").asText());
		assertEquals("[\"GET /b\"]", cases.get(1).get("req").asText());

		// A second run in the same JVM starts a fresh report.
		json.init(Cases.project(dir));
		json.writeRecord(Cases.tcase("c3", 0, Cases.loop("c3", true, "GET /c", null)));
		json.close();
		// The second run writes its own file, named OK, holding only c3.
		names = dir.list((d, n) -> n.matches("job_\\d+_OK\\.json"));
		assertEquals(1, names.length);
		assertEquals("c3", new ObjectMapper().readTree(read(names[0])).get("testcase").get(0).get("tid").asText());
	}

	@Test
	void noseCountsCasesAndExpandsTheFailedLoop() throws Exception {
		ParameterTable data = new ParameterTable();
		data.add("user", "alice");
		data.add("alarm_additional", "user ${user} failed");
		NoseReport nose = NoseReport.get();
		nose.projectStart(Cases.project(dir));
		nose.finishTCase(Cases.tcase("c1", 0, Cases.loop("c1", true, "GET /a", null)));
		// The failed loop's tid t_${user} and its alarm_additional text are filled from its loop
		// data, giving t_alice and "user alice failed".
		nose.finishTCase(Cases.tcase("c2", 1, Cases.loop("t_${user}", false, "GET /b", data)));
		nose.projectEnd();

		String xml = read("nosetests.xml");
		assertTrue(xml.contains("<testsuite tests=\"2\" errors=\"0\" failures=\"1\""), xml);
		assertTrue(xml.contains("LoopFail TID=: t_alice"), xml);
		assertTrue(xml.contains("<additional><![CDATA[user alice failed]]>"), xml);
	}

	@Test
	void propertyPageShowsBarsAndTimeTable() throws Exception {
		TProject tp = Cases.project(dir);
		PropertyReport prop = PropertyReport.get();
		prop.htmlStart(tp);
		prop.finishTCase(Cases.tcase("a", 0));
		prop.finishTCase(Cases.tcase("b", 1));
		prop.finishTCase(Cases.tcase("c", -2));
		// Bars come from name[request]----ms items joined by ##; the time table comes from
		// name---seconds items joined by #, with 6 as the total.
		prop.htmlEnd("a[GET /x]----120##b[GET /y]----360", "a---1.5#b---4.5", 6);

		String html = read("property.html");
		// a's 120 ms is 25% of the 480 ms sum, and b's 360 ms is 75%. In the table, a's 1.5 of 6
		// is also 25%.
		assertTrue(html.contains("a:GET /x&nbsp;&nbsp;占总响应时间比:25.00%,120ms"), html);
		assertTrue(html.contains("b:GET /y&nbsp;&nbsp;占总响应时间比:75.00%,360ms"), html);
		assertTrue(html.contains("<td>a</td><td>1.5</td><td>25.00%</td>"), html);
		assertTrue(html.endsWith("</body></html>"), html);
		// The page's chart script is written beside it as Chart.js.
		assertTrue(read("Chart.js").contains("Doughnut"));
	}
}
