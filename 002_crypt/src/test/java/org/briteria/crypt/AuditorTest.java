/*
 * Captures System.err while Auditor.log records a failed action. Expects one ERROR line with user,
 * time, action and Result: Fail, followed by the exception and a stack frame from this test.
 */
package org.briteria.crypt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AuditorTest {

	@Test
	void failureIsLoggedWithStackTrace() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			Auditor.log("delete user", false, new IllegalStateException("boom"));
		} finally {
			// Restored in finally, so a throwing call cannot leave later tests writing into the
			// buffer.
			System.setErr(err);
		}
		String out = buf.toString("UTF-8");
		assertTrue(out.matches("(?s)[^\n]*ERROR[^\n]*\\[User: [^\\]]*\\] \\[Time: [-0-9: ,]+\\] \\[delete user\\] \\[Result: Fail\\]"
				+ " \\[java.lang.IllegalStateException: boom\r?\n\tat org.briteria.crypt.AuditorTest.*"), out);
	}
}
