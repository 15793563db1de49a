import java.util.Calendar;
import java.util.Date;

/**
 * Formats a time, or parses a text, with a date pattern in the manner of SimpleDateFormat: yyyy, yy, MM, dd, HH,
 * hh, mm, ss and SSS are the date fields (as many digits as letters), text between single quotes is literal, any
 * other character stands for itself. Without a pattern the form is "yyyyMMdd:HH:mm:ss", the one the query
 * language compares dates with.
 */
public final class DateFormatter {

    private final String pattern;
    /**
     * This is fixed at construction, so format() always shows the same time.
     */
    private final long millis;

    public DateFormatter() {
        this("yyyyMMdd:HH:mm:ss");
    }

    /** Formats the current time. */
    public DateFormatter(String pattern) {
        this(pattern, System.currentTimeMillis());
    }

    public DateFormatter(String pattern, long millis) {
        this.pattern = pattern;
        this.millis = millis;
    }

    public final String format() {
        // Format and parse both use the default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int count = runLength(i);
            if (c == '\'') {
                i = appendQuoted(out, i);
                continue;
            }
            int value = fieldValue(calendar, c);
            if (value < 0) {
                out.append(pattern.substring(i, i + count));
            } else {
                // yy keeps the last two digits (2024 -> "24"). Values are padded with zeros to the
                // letter count but never cut: "MM" gives "05", "S" for 7 ms gives "7".
                if (c == 'y' && count == 2) {
                    value = value % 100;
                }
                String digits = String.valueOf(value);
                for (int pad = digits.length(); pad < count; pad++) {
                    out.append('0');
                }
                out.append(digits);
            }
            i += count;
        }
        return out.toString();
    }

    /**
     * Reads a text written with the pattern; a text that ends early leaves the later fields at their lowest.
     *
     * @return the time in milliseconds, or 0 if the text does not fit the pattern.
     */
    public final long parse(String text) {
        int[] fields = { 1970, 1, 1, 0, 0, 0, 0 };
        int pos = 0;
        int i = 0;
        try {
            // When the text ends, the rest of the pattern is skipped and later fields keep their
            // defaults.
            while (i < pattern.length() && pos < text.length()) {
                char c = pattern.charAt(i);
                int count = runLength(i);
                // h is read as the hour of day; there is no AM/PM.
                int field = "yMdHmsS".indexOf(c == 'h' ? 'H' : c);
                if (c == '\'') {
                    StringBuffer literal = new StringBuffer();
                    i = appendQuoted(literal, i);
                    if (!text.startsWith(literal.toString(), pos)) {
                        return 0;
                    }
                    pos += literal.length();
                    continue;
                }
                if (field < 0) {
                    if (!text.startsWith(pattern.substring(i, i + count), pos)) {
                        return 0;
                    }
                    pos += count;
                } else {
                    // A field takes at most max(letters, 2) digits, or 4 for y other than yy.
                    // "yyyyMMdd" splits "20240105" as 2024/01/05. An empty digit run makes
                    // parseInt throw, so parse returns 0.
                    int last = Math.min(pos + Math.max(count, c == 'y' && count != 2 ? 4 : 2), text.length());
                    int end = pos;
                    while (end < last && Character.isDigit(text.charAt(end))) {
                        end++;
                    }
                    int value = Integer.parseInt(text.substring(pos, end));
                    // yy reads "99" as 2099.
                    fields[field] = (c == 'y' && count == 2) ? 2000 + value : value;
                    pos = end;
                }
                i += count;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        // Text left over after the pattern also returns 0.
        if (pos < text.length()) {
            return 0;
        }
        // Calendar is lenient by default, so a day of 32 rolls into the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, fields[0]);
        calendar.set(Calendar.MONTH, fields[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, fields[2]);
        calendar.set(Calendar.HOUR_OF_DAY, fields[3]);
        calendar.set(Calendar.MINUTE, fields[4]);
        calendar.set(Calendar.SECOND, fields[5]);
        calendar.set(Calendar.MILLISECOND, fields[6]);
        return calendar.getTime().getTime();
    }

    private int runLength(int start) {
        int end = start + 1;
        // A quote never forms a run; appendQuoted handles "''".
        while (end < pattern.length() && pattern.charAt(end) == pattern.charAt(start) && pattern.charAt(start) != '\'') {
            end++;
        }
        return end - start;
    }

    /** Appends the quoted text starting at the quote at index start ('' stands for a quote) and returns the index after it. */
    private int appendQuoted(StringBuffer out, int start) {
        if (start + 1 < pattern.length() && pattern.charAt(start + 1) == '\'') {
            out.append('\'');
            return start + 2;
        }
        int i = start + 1;
        while (i < pattern.length()) {
            if (pattern.charAt(i) == '\'') {
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                    out.append('\'');
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            out.append(pattern.charAt(i++));
        }
        return i;
    }

    private static int fieldValue(Calendar calendar, char c) {
        switch (c) {
            case 'y': return calendar.get(Calendar.YEAR);
            case 'M': return calendar.get(Calendar.MONTH) + 1;
            case 'd': return calendar.get(Calendar.DAY_OF_MONTH);
            case 'H': return calendar.get(Calendar.HOUR_OF_DAY);
            // Hour 0 of the 12-hour clock is written as 12.
            case 'h': return calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR);
            case 'm': return calendar.get(Calendar.MINUTE);
            case 's': return calendar.get(Calendar.SECOND);
            case 'S': return calendar.get(Calendar.MILLISECOND);
            default: return -1;
        }
    }
}
