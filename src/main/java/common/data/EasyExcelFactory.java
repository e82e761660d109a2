/*
 * Writes tabular data to a styled spreadsheet file, either from a Rows result or from a JSON array
 * of objects described by field/label pairs. The constructor fixes a timestamped base name. Each
 * write and each path getter rebuilds the full path from the configured export directory, that
 * name and the shared static extension. Each write opens its own EasyExcel writer on that path,
 * sets one header row from the field list and registers the style from getStyle. It then writes
 * rows in batches of 5000, and try-with-resources closes the writer. Callers write first, then
 * read the path or file, and may delete it afterwards.
 */
package common.data;

import beans.parameter.Parameter;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.YosException;
import common.data.db.DBConnect;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class EasyExcelFactory {
    private String filename;
    /**
     * Static, so changing it changes the extension for every instance, including names returned
     * for files already written, since each getter recomputes the name.
     */
    public static String filetype = "xlsx";//默认为2007
    public EasyExcelFactory(String filename) {
        // The current time in milliseconds is appended to the prefix, and no extension is added
        // here.
        this.filename = filename + Calendar.getInstance().getTimeInMillis();
    }
    public void write(String sheetname, Rows datarows) throws YosException {

        // An empty title map makes every header fall back to the raw field name.
        write(sheetname, datarows, new HashMap<String, String>());
    }
    public void write(String sheetname, Rows datarows, HashMap<String, String> titlemap) throws YosException {
        List<List<String>> titlelist = new ArrayList<>();

        //记录表头
        for (String fieldname: datarows.getFieldList()) {
            List<String> list = new ArrayList<>();
            // Each inner list holds the header cells of one column in EasyExcel, so a one-element
            // list gives a single header row; a field missing from titlemap keeps its own name as
            // the label.
            list.add(titlemap.getOrDefault(fieldname, fieldname));
            titlelist.add(list);
        }

        // No separator is inserted, so the configured directory value must end with one for the
        // file to land inside that directory.
        String filepath = Parameter.get("system_excelexport_path") + filename + "." + filetype;

        //记录导出数据
        ArrayList<ArrayList<Object>> datalist = datarows.toListList();

        //循环写入数据
        try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
            //创建sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetname)
                    //注册样式
                    .registerWriteHandler(getStyle())
                    //设置表头
                    .head(titlelist)
                    .build();
            ArrayList<ArrayList<Object>> datalist_cache = new ArrayList<>();
            // count is the position of the row within the current batch; at 5000 the batch is
            // written and cleared, and count returns to 1 after the increment. For 12000 rows this
            // writes 5000, then 5000, then the last 2000 after the loop.
            int count = 1;
            for (ArrayList<Object> objects : datalist) {
                if(count<=5000) {
                    datalist_cache.add(objects);
                }
                if (count == 5000) {
                    count = 0;
                    //单次处理数据超过5000，执行写入
                    excelWriter.write(datalist_cache, writeSheet);
                    datalist_cache.clear();
                }
                count++;
            }
            // Writes the final partial batch, which holds all rows when there are fewer than 5000.
            if (!datalist_cache.isEmpty()) {
                excelWriter.write(datalist_cache, writeSheet);
                datalist_cache.clear();
            }
        }
    }

    /**
     * Columns follow the order of exportFieldsArray: each entry gives the header text under
     * fieldlabel and the key to read under fieldname. The finally block clears dataArrays even
     * when writing fails, so the caller's array is empty afterwards.
     */
    public void write(String sheetname, JSONArray exportFieldsArray, JSONArray dataArrays) throws YosException {
        List<List<String>> titlelist = new ArrayList<>();

        ArrayList<String> fieldlist = new ArrayList<>();

        //记录表头
        for (int i = 0; i < exportFieldsArray.size(); i++) {
            JSONObject exportFieldObjet = exportFieldsArray.getJSONObject(i);
            List<String> list = new ArrayList<>();
            list.add(exportFieldObjet.getString("fieldlabel"));
            titlelist.add(list);
            fieldlist.add(exportFieldObjet.getString("fieldname"));
        }

        String filepath = Parameter.get("system_excelexport_path") + filename + "." + filetype;

        //循环写入数据
        try (ExcelWriter excelWriter = EasyExcel.write(filepath).build()) {
            //创建sheet
            WriteSheet writeSheet = EasyExcel.writerSheet(sheetname)
                    //注册样式
                    .registerWriteHandler(getStyle())
                    //设置表头
                    .head(titlelist)
                    .build();
            List<List<Object>> datalist_cache = new ArrayList<>();

            //记录导出数据
            int count = 1;
            for (Object dataObject : dataArrays) {
                List<Object> datarow = new ArrayList<>();
                for (String fieldname: fieldlist) {
                    // Each element of dataArrays must be a JSONObject; a key it lacks becomes an
                    // empty cell.
                    datarow.add(((JSONObject)dataObject).getOrDefault(fieldname, ""));
                }

                datalist_cache.add(datarow);
                // Same 5000-row batching as the Rows overload.
                if (count == 5000) {
                    //单次处理数据超过5000，执行写入
                    count = 0;
                    excelWriter.write(datalist_cache, writeSheet);
                    datalist_cache.clear();
                }
                count++;
            }
            if (!datalist_cache.isEmpty()) {
                excelWriter.write(datalist_cache, writeSheet);
                datalist_cache.clear();
            }

        } finally {
            //释放掉dataArrays的内存，粗暴的释放掉
            dataArrays.clear();
        }
    }

    /**
     * HorizontalCellStyleStrategy applies the first style to every header cell and the second to
     * every content cell of the sheet it is registered on.
     */
    private HorizontalCellStyleStrategy getStyle(){
        // 头的策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        //背景色彩
        headWriteCellStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        headWriteCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headWriteCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        WriteFont headWriteFont = new WriteFont();
        headWriteFont.setFontHeightInPoints((short)14); //头文字字号
        headWriteFont.setBold(true); //字体是否加粗
        headWriteCellStyle.setWriteFont(headWriteFont);
        // 内容的策略
        WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
        WriteFont contentWriteFont = new WriteFont();
        contentWriteFont.setFontHeightInPoints((short) 12); //内容字体字号
        contentWriteCellStyle.setWriteFont(contentWriteFont);
        //这样组装到一块
        return new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);
    }

    /**
     * Returns the name with extension but without the directory.
     */
    public String getFilename() {
        return filename + "." + filetype;
    }

    public String getFilepath() throws YosException {
        return Parameter.get("system_excelexport_path") + filename + "." + filetype;
    }

    public File getFile() throws YosException {
        return new File(Parameter.get("system_excelexport_path") + filename + "." + filetype);
    }

    /**
     * The boolean result of delete is ignored, so a missing or undeletable file fails silently.
     */
    public void deletefile() throws YosException {
        File file = new File(Parameter.get("system_excelexport_path") + filename + "." + filetype);
        file.delete();
    }

    /**
     * Manual demo: queries sys_users on the default datasource and exports four of its columns,
     * with Chinese labels, into a sheet named aa.
     */
    public static void main(String[] args) throws YosException {
        Rows rows = new DBConnect().runSqlQuery("select * from sys_users");
        JSONArray titleArray = new JSONArray();
        JSONObject object = new JSONObject();
        object.put("fieldlabel", "手机号");
        object.put("fieldname", "phonenumber");
        titleArray.add(object);

        JSONObject object1 = new JSONObject();
        object1.put("fieldlabel", "用户id");
        object1.put("fieldname", "userid");
        titleArray.add(object1);

        JSONObject object2 = new JSONObject();
        object2.put("fieldlabel", "用户状态");
        object2.put("fieldname", "status");
        titleArray.add(object2);

        JSONObject object3 = new JSONObject();
        object3.put("fieldlabel", "用户名称");
        object3.put("fieldname", "name");
        titleArray.add(object3);

        EasyExcelFactory easyExcelFactory= new EasyExcelFactory("asdsad");
        easyExcelFactory.write("aa", titleArray, rows.toJsonArray());
    }
}
