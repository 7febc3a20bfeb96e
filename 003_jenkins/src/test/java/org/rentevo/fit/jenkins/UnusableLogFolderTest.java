package org.rentevo.fit.jenkins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rentevo.fit.model.TProject;

/**
 * The reports keep their init state for the life of the JVM, so this run has a test class of its
 * own.
 */
class UnusableLogFolderTest {

	@Test
	void reportsWhoseFilesCannotBeMadeWriteNothingAndDoNotThrow(@TempDir File dir) throws Exception {
		File plain = new File(dir, "plain");
		plain.createNewFile();
		TProject tp = Cases.project(new File(plain, "log"));

		CSVReport.get().init(tp);
		CSVReport.get().writeCSV(Cases.tcase("c1", 0));
		CSVReport.get().close();

		NoseReport.get().projectStart(tp);
		NoseReport.get().finishTCase(Cases.tcase("c1", 1));
		NoseReport.get().projectEnd();

		PropertyReport.get().htmlStart(tp);
		PropertyReport.get().htmlEnd("a[GET /x]----120", "a---1.5", 1.5);

		assertEquals(1, dir.list().length);
	}
}
