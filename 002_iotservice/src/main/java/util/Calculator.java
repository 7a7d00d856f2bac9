package util;

/**
 * Evaluates an arithmetic formula such as "(12.5-4)*100/16+2": numbers (also in the 1.0E-5 form
 * a double prints), + - * / %, ^ (power), unary signs and parentheses, with the usual
 * precedence. Spaces between the parts are allowed.
 */
public class Calculator {
	private String expr;
	private int pos;

	private Calculator(String expr) {
		this.expr = expr.replace("（", "(").replace("）", ")");
	}

	/** The value of the formula, null when it is not a valid formula or gives no finite number. */
	public static Double conversion(String formula) {
		if (EUtil.isBlank(formula))
			return null;
		Calculator c = new Calculator(formula);
		try {
			double d = c.parseSum();
			c.peek();
			if (c.pos != c.expr.length() || Double.isNaN(d) || Double.isInfinite(d))
				return null;
			return d;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The next character after any spaces. */
	private char peek() {
		while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos)))
			pos++;
		return cur();
	}

	private char cur() {
		return pos < expr.length() ? expr.charAt(pos) : 0;
	}

	private double parseSum() {
		double v = parseProduct();
		while (peek() == '+' || peek() == '-') {
			char op = expr.charAt(pos++);
			double r = parseProduct();
			v = (op == '+') ? v + r : v - r;
		}
		return v;
	}

	private double parseProduct() {
		double v = parseUnary();
		while (peek() == '*' || peek() == '/' || peek() == '%') {
			char op = expr.charAt(pos++);
			double r = parseUnary();
			if (op == '*')
				v = v * r;
			else if (op == '/')
				v = v / r;
			else
				v = v % r;
		}
		return v;
	}

	private double parseUnary() {
		if (peek() == '-') {
			pos++;
			return -parseUnary();
		}
		if (peek() == '+') {
			pos++;
			return parseUnary();
		}
		return parsePower();
	}

	/** ^ binds right to left: 2^3^2 = 2^9. */
	private double parsePower() {
		double v = parseAtom();
		if (peek() == '^') {
			pos++;
			return Math.pow(v, parseUnary());
		}
		return v;
	}

	private double parseAtom() {
		if (peek() == '(') {
			pos++;
			double v = parseSum();
			if (peek() != ')')
				throw new IllegalArgumentException("missing )");
			pos++;
			return v;
		}
		int start = pos;
		while (Character.isDigit(cur()) || cur() == '.')
			pos++;
		if ((cur() == 'E' || cur() == 'e') && pos > start) {
			int save = pos++;
			if (cur() == '+' || cur() == '-')
				pos++;
			if (!Character.isDigit(cur()))
				pos = save;
			while (Character.isDigit(cur()))
				pos++;
		}
		if (start == pos)
			throw new IllegalArgumentException("number expected at " + pos);
		return Double.parseDouble(expr.substring(start, pos));
	}
}
