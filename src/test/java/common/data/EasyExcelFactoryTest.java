/*
 * Exercises EasyExcelFactory end to end against the database: each test builds rows by query or
 * JSON, writes a sheet, reads the file back with EasyExcel and deletes it before asserting. Files
 * go under the system_excelexport_path parameter, so that parameter and the database must be set
 * up.
 */
package common.data;

import beans.parameter.Parameter;
import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import common.YosException;
import common.data.db.DBConnect;
import common.data.db.DBConnectTest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EasyExcelFactoryTest {

    /**
     * The sheet's cells row by row, the header row first.
     */
    private static List<Map<Integer, String>> readBack(File file) {
        // headRowNumber(0) makes the header row come back as data row 0; each map is keyed by
        // column index.
        return EasyExcel.read(file).sheet().headRowNumber(0).doReadSync();
    }

    @Test
    void writesRowsWithTitlesOrFieldNames() throws Exception {
        Rows rows = new DBConnect().runSqlQuery("select seq, seq * 2 as twice from seq_1_to_3");
        HashMap<String, String> titlemap = new HashMap<>();
        titlemap.put("seq", "序号");
        EasyExcelFactory factory = new EasyExcelFactory("rows");
        // Only seq has a title, so the second column falls back to its field name twice.
        factory.write("data", rows, titlemap);

        List<Map<Integer, String>> cells = readBack(factory.getFile());
        factory.deletefile();
        assertEquals(Arrays.asList("序号", "twice"), List.copyOf(cells.get(0).values()));
        // Row 3 is the third data row: seq 3 and twice 3 * 2 = 6.
        assertEquals(Arrays.asList("3", "6"), List.copyOf(cells.get(3).values()));
        // One header row plus three data rows.
        assertEquals(4, cells.size());
    }

    @Test
    void writesEveryRowPastTheBatchSize() throws Exception {
        // The 10001 rows exceed the batch size the test name refers to, so every chunk boundary
        // must be crossed without losing rows.
        Rows rows = new DBConnect().runSqlQuery("select seq from seq_1_to_10001");
        EasyExcelFactory factory = new EasyExcelFactory("batch");
        factory.write("data", rows);

        List<Map<Integer, String>> cells = readBack(factory.getFile());
        factory.deletefile();
        assertEquals("seq", cells.get(0).get(0));
        // 1 header row + 10001 data rows = 10002, and the loop checks that row i holds i, so no
        // row is dropped or reordered.
        assertEquals(10002, cells.size());
        for (int i = 1; i < cells.size(); i++) {
            assertEquals(String.valueOf(i), cells.get(i).get(0));
        }
    }

    @Test
    void writesJsonDataByExportFields() throws Exception {
        // fieldlabel gives the header text and fieldname picks the value from each data object, in
        // array order.
        JSONArray fields = JSONArray.parseArray("[{\"fieldlabel\":\"名称\",\"fieldname\":\"name\"},{\"fieldlabel\":\"数量\",\"fieldname\":\"qty\"}]");
        JSONArray data = JSONArray.parseArray("[{\"name\":\"a\",\"qty\":1},{\"name\":\"b\"}]");
        EasyExcelFactory factory = new EasyExcelFactory("json");
        factory.write("data", fields, data);

        List<Map<Integer, String>> cells = readBack(factory.getFile());
        factory.deletefile();
        // write empties the data array it was given, so a caller cannot read it again afterwards.
        assertTrue(data.isEmpty());
        assertEquals(Arrays.asList("名称", "数量"), List.copyOf(cells.get(0).values()));
        assertEquals(Arrays.asList("a", "1"), List.copyOf(cells.get(1).values()));
        assertEquals("b", cells.get(2).get(0));
        // The second object has no qty, so that cell is left empty and reads back as null.
        assertNull(cells.get(2).get(1));
    }

    @Test
    void filePointsAtTheWrittenFileUntilDeleted() throws Exception {
        EasyExcelFactory factory = new EasyExcelFactory("report");
        factory.write("data", new DBConnect().runSqlQuery("select 1 as one"));

        // The name is the prefix, 13 digits and .xlsx; mainExportsUsers reads those digits as a
        // millisecond time.
        assertTrue(factory.getFilename().matches("report\\d{13}\\.xlsx"));
        // The path is the plain concatenation of the parameter and the name, so the parameter must
        // end with a separator.
        assertEquals(Parameter.get("system_excelexport_path") + factory.getFilename(), factory.getFilepath());
        assertEquals(new File(factory.getFilepath()), factory.getFile());
        assertTrue(factory.getFile().isFile());
        factory.deletefile();
        assertFalse(factory.getFile().exists());
    }

    @Test
    void mainExportsUsers() throws Exception {
        // Starts from empty sys_users so the export holds exactly the one inserted user.
        DBConnectTest.loadSchema();
        new DBConnect().runSqlUpdate("insert into sys_users values (1, '13800000001', '1', 'Ann')");
        File folder = new File(Parameter.get("system_excelexport_path"));
        long start = System.currentTimeMillis();

        EasyExcelFactory.main(new String[0]);

        // substring(6, 19) takes the 13 digits after the six-letter prefix; requiring them to be
        // at least start ignores exports left in the folder by earlier runs.
        File[] files = folder.listFiles((dir, name) -> name.matches("asdsad\\d{13}\\.xlsx")
                && Long.parseLong(name.substring(6, 19)) >= start);
        assertEquals(1, files.length);
        List<Map<Integer, String>> cells = readBack(files[0]);
        files[0].delete();
        assertEquals(Arrays.asList("手机号", "用户id", "用户状态", "用户名称"), List.copyOf(cells.get(0).values()));
        assertEquals(Arrays.asList("13800000001", "1", "1", "Ann"), List.copyOf(cells.get(1).values()));
    }

    @Test
    void parameterNotSetIsNamed() {
        YosException e = assertThrows(YosException.class, () -> Parameter.get("no_such_parameter"));
        assertTrue(e.getMessage().contains("no_such_parameter"));
    }
}
