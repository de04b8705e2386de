// Stand-in for the talent module's ConfirmPageUtil, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * The batch confirm page (tdcs_batchconfirm): how many rows fit and how many are skipped, with the
 * rows as an export sheet. Closing it with OK returns {"iscofirm": true}; cancel returns nothing.
 */
public final class ConfirmPageUtil {
    private ConfirmPageUtil() {
    }

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
                                                        String noFitLbl, String finalLbl, String excelName,
                                                        List<Map<String, Object>> exportData, List<HRExportHeadObject> head) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdcs_batchconfirm");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("allnum", allNumLbl);
        parameter.setCustomParam("fit", fitLbl + fitNumLbl);
        parameter.setCustomParam("nofit", noFitLbl + noFitNumLbl);
        parameter.setCustomParam("final", finalLbl);
        parameter.setCustomParam("excelname", excelName);
        parameter.setCustomParam("exportdata", SerializationUtils.serializeToBase64(exportData));
        parameter.setCustomParam("head", SerializationUtils.serializeToBase64(head));
        return parameter;
    }
}
