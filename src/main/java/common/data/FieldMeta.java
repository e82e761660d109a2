/*
 * Describes one result column: the table and column it came from, its label, its numeric precision
 * and scale, and the Java type its values take. DBConnectTest shows it stored in
 * Rows.getFieldMetaMap under the column label.
 */
package common.data;

/**
 * Metadata of one result column, as DBConnect reads it from the JDBC result.
 */
public class FieldMeta {
    private String table_name;//原表名
    /**
     * The alias the query gave the table, e.g. u for sys_users in "from sys_users u", while
     * table_name keeps sys_users.
     */
    private String table_alias;//表别名
    private String column_name;
    /**
     * The label is the key a Row stores the value under, so for "u.userid as id" the label is id
     * and column_name is userid.
     */
    private String column_label;//字段别名，即行的键
    private int precision;
    private int scale;
    /**
     * Raw Class, so callers get no compile-time check of the value type.
     */
    private Class fieldtype;//取值类型

    public String getTable_name() {
        return table_name;
    }

    public void setTable_name(String table_name) {
        this.table_name = table_name;
    }

    public String getTable_alias() {
        return table_alias;
    }

    public void setTable_alias(String table_alias) {
        this.table_alias = table_alias;
    }

    public String getColumn_name() {
        return column_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public String getColumn_label() {
        return column_label;
    }

    public void setColumn_label(String column_label) {
        this.column_label = column_label;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public Class getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(Class fieldtype) {
        this.fieldtype = fieldtype;
    }
}
