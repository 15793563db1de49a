/*
 * Parses a small condition language into a postfix token list, then folds that list into
 * alternative condition tables. A leaf is a reserved word, a name from validFields and a value.
 * Leaves join only inside parentheses with AND or OR, optionally followed by BY_ASC or BY_DESC
 * with a reserved-word column, then LIMIT and an integer. OR concatenates alternative lists, AND
 * keeps compatible pairs, and each leaf becomes a duplicate of the factory table with one
 * attribute set. getConditions pops its list, so a second call returns null until parse runs
 * again.
 */
import java.util.Stack;
import java.util.Vector;

public final class QueryParser {

    private boolean error = false;
    private String token;
    private String query;
    private Vector tokens = new Vector();
    private String[] validFields;
    private String[] reservedWords;
    private SceneController store = null;
    private AbstractTable recordFactory = null;
    private SortOrder orderBy = null;
    private int limit = -1;
    private int position = 0;
    private Stack operandStack = new Stack();
    private int offset = 0;

    public QueryParser(SceneController controller, AbstractTable factory) {
        store = controller;
        recordFactory = factory;
    }

    public final void parse(String sql, String[] validfieldnames, String[] reservedwords) {
        error = false;
        offset = 0;
        position = 0;
        orderBy = null;
        limit = -1;
        this.validFields = validfieldnames;
        this.reservedWords = reservedwords;
        query = sql;

        // a query holding both '/' and '\' after the first character is ignored
        if (query.indexOf(47) > 0 && query.indexOf(92) > 0) return;
        // Backslashes become slashes before tokenising, so both are treated alike in values.
        query = query.replace('\\', '/');
        tokens.removeAllElements();
        advanceToken();
        parseCondition();
        boolean valid = false;
        if (!error) {
            if (token.equals("BY_ASC") || token.equals("BY_DESC")) valid = true;
            if (valid) {
                orderBy = new SortOrder(token);
                advanceToken();
                if (isReservedWord()) {
                    orderBy.setColumn(token);
                    advanceToken();
                } else error = true;
            }
        }
        if (!error) {
            if (token.equals("LIMIT")) {
                advanceToken();
                try {
                    // A non-numeric value such as ten sets error; limit stays -1 when no LIMIT is
                    // given.
                    limit = Integer.parseInt(token);
                } catch (Exception ee) {
                    error = true;
                }
            }
        }
        // After LIMIT, this steps past the number, and the token after it must be empty, meaning
        // the query has ended.
        advanceToken();
        if (!error)
            if (token.compareTo("") != 0) error = true;
        if (!error) {
            // evaluate the postfix token list into sets of conditions
            int i = 0;
            String e;
            operandStack.removeAllElements();
            // Leaves arrive as reserved word, value, field. For example, ( R f 'a' OR R g 'b' )
            // yields R a f R b g OR, which pushes the a table and then the b table before OR
            // combines them.
            while (position < tokens.size()) {
                e = (String) tokens.elementAt(position);
                if (e.compareTo("OR") == 0) {
                    // lh is the top of the stack, that is the second operand, so OR lists its
                    // entries first: with a pushed before b, the result is [b, a].
                    Object lh = operandStack.pop();
                    Object rh = operandStack.pop();
                    Vector newResult = new Vector();
                    for (i = 0; i < ((Vector) lh).size(); i++) newResult.addElement(((Vector) lh).elementAt(i));
                    for (i = 0; i < ((Vector) rh).size(); i++) newResult.addElement(((Vector) rh).elementAt(i));
                    operandStack.push(newResult);
                } else if (e.compareTo("AND") == 0) {
                    Object lh = operandStack.pop();
                    Object rh = operandStack.pop();
                    // Every pair is tested: 2 and 3 alternatives give 6 tests and up to 6 entries.
                    // Only the normalized element from lh is kept; the rh element is only checked
                    // with isCompatible.
                    Vector sresult = new Vector(((Vector) lh).size() * ((Vector) rh).size());
                    for (i = 0; i < ((Vector) lh).size(); i++)
                        for (int j = 0; j < ((Vector) rh).size(); j++) {
                            AbstractTable lct = (AbstractTable) ((Vector) lh).elementAt(i);
                            lct = lct.normalize();
                            if (lct.isCompatible((AbstractTable) ((Vector) rh).elementAt(j)))
                                sresult.addElement(lct);
                        }
                    operandStack.push(sresult);
                } else {
                    AbstractTable ct = recordFactory.duplicate();
                    // The two ++position reads take the value and then the field, leaving position
                    // on the field for the increment at the end of the loop.
                    ct.setAttribute(e, (String) tokens.elementAt(++position), (String) tokens.elementAt(++position));
                    Vector newCond = new Vector(1);
                    newCond.addElement(ct);
                    operandStack.push(newCond);
                }
                ++position;
            }
        }
    }

    public final int getLimit() {
        return limit;
    }

    public final SortOrder getOrderBy() {
        return orderBy;
    }

    public final AbstractTable[] getConditions() {
        if (operandStack != null && operandStack.size() == 1) {
            Vector result = (Vector) operandStack.pop();
            if (result != null) {
                final AbstractTable[] conditions;
                conditions = new AbstractTable[result.size()];
                int i = 0;
                // Entries failing validate are dropped: 3 entries with 2 valid give a trimmed
                // 2-element array, and none valid gives null.
                for (int j = 0; j < result.size(); j++)
                    if (((AbstractTable) result.elementAt(j)).validate())
                        conditions[i++] = (AbstractTable) result.elementAt(j);
                if (i == 0) return null;
                if (i < conditions.length) {
                    final AbstractTable[] valid = new AbstractTable[i];
                    System.arraycopy(conditions, 0, valid, 0, i);
                    return valid;
                }
                return conditions;
            }
        }
        return null;
    }

    private void parseCondition() {
        // A parenthesised group needs exactly one AND or OR between two conditions, so ( R f 'a' )
        // alone is an error. The operator is added after both operands, which gives postfix order.
        if (token.compareTo("(") == 0) {
            advanceToken();
            parseCondition();
            if (token.compareTo("AND") == 0 || token.compareTo("OR") == 0) {
                String op = token;
                advanceToken();
                parseCondition();
                addToken(op);
            } else {
                error = true;
            }
            if (token.compareTo(")") == 0) advanceToken();
            else error = true;
            return;
        }
        boolean goodCondition = false;
        if (isReservedWord()) {
            addToken(token);
            advanceToken();
            for (int i = 0; i < validFields.length; i++)
                if (token.equals(validFields[i])) {
                    goodCondition = true;
                    break;
                }
            if (goodCondition) {
                String field = token;
                advanceToken();
                // The value is added before the field, the order the evaluator in parse reads
                // back.
                if (resolveToken()) {
                    addToken(token);
                    advanceToken();
                    addToken(field);
                } else goodCondition = false;
            }
        }
        if (goodCondition) return;
        error = true;
    }

    private boolean isReservedWord() {
        for (int i = 0; i < reservedWords.length; i++) if (token.equals(reservedWords[i])) return true;
        return false;
    }

    private boolean resolveToken() {
        if (token.startsWith("'") && token.length() == 1) {
            int start = offset - 2;
            int end = query.indexOf("'", offset);
            offset = offset + 1;
            token = query.substring(start + 1, end);
            return true;
        }
        if (token.startsWith("'") && token.endsWith("'") && token.length() > 1) {
            token = token.substring(1, token.length() - 1);
            return true;
        }
        // $name becomes the controller's text content for name; any exception from the lookup
        // fails the condition.
        if (token.startsWith("$")) {
            token = token.substring(1, token.length());
            try {
                token = store.getTextContent(token);
            } catch (Exception ee) {
                return false;
            }
            return true;
        }
        // @name uses the string form of the controller variable and fails the same way.
        if (token.startsWith("@")) {
            token = token.substring(1, token.length());
            try {
                token = store.getVariable(token).toString();
            } catch (Exception ee) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void advanceToken() {
        token = "";
        int index;
        if (offset < query.length()) {
            while ((index = query.indexOf(' ', offset)) == offset) ++offset;
            if (offset == query.length()) return;
            if (query.charAt(offset) == '\'') {
                token = readQuotedToken(query.substring(offset), 0);
                return;
            }
            if (index == -1) index = query.length();
            token = query.substring(offset, index);
            // A leading ( is returned alone and the rest of the word is read next, so (R gives (
            // then R.
            if (token.startsWith("(")) {
                token = "(";
                offset = offset + 1;
                return;
            }
            if (token.startsWith(")")) {
                token = ")";
                offset = offset + 1;
                return;
            }
            if (token.endsWith(")")) {
                while (token.endsWith(")")) token = token.substring(0, token.length() - 1);
                offset = offset + token.length();
            } else offset = index + 1;
        }
    }

    /**
     * A quote closes the value only when the next word is a keyword or starts with ), or when only
     * spaces follow it. Otherwise the search resumes past that quote, so 'it's' OR yields 'it's'.
     */
    private String readQuotedToken(String str, int start) {
        int index = str.indexOf("'", start + 1);
        if (index == -1 || index == str.length() - 1) {
            // A missing or final closing quote makes the rest of the query the token.
            offset = query.length();
            return str;
        }
        final int quote = index;
        do index = index + 1;
        while (index != str.length() && str.charAt(index) == ' ');
        if (index == str.length()) {
            offset = query.length();
            return str.substring(0, quote + 1);
        }
        String nextToken;
        if (str.indexOf(" ", index + 1) != -1) nextToken = str.substring(index, str.indexOf(" ", index + 1));
        else nextToken = str.substring(index);

        // a quote followed by a keyword closes the quoted value
        boolean validTokenFound = false;
        if (nextToken.equals("OR") || nextToken.equals("AND") || nextToken.equals("LIMIT") ||
                nextToken.equals("BY_ASC") || nextToken.equals("BY_DESC") || nextToken.startsWith(")"))
            validTokenFound = true;
        if (validTokenFound) {
            // quote counts within str, which begins at the old offset, so this lands just past the
            // closing quote.
            offset += quote + 1;
            return str.substring(0, quote + 1);
        }
        return readQuotedToken(str, quote);
    }

    private void addToken(String str) {
        tokens.addElement(str);
    }

}
