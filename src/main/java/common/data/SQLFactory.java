package common.data;

import common.data.db.DBConnect;

/**
 * Holds the SQL it is made with and hands it to DBConnect.
 */
public class SQLFactory {
    private final String SQL;

    public SQLFactory(String SQL) {
        this.SQL = SQL;
    }

    public String getSQL() {
        return SQL;
    }

    public String getSQL(DBConnect dbConnect) {
        return getSQL();
    }
}
