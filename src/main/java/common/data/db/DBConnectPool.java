package common.data.db;

import beans.parameter.Parameter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Idle connections kept per data source key and shared by every instance. A connection is made
 * from the key's datasource.KEY.url, .user and .password parameters, with auto-commit off.
 */
public class DBConnectPool {
    private static final ConcurrentHashMap<String, ConcurrentLinkedDeque<Connection>> idlemap = new ConcurrentHashMap<>();

    private static ConcurrentLinkedDeque<Connection> idle(String datakey) {
        return idlemap.computeIfAbsent(datakey, key -> new ConcurrentLinkedDeque<>());
    }

    /**
     * Gives null when the key has no settings or cannot connect.
     */
    public Connection getConnect(String datakey) {
        try {
            ConcurrentLinkedDeque<Connection> idle = idle(datakey);
            Connection conn;
            while ((conn = idle.pollFirst()) != null) {
                if (conn.isValid(5)) {
                    return conn;
                }
                conn.close();
            }
            conn = DriverManager.getConnection(Parameter.get("datasource." + datakey + ".url"),
                    Parameter.get("datasource." + datakey + ".user"), Parameter.get("datasource." + datakey + ".password"));
            conn.setAutoCommit(false);
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ends the connection's open transaction, so that its next use reads current data, and keeps it
     * for reuse; one that can't be rolled back is closed.
     */
    public void close(String datakey, Connection conn) {
        try {
            conn.rollback();
            idle(datakey).offerFirst(conn);
        } catch (SQLException e) {
            try {
                conn.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }
}
