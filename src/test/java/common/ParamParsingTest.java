/*
 * Checks that ParamParsing joins each option's values with single spaces and maps a bare flag to
 * "".
 */
package common;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ParamParsingTest {
	@Test
	public void joinsTheValuesOfEachOption() {
		Map params = new ParamParsing(new String[] {"-g", "a", "b", "-p", "2", "-h"}).getParamAsMap();
		assertEquals("a b", params.get("-g"));
		assertEquals("2", params.get("-p"));
		assertEquals("", params.get("-h"));
	}
}
