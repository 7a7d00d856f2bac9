/*
 * Checks Calculator.conversion on operator precedence, parentheses, unary minus, powers and
 * remainders, and that malformed input, division by zero or an unknown name gives null.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CalculatorTest {

	/** An AI formula after FMAppIO put the reading in: 4..20 mA scaled to 0..100. */
	@Test
	public void aiFormulaWithPrecedenceAndParentheses() {
		assertEquals(50.0, Calculator.conversion("(12.0-4)*100/16"), 1e-9);
		assertEquals(14.0, Calculator.conversion("2+3*4"), 1e-9);
		assertEquals(-2.5, Calculator.conversion("-(1+4)/2"), 1e-9);
		// Powers group to the right: 2^(3^2) is 2^9 = 512, not (2^3)^2 = 64.
		assertEquals(512.0, Calculator.conversion("2^3^2"), 1e-9);
		// Exponent notation and surrounding spaces are accepted: 1e-5 * 150000 = 1.5.
		assertEquals(1.5, Calculator.conversion(" 1.0E-5*150000 "), 1e-9);
		assertEquals(1.0, Calculator.conversion("7%3"), 1e-9);
	}

	@Test
	public void badFormulaGivesNull() {
		assertNull(Calculator.conversion("(1+2"));
		assertNull(Calculator.conversion("2*AI"));
		// Division by zero yields null, not infinity.
		assertNull(Calculator.conversion("1/0"));
		assertNull(Calculator.conversion("1.2.3"));
		assertNull(Calculator.conversion(""));
		// Two numbers with no operator between them are rejected.
		assertNull(Calculator.conversion("3 4"));
	}
}
