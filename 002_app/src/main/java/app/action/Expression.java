package app.action;

import app.ui.AppImage;

/**
 * The small expression language of the action engine: "@name" is the text of a Registry entry, "$NAME" a constant of
 * the AXML &lt;constants&gt;, anything else a literal (int, "true"/"false" or text). An expression is
 * "operand [op operand]..." evaluated left to right, with op one of + - * / % (int) and == != < > <= >= (compare).
 */
public final class Expression {
    /**
     * Two-character operators come before their one-character prefixes, so "<=" is not read as "<"
     * followed by "=".
     */
    private static final String[] OPERATORS = {"==", "!=", "<=", ">=", "<", ">", "+", "-", "*", "/", "%"};

    private String text;

    public Expression(String text) {
        this.text = text;
    }

    public static String expandVariable(String value) {
        // A lone "@" or "$" stays a literal. An unknown "$NAME" is returned as written.
        if (value == null || value.length() < 2) {
            return value;
        }
        if (value.charAt(0) == '@') {
            return Registry.getText(value.substring(1));
        }
        if (value.charAt(0) == '$') {
            String constant = LocalRegistration.lookup(value.substring(1));
            return constant == null ? value : constant;
        }
        return value;
    }

    public static String expandValue(String value) {
        return expandVariable(value.trim());
    }

    public static int parseIntOrDefault(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            // -9999999 marks "not a number", so apply treats the literal -9999999 as text.
            return -9999999;
        }
    }

    public static boolean parseBoolean(String value) {
        return value != null && value.trim().toLowerCase().equals("true");
    }

    /** The value of a SETIMG action: "@name" is the image held in the Registry, anything else an image path. */
    public static Object parseLiteral(String value) {
        // value must not be empty.
        if (value.charAt(0) == '@') {
            return Registry.getValue(value.substring(1));
        }
        try {
            return AppImage.fromPath(value);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the text holds no operator, i.e. it is a single operand. */
    public static boolean isPlain(String value) {
        return findOperator(value, 0) < 0;
    }

    public String evaluate() {
        // Strictly left to right with no precedence: "1 + 2 * 3" gives "3 * 3" = "9".
        String rest = text.trim();
        int pos = findOperator(rest, 0);
        if (pos < 0) {
            return expandValue(rest);
        }
        String result = expandValue(rest.substring(0, pos));
        while (pos >= 0) {
            String op = operatorAt(rest, pos);
            rest = rest.substring(pos + op.length()).trim(); // a sign after spaces leads the operand
            // Searching from 1 keeps a sign at the start of the operand: "5 - -3" applies "-" to 5
            // and -3, giving "8".
            pos = findOperator(rest, 1);
            String operand = expandValue(pos < 0 ? rest : rest.substring(0, pos));
            result = apply(result, op, operand);
        }
        return result;
    }

    private static String apply(String left, String op, String right) {
        // Text operands: == and != compare text, + concatenates, and every other operator gives
        // "false".
        int a = parseIntOrDefault(left), b = parseIntOrDefault(right);
        boolean numbers = a != -9999999 && b != -9999999;
        if (op.equals("==")) {
            return String.valueOf(numbers ? a == b : String.valueOf(left).equals(right));
        }
        if (op.equals("!=")) {
            return String.valueOf(numbers ? a != b : !String.valueOf(left).equals(right));
        }
        if (!numbers) {
            return op.equals("+") ? left + right : "false";
        }
        if (op.equals("<")) return String.valueOf(a < b);
        if (op.equals(">")) return String.valueOf(a > b);
        if (op.equals("<=")) return String.valueOf(a <= b);
        if (op.equals(">=")) return String.valueOf(a >= b);
        if (op.equals("+")) return String.valueOf(a + b);
        if (op.equals("-")) return String.valueOf(a - b);
        if (op.equals("*")) return String.valueOf(a * b);
        // Division or remainder by zero gives "0" rather than throwing.
        if (b == 0) return "0";
        return String.valueOf(op.equals("/") ? a / b : a % b);
    }

    /** Position of the first operator at or after from (a leading sign of a number is not an operator). */
    private static int findOperator(String s, int from) {
        // Never matches at index 0, so "-5" is a single operand. Text such as "a-b" is still split
        // at its "-".
        for (int i = Math.max(from, 1); i < s.length(); i++) {
            if (operatorAt(s, i) != null) {
                return i;
            }
        }
        return -1;
    }

    private static String operatorAt(String s, int pos) {
        for (int i = 0; i < OPERATORS.length; i++) {
            if (s.startsWith(OPERATORS[i], pos)) {
                return OPERATORS[i];
            }
        }
        return null;
    }
}
