// Stand-in for the talent module's batch confirm page, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/** Shows the counts and the rows of ConfirmPageUtil's page; btnok returns {"iscofirm": true} and closes, btncancel closes. */
public class BatchConfirmPagePlugin extends AbstractFormPlugin {
    @Override
    @SuppressWarnings("unchecked")
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        for (String key : new String[]{"allnum", "fit", "nofit", "final"}) {
            getModel().setValue(key, parameter.getCustomParam(key));
        }
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) SerializationUtils.deSerializeFromBase64((String) parameter.getCustomParam("head"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) SerializationUtils.deSerializeFromBase64((String) parameter.getCustomParam("exportdata"));
        StringBuilder sheet = new StringBuilder();
        for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            sheet.append(head.stream().map(h -> h.getCaption() + ":" + java.util.Objects.toString(row.get(h.getKey()), "")).collect(Collectors.joining(", "))).append('\n');
        }
        getModel().setValue("sheet", sheet.toString().trim());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("btnok".equals(args.getOperateKey())) {
            getView().returnDataToParent(Collections.singletonMap("iscofirm", Boolean.TRUE));
            getView().close();
        } else if ("btncancel".equals(args.getOperateKey())) {
            getView().close();
        }
    }
}
