// Stand-in for the HR import framework's ImportLog, written from this project's calls; not the real thing.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

/** The errors an import run wrote against its rows. */
public class ImportLog {
    private final List<ImportRowErrorLog> rowLogs = new ArrayList<>();

    public void writeRowLog(ImportRowErrorLog rowLog) {
        rowLogs.add(rowLog);
    }

    public List<ImportRowErrorLog> getRowLogs() {
        return rowLogs;
    }
}
