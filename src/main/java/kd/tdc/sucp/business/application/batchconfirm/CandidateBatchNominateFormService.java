/*
 * Runs nominate bills through save or submit with the same two-round confirm flow as
 * CandidateBatchNewFormService, reusing its check with invoke as the operation. In the first
 * round, failing rows are cached under failpkid and a confirm page is shown. In the second round,
 * the remaining bills are invoked directly and the key is cleared. The candidates are linked to
 * their bills, and the parent view is notified and refreshed, only after a successful result.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;

/**
 * 候选人提名：提名单先校验，全部通过则提交（或暂存）并把候选人关联到单据；部分不通过时记下
 * 不通过的行（页面缓存 failpkid）并打开确认页，确认后插件去掉这些行再次调用本服务。
 */
public class CandidateBatchNominateFormService {
    private static final String FAIL_PK_ID = "failpkid";

    public void callValidatorAfterDoOperation(AfterDoOperationEventArgs args, String opKey, DynamicObject[] bills,
                                              AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        OperationResult result;
        if (view.getPageCache().get(FAIL_PK_ID) == null) {
            // 第一次：全部通过即执行；有不通过的则都不执行
            result = CandidateBatchNewFormService.check(option -> invoke(opKey, bills, option), bills, opKey, args, plugin,
                    ResManager.loadKDString("操作确认", "CandidateBatchNominateFormService_0", "tdc-sucp-business"));
            // Null means check has already shown the result or opened the confirm page.
            if (result == null) {
                return;
            }
        } else {
            // 已确认：failpkid 所列的行已被插件去掉
            result = invoke(opKey, bills, null);
            // Cleared whatever the outcome, so a failed second round starts again with a check.
            view.getPageCache().remove(FAIL_PK_ID);
        }
        if (!result.isSuccess()) {
            view.showOperationResult(result);
            return;
        }
        linkCandidates(bills);
        IFormView parent = view.getParentView();
        parent.showSuccessNotification(ResManager.loadKDString("已为{0}位继任候选人发起继任提名。", "CandidateBatchNominateFormService_1",
                "tdc-sucp-business", bills.length));
        parent.invokeOperation("refresh");
        view.close();
    }

    /**
     * Only opKey "save" saves; every other key submits.
     */
    private static OperationResult invoke(String opKey, DynamicObject[] bills, OperateOption option) {
        EchelonApplicationService echelon = EchelonApplicationService.getInstance();
        return "save".equals(opKey) ? echelon.invokeSave(bills, option) : echelon.invokeSubmit(bills, option);
    }

    /**
     * 候选人关联到其提名单（提名状态随单据完成而变）
     */
    private static void linkCandidates(DynamicObject[] bills) {
        CandidateApplicationService candidateService = new CandidateApplicationService();
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Each candidate is loaded separately by the bill's candidate_id; a bill whose
            // candidate is not found is skipped.
            DynamicObject candidate = candidateService.queryPkId(bill.getLong("candidate_id"));
            if (candidate != null) {
                candidate.set("bill", bill.getLong("id"));
                candidate.set("billno", bill.getString("billno"));
                candidates.add(candidate);
            }
        }
        // All linked candidates are saved in one call, after the bills themselves succeeded.
        SaveServiceHelper.save(candidates.toArray(new DynamicObject[0]));
    }
}
