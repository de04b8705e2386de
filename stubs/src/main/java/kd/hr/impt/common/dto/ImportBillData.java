// Stand-in for the HR import framework's ImportBillData, written from this project's calls; not the real thing.
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/** One bill of an import sheet: its cells by entity and field, and the sheet rows it came from. */
public class ImportBillData {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    public ImportBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
