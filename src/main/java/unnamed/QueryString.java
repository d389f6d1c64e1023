/*
 * Wraps a server response and reads fields from it: a four-digit code at the start, numbers at
 * fixed positions, key=value parameters separated by '&', and repeated rows made either of named
 * columns or of single-quoted values. Null or empty input is stored as "00000000", so getCode then
 * returns 0.
 */
package unnamed;

import java.util.Vector;

public class QueryString {

    private String query = null;

    public QueryString(String query) {

        if (query == null || query.equals("")) {
            this.query = "00000000";
        } else {
            this.query = query;
        }

    }

    public final int getCode() {
        return Integer.parseInt(query.substring(0, 4));
    }

    public final String getQuery() {
        return query;
    }

    /**
     * Parses characters start to end-1 as a long. Non-digits raise NumberFormatException and bad
     * indices raise StringIndexOutOfBoundsException.
     */
    public final long getLongRange(int start, int end) {
        return Long.parseLong(query.substring(start, end));
    }

    /**
     * Finds the first "key=" and returns the text up to the next '&' or the end. Example: in
     * "0001a=5&b=7", getParam("b") finds "b=" at 8 and returns "7".
     */
    public final String getParam(String key) {

        int ps = query.indexOf(key + "=");

        if (ps == -1) {
            return null;
        }

        int s = query.indexOf("=", ps - 1) + 1;
        int e = query.indexOf("&", ps);

        if (e == -1) {
            e = query.length();
        }

        return query.substring(s, e);
    }

    /**
     * Each row is a String[] in column order. Each value runs from the '=' after the next column
     * name up to '&'. Stops once at most one character remains after the last value, or when a
     * column name is not found again, dropping a partial row.
     */
    public final Vector parseRows(String columns[]) {

        
        int ps = 0;
        
        Vector v = new Vector();

        while (this.query.length() - ps > 1) {

            String val[] = new String[columns.length];

            for (int c = 0; c < columns.length; c++) {
        
                String column = columns[c];
                // Each column name is searched from the end of the previous value, so columns must
                // appear in the given order. Example: {"id","n"} over "id=1&n=a&id=2&n=b" yields
                // rows {1,a} and {2,b}.
                int s = query.indexOf(column, ps);
                if (s == -1) {
                    return v;
                }
                int vs = query.indexOf("=", s) + 1;
                int ve = query.indexOf("&", s);
                if (ve == -1) {
                    ve = query.length();
                }
                
                
                val[c] = query.substring(vs, ve);
                ps = ve;
                
            }
            
           
            v.addElement(val);
        }
      
        return v;

    }

    /**
     * Builds rows of cols values, each value running from one single quote to the next. The search
     * resumes at that closing quote, which therefore also opens the next value: "'a'b'c'd'" with
     * cols 2 gives rows {a,b} and {c,d}. A missing quote ends parsing and drops any partial row.
     */
    public final Vector parseQuoted(int cols) {

        int ps = 0;

        Vector v = new Vector();


        while (this.query.length() - ps > 1) {

            String val[] = new String[cols];

            for (int c = 0; c < cols; c++) {

                int s = query.indexOf("'", ps) + 1;
                if (s == 0) {
                    return v;
                }
                int vs = s;
                int ve = query.indexOf("'", s);
                if (ve == -1) {
                    ve = query.length();
                }
                val[c] = query.substring(vs, ve);
                ps = ve;

            }

            v.addElement(val);
        }

        return v;

    }

    public int length() {
        return query.length();
    }

}
