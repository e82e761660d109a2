/*
 * Runs SQL against the datasource named by databasekey, borrowing a connection from DBConnectPool
 * for each call and handing it back through the close helper. Queries become Rows: column metadata
 * becomes FieldMeta entries that decide how each value is read, special paging columns fill
 * totalRows and totalPage, and a rowindex is added when absent. Updates run a list of statements
 * on one connection and commit them together, rolling back and translating duplicate-key messages
 * on failure. When createsqllog is set, each call appends SQLLog entries to a per-instance list
 * that callers read and clear.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;
import com.mysql.cj.result.Field;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnect {

    /**
     * When true, queries and updates append SQLLog entries on success and on failure; entries
     * accumulate until clearSqlLogList is called.
     */
    private boolean createsqllog = false;
    private String databasekey;//数据源标识

    private ArrayList<SQLLog> sqlLogList = new ArrayList<>();

    public DBConnect(){
        this.databasekey = "default";
    }
    public DBConnect(String databasekey){

        this.databasekey = databasekey;
    }

    /**
     * For the default key the server reports its current schema. For any other key the name is
     * read from sys_datasource through that same datasource, with the key spliced into the SQL
     * text. Both read the first row.
     */
    public String getDBName() throws YosException {
        if (this.databasekey.equals("default")){
            return this.runSqlQuery(0, "select database() as dbname").getString("dbname");
        }else {
            return this.runSqlQuery(0, "select dbname from sys_datasource where datakey='" + this.databasekey + "'").getString("dbname");
        }
    }

    public String getDBProduct() throws YosException {
        String name = "";
        // If the pool returns null, the metadata call fails inside the try and an empty string is
        // returned; the finally returns the connection only when one was obtained.
        Connection conn = new DBConnectPool().getConnect(this.databasekey);
        try {
            name = conn.getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            e.printStackTrace();
            return name;
        }finally {
            if(conn!=null){
                new DBConnectPool().close(this.databasekey, conn);//关闭数据库连接
            }
        }
        return name;
    }

    public void setCreatesqllog(boolean createsqllog){
        this.createsqllog = createsqllog;
    }

    public ArrayList<SQLLog> getSqlLogList(){
        return this.sqlLogList;
    }

    public void clearSqlLogList(){
        this.sqlLogList.clear();
    }
    public Row runSqlQuery(int index, SQLFactory sqlFactory) throws YosException {
        // Runs the full query and returns only the row at index.
        return this.runSqlQuery(sqlFactory).get(index);
    }
    public Row runSqlQuery(int index, String SQL) throws YosException {
        return this.runSqlQuery(SQL).get(index);
    }

    public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException {
        // getSQL receives this instance here, whereas runSqlUpdate(SQLFactory) calls getSQL()
        // without it.
        return this.runSqlQuery(sqlFactory.getSQL(this));
    }

    /**
     * Shared by all instances and keyed by datasource key, so metadata is asked only the first
     * time a key is seen.
     */
    public static ConcurrentHashMap<String, String> dbprodnamemap = new ConcurrentHashMap<>();

    /**
     * On a metadata error nothing is cached and an empty string is returned, which skips every
     * MySQL-only branch of runSqlQuery for that call.
     */
    private String getDBProdName(Connection conn){
        try {
            if (!dbprodnamemap.containsKey(this.databasekey)) {
                dbprodnamemap.put(this.databasekey, conn.getMetaData().getDatabaseProductName());
            }
            return dbprodnamemap.get(this.databasekey);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    public Rows runSqlQuery(String SQL) throws YosException {
        long starttimes = Calendar.getInstance().getTimeInMillis();

        Connection conn = new DBConnectPool().getConnect(this.databasekey);//获得数据库连接
        if(conn == null){
            if(createsqllog) {
                this.sqlLogList.add(new SQLLog(SQL, this.databasekey + "数据库连接失败"));
            }
            throw new YosException(this.databasekey + "数据库连接失败");
        }
        String DBProdName = getDBProdName(conn);
        Rows rows = new Rows();
        ResultSet resultSet = null;
        ResultSet found_rowsResultSet = null;
        PreparedStatement statement = null;
        PreparedStatement found_rowsStatement = null;

        // -1 means no count has been found yet.
        long total = -1;
        long pageTotal = -1;
        try {
            statement = conn.prepareStatement(SQL);
            resultSet = statement.executeQuery();
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int colCount = rsmd.getColumnCount();

            // FOUND_ROWS runs on the same connection after the main query and reports the count
            // that query would have had without LIMIT. It is tried only for MySQL and only when
            // the SQL text contains SQL_CALC_FOUND_ROWS.
            if(DBProdName.equals("MySQL") && SQL.contains("SQL_CALC_FOUND_ROWS")){
                found_rowsStatement = conn.prepareStatement("SELECT FOUND_ROWS()");
                found_rowsResultSet = found_rowsStatement.executeQuery();
                while (found_rowsResultSet.next()){
                    total = found_rowsResultSet.getLong(1);
                }
            }
            ArrayList<String> colNameList = new ArrayList<>();
            HashMap<String, FieldMeta> fieldMetaMap = new HashMap<>();
            // JDBC columns are 1-based, hence i + 1, while the driver's Field array and
            // colNameList are 0-based.
            for (int i=0;i<colCount;i++) {
                FieldMeta fieldmeta = new FieldMeta();
                fieldmeta.setTable_name(rsmd.getTableName(i + 1));
                fieldmeta.setColumn_name(rsmd.getColumnName(i + 1));
                //有小数点加真实位数
                fieldmeta.setPrecision(rsmd.getPrecision(i + 1));
                fieldmeta.setScale(rsmd.getScale(i + 1));

                if(DBProdName.equals("MySQL")) {
                    // Casts to the MySQL driver's metadata class to read the table name each Field
                    // reports, kept as the alias; the length check covers fewer Fields than
                    // columns.
                    Field[] fields = ((com.mysql.cj.jdbc.result.ResultSetMetaData) rsmd).getFields();
                    if (fields.length > i) {//判断是否存在对应的字段
                        fieldmeta.setTable_alias(fields[i].getTableName());
                    }
                }
                String Columnlabel = rsmd.getColumnLabel(i+1);
                fieldmeta.setColumn_label(Columnlabel);
                colNameList.add(Columnlabel);
                // Empty cases fall through: int and smallint read as Integer; float, numeric and
                // decimal as BigDecimal; date and datetime as Date. Any unlisted type, such as
                // varchar or timestamp, reads as String.
                switch(rsmd.getColumnTypeName(i+1).toLowerCase()) {
                    case "int":

                    case "smallint": fieldmeta.setFieldtype(Integer.class);break;
                    case "bigint": fieldmeta.setFieldtype(Long.class);break;
                    case "float":

                    case "numeric":
                    case "decimal": fieldmeta.setFieldtype(BigDecimal.class);break;
                    case "date":

                    case "datetime":fieldmeta.setFieldtype(Date.class);break;

                    case "boolean":fieldmeta.setFieldtype(Boolean.class);break;
                    case "json":fieldmeta.setFieldtype(JSON.class);break;
                    default:fieldmeta.setFieldtype(String.class); break;
                }
                // Keyed by label, so when two columns share a label the later one's metadata wins,
                // and reading by that label returns the first matching column, as JDBC specifies.
                fieldMetaMap.put(Columnlabel,fieldmeta);
            }

            // A query that selects its own rowindex column keeps it, and no index is generated.
            boolean addrowindex = !colNameList.contains("rowindex");
            int rowindex = 1;
            long pageNumber = -1;
            long pageSize = -1;
            while (resultSet.next()) {
                Row row = new Row();
                for (int i=0;i<colCount;i++){
                    String key = colNameList.get(i);
                    Class clazz = fieldMetaMap.get(key).getFieldtype();
                    Object value;
                    // getInt, getLong and getBoolean return 0 or false for SQL NULL, so those
                    // columns never hold null in the row.
                    if(clazz == Integer.class){
                        value = resultSet.getInt(colNameList.get(i));
                    }else if (clazz == Long.class) {
                        value = resultSet.getLong(colNameList.get(i));
                    }else if (clazz == BigDecimal.class) {
                        value = resultSet.getBigDecimal(colNameList.get(i));
                    }else if (clazz == Boolean.class) {
                        value = resultSet.getBoolean(colNameList.get(i));
                    }else if (clazz == JSON.class) {
                        value = JSON.parse(resultSet.getString(colNameList.get(i)));
                    }else if(clazz == Date.class){
                        // Dates are read as text and a midnight time suffix is stripped, so
                        // date-only values keep just the date part while other times stay intact.
                        value = resultSet.getString(colNameList.get(i));
                        if(value!=null){
                            value = ((String)value).replace(" 00:00:00.0","");
                        }
                    }else {
                        Object objvalue = resultSet.getObject(colNameList.get(i));
                        // NULL in a String-typed column becomes an empty string.
                        value = objvalue==null ? "":objvalue;
                    }
                    //检查是分页总数和总记录数
                    if ("total".equals(key)) {
                        total = total < 0 ? (Long) value : total;
                    }else if("pageTotal".equals(key)){
                        if(value instanceof Long) {
                            pageTotal = pageTotal < 0 ? (Long) value : pageTotal;
                        }else if(value instanceof BigDecimal){
                            pageTotal = pageTotal < 0 ? ((BigDecimal) value).longValue() : pageTotal;
                        }else if(value != null) {
                            pageTotal = pageTotal < 0 ? Long.parseLong(value.toString()) : pageTotal;
                        }
                    }else if("pageNumber".equals(key)){
                        pageNumber = (Long) value;
                    }else if("pageSize".equals(key)){
                        pageSize = (Long) value;
                    }else {
                        row.put(key, value);
                    }
                }
                //如果不含排序序号自动补充
                if(addrowindex){
                    if(pageNumber>0 && pageSize>0) {
                        // Offsets by the earlier pages: with pageNumber 3 and pageSize 20, the
                        // first row gets 2 * 20 + 1 = 41.
                        row.put("rowindex", (pageNumber - 1) * pageSize + (rowindex++));
                    }else {
                        row.put("rowindex", rowindex++);
                    }
                }
                rows.add(row);
            }
            if(total>0){
                rows.totalRows = total;
            }
            if(pageTotal>0){
                rows.totalPage = pageTotal;
            }else if(pageSize>0){
                // Without a pageTotal, pages come from total: 45 rows with pageSize 20 give
                // ceil(2.25) = 3.
                rows.totalPage = (long) Math.ceil(((double) total) / pageSize);
            }
            //如果当前结果集是一页，则直接告知总记录数
            if(rows.totalRows==0){
                // When totalRows is still 0, the rows returned are taken as the whole result in a
                // single page.
                rows.totalRows = rows.size();
                rows.totalPage = 1;
            }
            rows.setFieldList(colNameList);
            rows.setFieldMetaMap(fieldMetaMap);
        } catch (Exception e) {
            // The connection is closed directly instead of being returned to the pool, and nulling
            // it stops close in the finally from handing it back.
            try {
                conn.close();
                conn = null;
            } catch (Exception el) {
                el.printStackTrace();
            }
            if (createsqllog) {
                this.sqlLogList.add(new SQLLog(SQL, this.databasekey + "查询语句执行错误：" + e.getMessage()));
            }
            // The message carries the datasource key, the full SQL text and the driver's message.
            throw new YosException(this.databasekey + "查询语句执行错误：" + SQL + System.lineSeparator() + e.getMessage());
        } finally {
            //关闭数据集
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }
            // found_rowsStatement is set whenever found_rowsResultSet is, so both are closed
            // together.
            if(found_rowsResultSet != null) {
                try {
                    found_rowsResultSet.close();
                    found_rowsStatement.close();
                } catch (SQLException e) {
                    throw new YosException(e.getMessage());
                }
            }
            //关闭数据库连接及其statement
            this.close(conn, statement);
        }
        if(createsqllog) {
            // Logs the elapsed milliseconds and the number of rows returned.
            this.sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, rows.size()));
        }
        return rows;
    }

    public void runSqlUpdate(SQLFactory sqlFactory) throws YosException {
        // The affected-row count is discarded.
        this.runSqlUpdate(sqlFactory.getSQL());
    }

    /**
     * A single statement goes through the list path, so it is committed the same way.
     */
    public int runSqlUpdate(String SQL) throws YosException {
        ArrayList<String> list = new ArrayList<>();
        list.add(SQL);
        return this.runSqlUpdate(list);
    }

    /**
     * Runs the statements in order on one connection and commits once after all succeed; commit
     * and rollback only group them if the pooled connection has auto-commit off. Returns the sum
     * of affected rows, or 0 for an empty list.
     */
    public int runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
        int affectedrows = 0;
        long starttimes = Calendar.getInstance().getTimeInMillis();

        Connection conn = new DBConnectPool().getConnect(this.databasekey);//获得数据库连接
        if(conn == null){
            if(createsqllog) {
                for (String SQL : SQLlist) {
                    this.sqlLogList.add(new SQLLog(SQL, this.databasekey + "数据库连接失败"));
                }
            }
            throw new YosException(this.databasekey + "数据库连接失败");
        }
        //定义statement
        PreparedStatement statement = null;
        try {
            for (String sql:SQLlist) {
                // Each statement is closed after use; the last one prepared also reaches close in
                // the finally, which covers one left open by a failure.
                statement = conn.prepareStatement(sql);
                affectedrows += statement.executeUpdate();
                statement.close();
            }
            conn.commit();
        } catch (SQLException e) {
            String errmsg = e.getMessage();
            //如果更新失败，则进行数据回滚
            try {
                // Undoes the statements already run in this call; a rollback failure is rethrown
                // at once, before closing or logging.
                conn.rollback();
            } catch (SQLException e1) {
                throw new YosException(e1.getMessage());
            }

            //关闭连接
            try {
                // As in runSqlQuery, the connection is closed directly and nulled so it is not
                // returned to the pool.
                conn.close();
                conn = null;
            } catch (SQLException e1) {
                throw new YosException(e1.getMessage());
            }
            //记录错误日志
            if(createsqllog) {
                for (String SQL : SQLlist) {
                    this.sqlLogList.add(new SQLLog(SQL, this.databasekey + "更新语句执行错误：" + e.getMessage()));
                }
            }

            // Turns "Duplicate entry '7' for key 'orders.PRIMARY'" into "7,orders", so s[0] is the
            // value and s[1] the table.
            if(errmsg.startsWith("Duplicate entry") && errmsg.endsWith(".PRIMARY'")) {
                errmsg = errmsg.replace("Duplicate entry '","").replace("' for key '",",").replace(".PRIMARY'","");
                String[] s = errmsg.split(",");
                throw new YosException("表" + s[1] + "主键 ID【" + s[0] + "】重复！");
            }else if(errmsg.startsWith("Duplicate entry")){
                // For other unique keys, "Duplicate entry 'a' for key 'idx_code'" becomes
                // "a,idx_code", giving the value and the key name.
                errmsg = errmsg.replace("Duplicate entry '","").replace("' for key '",",").replace("'","");
                String[] s = errmsg.split(",");
                throw new YosException("数据【"+s[0]+"】触发了唯一索引"+s[1]);
            }else if(errmsg.startsWith("DataVersion conflict")){
                // Only the prefix text is passed on; the rest of the message is dropped.
                throw new YosException("DataVersion conflict");
            }else{
                // The whole statement list is included as JSON.
                throw new YosException(this.databasekey + "更新语句执行错误："+ JSON.toJSON(SQLlist)+System.lineSeparator() + errmsg);
            }
        }finally {
            //关闭数据库连接及其statement
            this.close(conn, statement);
        }

        if(createsqllog) {
            // One entry per statement, each with the elapsed time and affected rows of the whole
            // batch, not of that statement.
            for (String SQL : SQLlist) {
                this.sqlLogList.add(new SQLLog(SQL, Calendar.getInstance().getTimeInMillis() - starttimes, affectedrows));
            }
        }

        return affectedrows;
    }

    //关闭数据库
    private void close(Connection conn, PreparedStatement statement) {
        // Errors closing the statement are only printed; a non-null connection is always returned
        // to the pool.
        if(statement!=null){
            try {
                statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if(conn!=null) {
            new DBConnectPool().close(this.databasekey,conn);//关闭数据库连接
        }
    }
    /**
     * Formats the current local time with a new SimpleDateFormat on each call.
     */
    public String getDateTime_Str(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(calendar.getTime());
    }
}
