/*
 * Runs the echelon bill list page. It limits rows, and the key-position F7 in the filter bar, to
 * business units permitted for the app the list was opened with. The status filter defaults to the
 * open states. Terminate and unsubmit are confirmed in two passes: the first attempt is cancelled
 * and a confirm box shown. On Yes, a page-cache flag is set to "1", the same operation is invoked
 * again so beforeDoOperation lets it through, and the flag is then reset to "0".
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.tdc.sucp.business.application.formservice.BuPermCtrlFormService;

/**
 * 梯队升降级单列表插件
 */
public final class EchelonBillListPlugin extends HRDynamicListBasePlugin implements RowClickEventListener, ClickListener {

    /**
     * Status codes used only as the billstatus filter defaults; on the detail page they map to the
     * stop, completed, warning and in-progress labels.
     */
    private static final String SAVE = "A";
    private static final String SUBMIT = "B";
    private static final String RESUBMIT = "G";
    private static final String AUDITING = "D";

    /**
     * A value of "1" means the user has confirmed, so the next matching operation runs without
     * asking again.
     */
    private static final String IS_CANCEL_TERMINATE = "is_cancel_terminate";
    private static final String IS_CANCEL_UNSUBMIT = "is_cancel_unsubmit";

    private static final String TERMINATE_CONFIRM_CALL_BACK = "terminateConfirmCallBack";
    private static final String UNSUBMIT_CONFIRM_CALL_BACK = "unsubmitConfirmCallBack";

    private static final String TERMINATE_OP = "terminate";
    private static final String UNSUBMIT_OP = "unsubmit";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
        // Rows are filtered on the bill target's org, checked against the app id from the show
        // parameter.
        buPermCtrlFormService.setBuFilter(e, "target.org", getView().getFormShowParameter().getCheckRightAppId());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 关键岗位过滤
        if ("target.name".equals(args.getFieldName())) {
            BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
            buPermCtrlFormService.setContainerKeyPositionF7Filter(args, getView().getFormShowParameter().getCheckRightAppId());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作标识
        String operateKey = formOperate.getOperateKey();
        // The count stays 0 when there is no selection data; it only fills the {0} in the message,
        // so 3 selected rows read as 3.
        int size = 0;
        if (args.getListSelectedData() != null) {
            size = args.getListSelectedData().size();
        }
        if (TERMINATE_OP.equals(operateKey)) {
            // Second pass, from confirmCallBack: the flag is "1", so the operation continues
            // unchanged.
            if ("1".equals(getPageCache().get(IS_CANCEL_TERMINATE))) {
                return;
            }
            // First pass: the click is cancelled and the real operation runs only after the user
            // answers Yes.
            args.setCancel(true);
            String message = ResManager.loadKDString("将要终止选中的{0}条继任申请单，请确认是否继续？", "EchelonBillListPlugin_0", "tdc-sucp-formplugin", size);
            ConfirmCallBackListener listener = new ConfirmCallBackListener(TERMINATE_CONFIRM_CALL_BACK, this);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, listener);
        }
        if (UNSUBMIT_OP.equals(operateKey)) {
            if ("1".equals(getPageCache().get(IS_CANCEL_UNSUBMIT))) {
                return;
            }
            args.setCancel(true);
            String message = ResManager.loadKDString("将要撤销选中的{0}条继任申请单，请确认是否继续？", "EchelonBillListPlugin_1", "tdc-sucp-formplugin", size);
            ConfirmCallBackListener listener = new ConfirmCallBackListener(UNSUBMIT_CONFIRM_CALL_BACK, this);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel, listener);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful terminate refreshes the list here; unsubmit does not.
        if (TERMINATE_OP.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (TERMINATE_CONFIRM_CALL_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The reset right after invokeOperation relies on beforeDoOperation having read the
            // flag during that call, and it makes the next click ask again.
            getPageCache().put(IS_CANCEL_TERMINATE, "1");
            this.getView().invokeOperation(TERMINATE_OP);
            getPageCache().put(IS_CANCEL_TERMINATE, "0");
        }
        // Unsubmit follows the same pattern with its own flag and callback id.
        if (UNSUBMIT_CONFIRM_CALL_BACK.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getPageCache().put(IS_CANCEL_UNSUBMIT, "1");
            this.getView().invokeOperation(UNSUBMIT_OP);
            getPageCache().put(IS_CANCEL_UNSUBMIT, "0");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        commonFilterColumns.forEach(item -> {
            String fieldName = item.getFieldName();
            // Only the billstatus column gets defaults; every other common filter keeps its own.
            if ("billstatus".equals(fieldName)) {
                // 设置默认值为暂存 提交 驳回 审核中
                item.setDefaultValues(new Object[]{SAVE, SUBMIT, RESUBMIT,AUDITING});
            }
        });
    }
}
