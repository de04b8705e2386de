/*
 * Guards the list's disable operation for readiness levels in two passes. beforeDoOperation first
 * rejects a disable that would leave none of the ids from ReadyApplicationService.getReadyCounts
 * unselected. Otherwise it cancels the first request and shows a yes/no confirm. On Yes,
 * confirmCallBack re-invokes disable with the DISABLE_AFTERCONFIRM option variable set, and that
 * variable lets the second pass go through without asking again.
 */
package kd.tdc.sucp.formplugin.web.ready;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.sucp.business.application.service.ReadyApplicationService;

/**
 * @description 就绪程度列表
 */
public final class ReadyList extends HRCoreBaseList {

    /** 禁用确认的回调标识 */
    private static final String CONFIRM_CALLBACK_DISABLE = "confirmcallbackdisable";
    /** 确认后再次禁用的标识 */
    private static final String DISABLE_AFTERCONFIRM = "notfirstdisable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ReadyApplicationService readyApplicationService = new ReadyApplicationService();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "disable":
                DynamicObject[] readyDisableCounts = readyApplicationService.getReadyCounts();
                // Ids of all readiness records. The selected ids are removed from this list, so
                // what remains is what would stay enabled.
                List<Long> remainingIds = Arrays.stream(readyDisableCounts).map(ready -> ready.getLong("id")).collect(Collectors.toList());
                ListSelectedRowCollection listSelectedDisableData = formOperate.getListSelectedData();
                // Primary keys are parsed into Long because removeAll compares with equals, and
                // only Long values match the Long ids above. Example: with ids 1, 2 and 3 and rows
                // 1 and 3 selected, [2] remains and the disable proceeds; selecting all three
                // leaves nothing.
                List<Long> idList = listSelectedDisableData.stream()
                        .map(listSelectedRow -> Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                remainingIds.removeAll(idList);
                if (remainingIds.size() == 0) {
                    // Cancelling here stops the disable outright, with no confirm shown.
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("请至少保留一个继任者就绪程度",
                            "ReadyList_0", "tdc-sucp-formplugin",
                            new Object[0]));
                    break;
                }
                RefObject<String> disableAfterConfirm = new RefObject<>();
                // tryGetVariableValue returns false on the first pass, so the operation is
                // cancelled and only the dialog appears. On the re-invoked pass the variable
                // exists and the disable runs.
                if (!formOperate.getOption().tryGetVariableValue(DISABLE_AFTERCONFIRM, disableAfterConfirm)) {
                    args.setCancel(true);
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_CALLBACK_DISABLE, this);
                    getView().showConfirm(ResManager.loadKDString("该就绪程度被禁用后，继任梯队将不可引用，确定禁用吗？",
                            "ReadyList_2", "tdc-sucp-formplugin",
                            new Object[0]), MessageBoxOptions.YesNo, listener);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes on the disable dialog re-runs the operation; No, or any other callback id,
        // leaves the earlier cancellation in force.
        if (CONFIRM_CALLBACK_DISABLE.equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(DISABLE_AFTERCONFIRM, "true");
                getView().invokeOperation("disable", operateOption);
            }
        }
    }
}
