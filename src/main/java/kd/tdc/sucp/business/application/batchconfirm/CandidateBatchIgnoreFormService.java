/*
 * Guards a batch ignore of succession candidates by running the same operation twice. The
 * before-operation hook cancels the first run, checks the selection and asks the user to confirm,
 * using the operation key as the callback id. The close callback then invokes that operation again
 * with the isopcancel variable set to "0", and the hook lets that run through untouched. The two
 * methods share only that variable, so the hook must run before the callback and the callback must
 * reuse the same operation key.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

/**
 * 候选人批量忽略：先校验所选候选人，再请用户确认，确认后（isopcancel 为 "0"）放行操作
 */
public class CandidateBatchIgnoreFormService {

    /**
     * 第一次：所选候选人须都待提名，否则报错；通过则取消本次操作并询问用户（回调 id 即操作 key）。
     * 用户确认后列表以 isopcancel = "0" 再次执行操作，此时直接放行。
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey, AbstractFormPlugin plugin) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The second run, started by doOperationClosedCallBack, carries isopcancel "0" and goes
        // straight on to the real operation without any checks.
        if ("0".equals(formOperate.getOption().getVariableValue("isopcancel"))) {
            return;
        }
        // The operation is cancelled before any check, so every early return below also stops it;
        // only the confirm path can lead to a rerun.
        args.setCancel(true);
        Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
        if (pks.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要忽略的继任候选人。",
                    "CandidateBatchIgnoreFormService_0", "tdc-sucp-business"));
            return;
        }
        // Reloads the selected rows to read their current nominate status rather than what the
        // list last showed.
        DynamicObject[] candidates = new CandidateApplicationService().qfilterQuerys("id,nominatestatus",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
        // The length check catches rows removed since the list was loaded: with 3 selected and
        // only 2 found, allPending is false even if both found rows are pending.
        boolean allPending = candidates.length == pks.length && Arrays.stream(candidates)
                .allMatch(c -> NominateStatusEnum.BE_NOMINATE.getStatus().equals(c.getString("nominatestatus")));
        if (!allPending) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("仅支持忽略待提名的继任候选人，请刷新页面。",
                    "CandidateBatchIgnoreFormService_1", "tdc-sucp-business"));
            return;
        }
        plugin.getView().showConfirm(ResManager.loadKDString("确定要忽略所选的{0}位继任候选人吗？",
                "CandidateBatchIgnoreFormService_2", "tdc-sucp-business", pks.length),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey, plugin));
    }

    /**
     * 确认页关闭：确认（iscofirm 为 true）后以 isopcancel = "0" 再次执行操作
     */
    public void doOperationClosedCallBack(Object returnData, String actionId, AbstractFormPlugin plugin) {
        // Any other answer, including No or a null returnData, leaves the operation cancelled.
        if (returnData instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) returnData).get("iscofirm"))) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isopcancel", "0");
            plugin.getView().invokeOperation(actionId, option);
        }
    }
}
