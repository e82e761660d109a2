package common.data.db;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import com.mysql.cj.jdbc.JdbcConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs DBConnect against the default and second data sources, with every test starting from the
 * shipped schema and empty tables. The tests cover row shape and metadata, per-type value
 * conversion, paging totals, batched updates in one transaction, error messages, the SQL log and
 * pooled connection reuse. openStatements inspects the pooled connection through the MySQL driver,
 * so the tests assume that driver.
 */
public class DBConnectTest {
    /**
     * Uses the default data source key, which prefixes its error messages.
     */
    private final DBConnect db = new DBConnect();

    /**
     * Creates the shipped schema's tables and empties them.
     */
    public static void loadSchema() throws Exception {
        try (InputStream in = DBConnectTest.class.getResourceAsStream("/schema.sql")) {
            ArrayList<String> sqllist = new ArrayList<>();
            // Splitting on every semicolon means the schema must not contain one inside a
            // statement or literal.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    sqllist.add(sql);
                }
            }
            // The deletes run in the same batch after the creates, so each test sees empty
            // sys_users and sys_datasource.
            sqllist.add("delete from sys_users");
            sqllist.add("delete from sys_datasource");
            new DBConnect().runSqlUpdate(sqllist);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        loadSchema();
    }

    private long userCount(DBConnect dbConnect) throws YosException {
        // runSqlQuery with an index returns that single Row; count(*) arrives as a Long, hence the
        // cast.
        return (Long) dbConnect.runSqlQuery(0, "select count(*) as n from sys_users").get("n");
    }

    /**
     * Statements left open on the pooled connection that the last call handed back.
     */
    private int openStatements() throws Exception {
        // The pool hands out its most recently returned connection first, so this gets the one the
        // previous DBConnect call gave back.
        Connection conn = new DBConnectPool().getConnect("default");
        try {
            return conn.unwrap(JdbcConnection.class).getActiveStatementCount();
        } finally {
            // Returned to the pool, so it is the connection the next call reuses.
            new DBConnectPool().close("default", conn);
        }
    }

    @Test
    void queryKeysRowsByLabelWithRowindexAndFieldMeta() throws Exception {
        db.runSqlUpdate("insert into sys_users values (1,'13800000001','1','Ann'),(2,'13800000002','0','Bob')");
        Rows rows = db.runSqlQuery("select u.userid as id, u.name from sys_users u order by u.userid");

        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("id", "name"), rows.getFieldList());
        assertEquals(1L, rows.get(0).get("id"));
        // rowindex is the 1-based position, added to every row as an Integer when there are no
        // paging columns.
        assertEquals(2, rows.get(1).get("rowindex"));
        assertEquals(2, rows.totalRows);
        // Without paging columns totalRows is the row count and totalPage is 1.
        assertEquals(1, rows.totalPage);
        // The meta behind the label id traces back through alias u to sys_users.userid.
        FieldMeta meta = rows.getFieldMetaMap().get("id");
        assertEquals("sys_users", meta.getTable_name());
        assertEquals("u", meta.getTable_alias());
        assertEquals("userid", meta.getColumn_name());
        // Index 1 is the second row in userid order, Bob.
        assertEquals("Bob", db.runSqlQuery(1, "select name from sys_users order by userid").getString("name"));
    }

    @Test
    void valuesAreTypedByColumnTypeAndNullsFollowTheType() throws Exception {
        db.runSqlUpdate("create table if not exists test_types (id int, amount decimal(10,2), day date, at datetime, flag boolean, note varchar(10))");
        db.runSqlUpdate("delete from test_types");
        db.runSqlUpdate("insert into test_types values (5, 3.50, '2024-01-02', '2024-01-02 08:30:00', true, 'x'), (null, null, null, null, null, null)");
        Rows rows = db.runSqlQuery("select * from test_types order by id desc");

        Row full = rows.get(0);
        assertEquals(5, full.get("id"));
        assertEquals(new BigDecimal("3.50"), full.get("amount"));
        assertEquals("2024-01-02", full.get("day"));
        assertEquals("2024-01-02 08:30:00", full.get("at"));
        assertEquals(true, full.get("flag"));
        Row empty = rows.get(1);
        // Nulls follow the column type: int gives 0, decimal and date give null, boolean gives
        // false, varchar gives an empty string; dates and datetimes come back as formatted text.
        assertEquals(0, empty.get("id"));
        assertNull(empty.get("amount"));
        assertNull(empty.get("day"));
        assertEquals(false, empty.get("flag"));
        assertEquals("", empty.get("note"));
    }

    @Test
    void pagingColumnsGiveTotalsAndOffsetRowindex() throws Exception {
        // Paging columns total 101, pageNumber 3 and pageSize 20 ride along on each row.
        db.runSqlUpdate(new ArrayList<>(Arrays.asList(
                "create table if not exists test_paging (seq int, total bigint, pageNumber bigint, pageSize bigint)",
                "delete from test_paging", "insert into test_paging values (1, 101, 3, 20), (2, 101, 3, 20)")));
        Rows page = db.runSqlQuery("select * from test_paging order by seq");
        // rowindex is (3 - 1) * 20 + position, so 41 and 42, now as a Long.
        assertEquals(41L, page.get(0).get("rowindex"));
        assertEquals(42L, page.get(1).get("rowindex"));
        assertEquals(101, page.totalRows);
        // 101 / 20 = 5.05, rounded up to 6 pages.
        assertEquals(6, page.totalPage);
        // The paging columns are used for the totals and then removed from each row.
        assertFalse(page.get(0).containsKey("total") || page.get(0).containsKey("pageNumber"));

        // A pageTotal column supplies totalPage directly, here 7, instead of deriving it.
        assertEquals(7, db.runSqlQuery("select seq, total, 7 as pageTotal from test_paging").totalPage);

        Rows found = db.runSqlQuery("select SQL_CALC_FOUND_ROWS seq from seq_1_to_25 limit 10");
        assertEquals(10, found.size());
        // With SQL_CALC_FOUND_ROWS, totalRows is the count before the limit, 25, though only 10
        // rows come back.
        assertEquals(25, found.totalRows);
        // The extra statement for the found-rows count must be closed, leaving none open on the
        // pooled connection.
        assertEquals(0, openStatements());
    }

    @Test
    void sqlFactoryQueriesAndUpdates() throws Exception {
        db.runSqlUpdate(new SQLFactory("insert into sys_users (userid, name) values (3, 'Cid')"));
        SQLFactory query = new SQLFactory("select name from sys_users where userid = 3");
        assertEquals(1, db.runSqlQuery(query).size());
        assertEquals("Cid", db.runSqlQuery(0, query).getString("name"));
    }

    @Test
    void updatesRunInOneTransaction() throws Exception {
        // A list returns the sum of affected rows, 1 + 1.
        assertEquals(2, db.runSqlUpdate(new ArrayList<>(Arrays.asList(
                "insert into sys_users (userid) values (1)", "insert into sys_users (userid) values (2)"))));
        assertEquals(0, openStatements());
        assertEquals(2, db.runSqlUpdate("update sys_users set status = '1'"));

        YosException e = assertThrows(YosException.class, () -> db.runSqlUpdate(new ArrayList<>(Arrays.asList(
                "insert into sys_users (userid) values (3)", "insert into no_such_table values (1)"))));
        // The message begins with the data source key, default.
        assertTrue(e.getMessage().startsWith("default更新语句执行错误："));
        // Still only the two users from the first batch, proving the rollback.
        assertEquals(2, userCount(db));
    }

    @Test
    void duplicateKeyComesBackAsMessage() throws Exception {
        db.runSqlUpdate("insert into sys_users (userid) values (7)");
        YosException e = assertThrows(YosException.class, () -> db.runSqlUpdate("insert into sys_users (userid) values (7)"));
        // A duplicate key is reported with the offending value 7 and the index name PRIMARY.
        assertEquals("数据【7】触发了唯一索引PRIMARY", e.getMessage());
    }

    @Test
    void sqlLogRecordsStatementsWhileOn() throws Exception {
        db.runSqlQuery("select 1");
        // The log is off by default, so nothing is recorded.
        assertTrue(db.getSqlLogList().isEmpty());

        db.setCreatesqllog(true);
        db.runSqlQuery("select seq from seq_1_to_3");
        assertThrows(YosException.class, () -> db.runSqlQuery("select * from no_such_table"));
        SQLLog done = db.getSqlLogList().get(0);
        assertEquals("select seq from seq_1_to_3", done.getSql());
        assertEquals(3, done.getRows());
        assertNull(done.getErrmsg());
        // Failed statements are logged too, after successful ones, in call order, with the error
        // text.
        assertTrue(db.getSqlLogList().get(1).getErrmsg().startsWith("default查询语句执行错误："));

        db.clearSqlLogList();
        assertTrue(db.getSqlLogList().isEmpty());
    }

    @Test
    void dataSourcesByKey() throws Exception {
        DBConnect second = new DBConnect("second");
        second.runSqlUpdate("insert into sys_datasource values ('second', 'seconddb')");
        // For key second the name comes from the sys_datasource row just inserted; default reports
        // test.
        assertEquals("seconddb", second.getDBName());
        assertEquals("test", db.getDBName());
        assertEquals("MySQL", second.getDBProduct());

        DBConnect unknown = new DBConnect("nokey");
        YosException e = assertThrows(YosException.class, () -> unknown.runSqlQuery("select 1"));
        // An unknown key makes the pool return null, and both query and update turn that into a
        // YosException naming the key.
        assertEquals("nokey数据库连接失败", e.getMessage());
        assertThrows(YosException.class, () -> unknown.runSqlUpdate("delete from sys_users"));
        // getDBProduct gives an empty string rather than throwing when it cannot connect.
        assertEquals("", unknown.getDBProduct());
    }

    @Test
    void pooledConnectionReadsDataCommittedElsewhere() throws Exception {
        // Reading here leaves a pooled connection that has already seen an empty table.
        assertEquals(0, userCount(db));
        new DBConnect("second").runSqlUpdate("insert into sys_users (userid) values (9)");
        // The pool rolls each connection back before keeping it, so this query starts a new
        // transaction and sees the row second committed.
        assertEquals(1, userCount(db));
    }

    @Test
    void dateTimeStrIsCurrentTimeText() {
        // Current time as yyyy-MM-dd HH:mm:ss text.
        assertTrue(db.getDateTime_Str().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }
}
