package hiro.yoshioka.sql.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SQLUtilRulesTest {

	@Test
	public void interceptorsAreNamedInBlockAndLineComments() {
		CommentInfo info = CommentAnalyzer.parse("/* @interceptor a.js, b.js */\n"
				+ "SELECT * FROM T -- @interceptor c.js\n" + "WHERE A = '@interceptor no.js'");
		assertEquals(Arrays.asList("a.js", "b.js", "c.js"), info.interceptorsList);
		assertEquals(Collections.emptyList(),
				CommentAnalyzer.parse("SELECT 1 /* plain */").interceptorsList);
		assertNull(CommentAnalyzer.parse(null));
	}

	@Test
	public void extensionsComeFromTheMagicNumbersAndOle2GivesNull() {
		assertEquals("gif", FileExtUtil.getExt("GIF89a..."));
		assertEquals("jpg", FileExtUtil.getExt("\uFFFD\uFFFD\uFFFD\uFFFD\u0000\u0010JFIF"));
		assertNull(FileExtUtil.getExt("\uFFFD\uFFFD\u0011\uFFFD\uFFFD\u001A\uFFFD"));
	}

	@Test
	public void aTimestampOfNoKnownLayoutIsNull() {
		assertEquals(Timestamp.valueOf("2024-01-05 10:30:15.25"),
				SQLUtil.getTimeStamp("2024-01-05 10:30:15.25"));
		assertNull(SQLUtil.getTimeStamp("2024-01-05 10:30"));
	}

	@Test
	public void typeCodesPrintByNameAndUnknownOnesByNumber() {
		assertEquals(" TAR{x} TYPE{VARCHAR} ", new BindObject("x", Types.VARCHAR).toString());
		assertEquals("UnKnown[12345]", SQLUtil.getTypeString(12345));
	}
}
