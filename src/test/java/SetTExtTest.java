/*
 * Swaps System.out for a buffer around SetTExt.main, restores it in finally even on failure, and
 * compares the trimmed output with the expected list.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SetTExtTest {

	@Test
	public void printsTheTablesOfTheFirstSchemaWithItsRepeats() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			SetTExt.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("[M_CODE, M_USER, T_ORDER, M_CODE, T_ORDER, M_USER, M_CODE]",
				buf.toString().trim());
	}
}
