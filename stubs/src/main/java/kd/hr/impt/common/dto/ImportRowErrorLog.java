// Stand-in for the HR import framework's ImportRowErrorLog, written from this project's calls; not the real thing.
package kd.hr.impt.common.dto;

/** An error on the sheet rows of one bill. */
public class ImportRowErrorLog {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final String message;

    public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String message, ImportLog importLog) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.message = message;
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

    public String getMessage() {
        return message;
    }
}
