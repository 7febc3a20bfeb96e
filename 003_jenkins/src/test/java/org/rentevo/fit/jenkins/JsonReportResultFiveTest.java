package org.rentevo.fit.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JsonReport keeps its OK flag for the life of the JVM, so this run has a test class of its own.
 */
class JsonReportResultFiveTest {

	@Test
	void runWhoseOnlyFailureIsResultFiveIsNamedNok(@TempDir File dir) {
		JsonReport json = JsonReport.get();
		json.init(Cases.project(dir));
		json.writeRecord(Cases.tcase("c1", 0));
		json.writeRecord(Cases.tcase("c2", 5));
		json.close();
		assertEquals(1, dir.list((d, n) -> n.matches("job_\\d+_NOK\\.json")).length);
	}
}
