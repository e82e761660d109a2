/*
 * Holds one statement's text and how it ended, as DBConnect records it while its SQL log is
 * switched on: a success carries elapsed milliseconds and row count, a failure carries an error
 * message.
 */
package common.data.db;

/**
 * One logged statement: its elapsed milliseconds and rows, or the error it ended in.
 */
public class SQLLog {
    private final String sql;
    private final String errmsg;
    private final long elapsedtime;
    private final int rows;

    public SQLLog(String sql, String errmsg) {
        this.sql = sql;
        this.errmsg = errmsg;
        // -1 in both elapsedtime and rows marks the failed case; the success constructor leaves
        // errmsg null.
        this.elapsedtime = -1;
        this.rows = -1;
    }

    public SQLLog(String sql, long elapsedtime, int rows) {
        this.sql = sql;
        this.errmsg = null;
        this.elapsedtime = elapsedtime;
        this.rows = rows;
    }

    public String getSql() {
        return sql;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public long getElapsedtime() {
        return elapsedtime;
    }

    public int getRows() {
        return rows;
    }
}
