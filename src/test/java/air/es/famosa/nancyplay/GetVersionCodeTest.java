/*
 * Runs GetVersionCode.main with standard output captured and expects exactly 1.3 plus the platform
 * line separator.
 */
package air.es.famosa.nancyplay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

	@Test
	public void printsOnlyTheVersion() {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main cannot leave later tests writing into the
			// buffer.
			System.setOut(old);
		}
		assertEquals("1.3" + System.lineSeparator(), out.toString());
	}
}
