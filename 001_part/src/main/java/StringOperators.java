/**
 * Defines integer codes for string comparison operators, pairs each code with a textual symbol by
 * array position, and evaluates an operator on two strings. compare returns 1 or 0 for EQ, NEQ,
 * EQCI and NEQCI. For the other codes it returns 2 when the test holds with a as subject, 3 when
 * it holds with the roles swapped, and 0 when neither does. indexOfOperator and operatorName
 * convert between symbols and codes, which works because each constant equals its symbol's index.
 * The two classification methods group the codes by polarity and case handling.
 */
public final class StringOperators {

	/**
	 * Each value is the index of its symbol in operatorNames, so reordering either one breaks the
	 * symbol/code translation.
	 */
	public final static int EQ		= 0;
	public final static int NEQ		= 1;
	public final static int EQCI	= 2;
	public final static int NEQCI	= 3;
	public final static int HAS		= 4;
	public final static int HASNOT	= 5;
	public final static int HASCI	= 6;
	public final static int HASNOTCI= 7;
	public final static int VBEG	= 8;
	public final static int NVBEG	= 9;
	public final static int VBEGCI	= 10;
	public final static int NVBEGCI	= 11;
	public final static int VEND	= 12;
	public final static int NVEND	= 13;
	public final static int VENDCI	= 14;
	public final static int NVENDCI	= 15;
	public final static int INF		= 16;
	public final static int SUP		= 17;
	public final static int INFOREQ	= 18;
	public final static int SUPOREQ	= 19;

	/**
	 * The position of each entry equals its code; for example "==" sits at index 2 (EQCI) and
	 * "AFT" at index 19 (SUPOREQ).
	 */
	private static final String[] operatorNames = {"=", "!=", "==", "!==", "~", "!~", "~~", "!~~", "^",
		"!^", "^^", "!^^", "#", "!#", "##", "!##", "INF", "SUP", "BEF", "AFT"};

	static {
		int[] alphaOperators = {EQ, NEQ, EQCI, NEQCI, HAS, HASNOT, HASCI, HASNOTCI, VBEG, NVBEG, VBEGCI, NVBEGCI,
			VEND, NVEND, VENDCI, NVENDCI, INF, SUP};
		int[] numberOperators = {EQ, NEQ, INF, SUP};
		int[] booleanOperators = {EQ, NEQ};
		int[] datetimeOperators = {EQ, NEQ, INFOREQ, SUPOREQ};
	}

	/**
	 * Compare two strings using the operator given in argument
	 * @param op Operator identifier
	 * @param a First string
	 * @param b Second string
	 * @return 1 or 0 for the equality operators, 2, 3 or 0 for the other operators
	 */
	public static byte compare(int op, String a, String b)
	{
		// Each case tries the test with a as subject first and only then with b, so a test that
		// holds both ways reports 2.
		switch(op)
		{
		case EQ:
			// A null a skips the return and reaches the final return 0, so EQ yields 1 only for a
			// non-null a equal to b.
			if (a != null && a.equals(b))
				return 1;
			break;

		case NEQ:
			if (a != null && a.equals(b))
				return 0;
			else
				return 1;

		case EQCI:
			// Case folding uses toLowerCase with the default locale on both sides before
			// comparing.
			if (a != null && a.toLowerCase().equals(b.toLowerCase()))
				return 1;
			break;

		case NEQCI:
			if (a != null && a.toLowerCase().equals(b.toLowerCase()))
				return 0;
			else
				return 1;

		case HAS:
			// Example: a="abcd", b="bc" gives 2; a="bc", b="abcd" gives 3; a="x", b="y" gives 0.
			if (a.indexOf(b) != -1)
				return 2;
			else
				if (b.indexOf(a) != -1)
					return 3;
				else
					return 0;

		case HASNOT:
			// Example: a="abc", b="abc" gives 0, because each string contains the other and both
			// tests fail.
			if (a.indexOf(b) == -1)
				return 2;
			else
				if (b.indexOf(a) == -1)
					return 3;
				else
					return 0;

		case HASCI:
			if (a.toLowerCase().indexOf(b.toLowerCase()) != -1)
				return 2;
			else if (b.toLowerCase().indexOf(a.toLowerCase()) != -1)
				return 3;
			else
				return 0;

		case HASNOTCI:
			if (a.toLowerCase().indexOf(b.toLowerCase()) == -1)
				return 2;
			else if (b.toLowerCase().indexOf(a.toLowerCase()) == -1)
				return 3;
			else
				return 0;

		case VBEG:
			if (a.startsWith(b))
				return 2;
			else if (b.startsWith(a))
				return 3;
			else
				return 0;

		case NVBEG:
			if (a.startsWith(b) == false)
				return 2;
			else if (b.startsWith(a) == false)
				return 3;
			else
				return 0;

		case VBEGCI:
			if (a.toLowerCase().startsWith(b.toLowerCase()))
				return 2;
			else if (b.toLowerCase().startsWith(a.toLowerCase()))
				return 3;
			else
				return 0;

		case NVBEGCI:
			if (a.toLowerCase().startsWith(b.toLowerCase()) == false)
				return 2;
			else if (b.toLowerCase().startsWith(a.toLowerCase()) == false)
				return 3;
			else
				return 0;

		case VEND:
			if (a.endsWith(b))
				return 2;
			else if (b.endsWith(a))
				return 3;
			else
				return 0;

		case NVEND:
			if (a.endsWith(b) == false)
				return 2;
			else if (b.endsWith(a) == false)
				return 3;
			else
				return 0;

		case VENDCI:
			if (a.toLowerCase().endsWith(b.toLowerCase()))
				return 2;
			else if (b.toLowerCase().endsWith(a.toLowerCase()))
				return 3;
			else
				return 0;

		case NVENDCI:
			if (a.toLowerCase().endsWith(b.toLowerCase()) == false)
				return 2;
			else if (b.toLowerCase().endsWith(a.toLowerCase()) == false)
				return 3;
			else
				return 0;

		case INF:
		// INF and INFOREQ share the lexicographic compareTo test, so equal strings yield 0 for
		// both.
		case INFOREQ:
			if (a.compareTo(b) < 0)
				return 2;
			else if (b.compareTo(a) < 0)
				return 3;
			else
				return 0;

		case SUP:
		case SUPOREQ:
			if (a.compareTo(b) > 0)
				return 2;
			else if (b.compareTo(a) > 0)
				return 3;
			else
				return 0;

		default:
			// Any unrecognised code evaluates to 0.
			return 0;
		}
		return 0;
	}

	/**
	 * Says if the given operator is a positive operator (like =, ^) as opposed to a
	 * negated operator (like !=, !^)
	 * @param op Operator to test
	 * @return True if the operator is a positive operator
	 */
	public static boolean isPositiveOperator(int op)
	{
		// Only the codes in the first group return true; every other value, including HAS and
		// HASCI, falls through to false.
		switch(op)
		{
		case EQ:
		case EQCI:
		case VBEG:
		case VENDCI:
		case VEND:
		case VBEGCI:
		case SUP:
		case SUPOREQ:
		case INF:
		case INFOREQ:
			return true;

		case NEQ:
		case NEQCI:
		case NVBEG:
		case NVENDCI:
		case NVEND:
		case NVBEGCI:
		case HAS:
		case HASCI:
		case HASNOT:
		case HASNOTCI:
		default:
			return false;
		}
	}

	public static boolean isCaseSensitive(int op)
	{
		// INFOREQ and SUPOREQ are not listed and reach the default, returning false like INF and
		// SUP.
		switch(op)
		{
		case HAS:
		case HASNOT:
		case VBEG:
		case VEND:
		case EQ:
		case NEQ:
		case NVBEG:
		case NVEND:
			return true;

		case INF:
		case SUP:
		case EQCI:
		case NEQCI:
		case HASCI:
		case VBEGCI:
		case VENDCI:
		case HASNOTCI:
		case NVENDCI:
		case NVBEGCI:
		default:
			return false;
		}
	}

	public static int indexOfOperator(String op)
	{
		// The search is linear and uses exact, case-sensitive matching, so "inf" returns -1 while
		// "INF" returns 16.
		for (int i = 0; i < operatorNames.length; i++)
			if (op.equals(operatorNames[i]))
				return i;
		return -1;
	}

	public static String operatorName(int id)
	{
		// Ids of 20 or more return null.
		if (id < operatorNames.length)
			return operatorNames[id];
		else
			return null;
	}
}
