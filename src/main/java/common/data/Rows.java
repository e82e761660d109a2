package common.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of one query, with its field list, field metadata and paging totals.
 */
public class Rows extends ArrayList<Row> {
    public long totalRows;//总记录数
    public long totalPage;//总页数

    private ArrayList<String> fieldList = new ArrayList<>();
    private HashMap<String, FieldMeta> fieldMetaMap = new HashMap<>();

    public ArrayList<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(ArrayList<String> fieldList) {
        this.fieldList = fieldList;
    }

    public HashMap<String, FieldMeta> getFieldMetaMap() {
        return fieldMetaMap;
    }

    public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap) {
        this.fieldMetaMap = fieldMetaMap;
    }

    /**
     * Each row's values in field-list order; a field the row lacks gives null.
     */
    public ArrayList<ArrayList<Object>> toListList() {
        ArrayList<ArrayList<Object>> listList = new ArrayList<>();
        for (Row row : this) {
            ArrayList<Object> list = new ArrayList<>();
            for (String fieldname : fieldList) {
                list.add(row.get(fieldname));
            }
            listList.add(list);
        }
        return listList;
    }

    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (Row row : this) {
            jsonArray.add(new JSONObject(row));
        }
        return jsonArray;
    }
}
