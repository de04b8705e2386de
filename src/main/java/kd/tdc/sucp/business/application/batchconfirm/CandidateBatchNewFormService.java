/*
 * Saves a batch of new succession candidates in up to two rounds, tracked through the page cache
 * key failpkid. On the first call, check runs the operation with isopcancel "1". If every row
 * passes, the rows are saved at once; if all fail, the result is shown; if only some fail, the
 * failing row indexes are cached and a confirm page built by getConfirmPage is opened. After
 * confirmation the plugin calls callValidatorAfterDoOperation again, and the cached key makes it
 * skip the check, save, and clear the key. check and getConfirmPage are package-level so the
 * nominate service can reuse them.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * 批量新增继任候选人：校验后保存；部分不通过时记下不通过的行（页面缓存 failpkid）并打开确认页，
 * 确认后插件去掉这些行再次调用本服务，保存其余的。
 */
public class CandidateBatchNewFormService {
    private static final String CANDIDATE = "sucp_candidate";
    /**
     * Page cache key shared with the calling plugin and with CandidateBatchNominateFormService;
     * its presence marks the second, confirmed round.
     */
    private static final String FAIL_PK_ID = "failpkid";

    /**
     * On success, notifies the parent view with the number of dataEntities, refreshes it and
     * closes this view; on a failed save it shows the result and keeps the view open.
     */
    public void callValidatorAfterDoOperation(AfterDoOperationEventArgs args, String opKey, DynamicObject[] dataEntities,
                                              AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // 已确认过：failpkid 所列的行已被插件去掉，余下的直接保存
        if (view.getPageCache().get(FAIL_PK_ID) == null
                && check(option -> OperationServiceHelper.executeOperate(opKey, CANDIDATE, dataEntities, option), dataEntities, opKey,
                args, plugin, ResManager.loadKDString("操作确认", "CandidateBatchNewFormService_0", "tdc-sucp-business")) == null) {
            // Reached when check has already handled the batch, either by showing the result or by
            // opening the confirm page; a non-null result means every row passed, and the method
            // falls through to the save below.
            return;
        }
        // Runs the operation again with no option, either after a passing isopcancel "1" round or
        // after the user confirmed.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, CANDIDATE, dataEntities, null);
        // Cleared before the result is checked, so a failed save makes the next attempt start with
        // a fresh check.
        view.getPageCache().remove(FAIL_PK_ID);
        if (!result.isSuccess()) {
            view.showOperationResult(result);
            return;
        }
        IFormView parent = view.getParentView();
        parent.showSuccessNotification(ResManager.loadKDString("已添加{0}位继任候选人。", "CandidateBatchNewFormService_1",
                "tdc-sucp-business", dataEntities.length));
        parent.invokeOperation("refresh");
        view.close();
    }

    /**
     * 先以 isopcancel "1" 校验：全部不通过时显示结果，部分不通过时记下不通过的行（页面缓存 failpkid）并打开确认页，
     * 两者都返回 null；全部通过时返回校验的结果
     */
    static OperationResult check(Function<OperateOption, OperationResult> operation, DynamicObject[] dataEntities, String opKey,
                                 AfterDoOperationEventArgs args, AbstractFormPlugin plugin, String caption) {
        IFormView view = plugin.getView();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        OperationResult result = operation.apply(option);
        // Error indexes are positions in dataEntities, the same positions getConfirmPage uses to
        // match messages to rows.
        Set<Integer> failIndexes = result.getValidateResult().getErrorDataIndexs();
        // Requires a non-empty batch: for an empty array, 0 failures equals length 0, but the
        // check falls through and the result is returned.
        if (failIndexes.size() == dataEntities.length && dataEntities.length > 0) {
            view.showOperationResult(result);
            return null;
        }
        if (!failIndexes.isEmpty()) {
            // The failing row indexes are stored as Long values, serialized to Base64 under
            // failpkid, so the plugin can remove those rows.
            List<Long> failPkIds = failIndexes.stream().map(Integer::longValue).collect(Collectors.toList());
            view.getPageCache().put(FAIL_PK_ID, SerializationUtils.serializeToBase64(failPkIds));
            FormShowParameter confirm = getConfirmPage(dataEntities, result, opKey);
            // The close callback carries the event's operate key, so the plugin can rerun the same
            // operation after confirmation.
            confirm.setCloseCallBack(new CloseCallBack(plugin, args.getOperateKey()));
            confirm.setCaption(caption);
            view.showForm(confirm);
            return null;
        }
        return result;
    }

    /**
     * 确认页：可保存（提交）与将跳过的人数，每行一人（是否可保存、原因、姓名、工号、关键岗位）
     */
    static FormShowParameter getConfirmPage(DynamicObject[] dataEntities, OperationResult checkResult, String opKey) {
        // Only opKey "save" gets the save wording; any other key gets the submit wording.
        boolean save = "save".equals(opKey);
        // Maps each row index to all of its messages; merge joins repeated messages for one row
        // with a line separator, so 2 errors on row 1 become one two-line reason.
        Map<Integer, String> reasons = new HashMap<>(16);
        checkResult.getAllErrorOrValidateInfo().forEach(info -> reasons.merge(((OperateInfo) info).getDataEntityIndex(),
                info.getMessage(), (a, b) -> a + System.lineSeparator() + b));
        List<HRExportHeadObject> head = new ArrayList<>();
        head.add(new HRExportHeadObject("isoperable", save ? ResManager.loadKDString("是否可保存", "CandidateBatchNewFormService_2", "tdc-sucp-business")
                : ResManager.loadKDString("是否可提交", "CandidateBatchNewFormService_14", "tdc-sucp-business")));
        head.add(new HRExportHeadObject("cannotoperatereason", save ? ResManager.loadKDString("不可保存的原因", "CandidateBatchNewFormService_3", "tdc-sucp-business")
                : ResManager.loadKDString("不可提交的原因", "CandidateBatchNewFormService_15", "tdc-sucp-business")));
        head.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "CandidateBatchNewFormService_4", "tdc-sucp-business")));
        head.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "CandidateBatchNewFormService_5", "tdc-sucp-business")));
        head.add(new HRExportHeadObject("target", ResManager.loadKDString("关键岗位", "CandidateBatchNewFormService_6", "tdc-sucp-business")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            Map<String, Object> row = new HashMap<>(8);
            // A row with no message counts as operable and gets a null reason.
            String reason = reasons.get(i);
            row.put("isoperable", reason == null ? ResManager.loadKDString("是", "CandidateBatchNewFormService_7", "tdc-sucp-business")
                    : ResManager.loadKDString("否", "CandidateBatchNewFormService_8", "tdc-sucp-business"));
            row.put("cannotoperatereason", reason);
            row.put("name", dataEntities[i].getString("employee.name"));
            row.put("number", dataEntities[i].getString("employee.empnumber"));
            row.put("target", dataEntities[i].getString("target.name"));
            rows.add(row);
        }
        // Counts distinct rows with at least one message, not messages: with 5 rows and 3 messages
        // spread over rows 0 and 2, the page shows 3 operable and 2 skipped.
        int fail = reasons.size();
        return ConfirmPageUtil.getBatchConfirmPage(
                ResManager.loadKDString("共存在{0}个候选人，其中：", "CandidateBatchNewFormService_9", "tdc-sucp-business", dataEntities.length),
                String.valueOf(dataEntities.length - fail),
                save ? ResManager.loadKDString("符合条件，可保存：", "CandidateBatchNewFormService_10", "tdc-sucp-business")
                        : ResManager.loadKDString("符合条件，可提交：", "CandidateBatchNewFormService_16", "tdc-sucp-business"),
                String.valueOf(fail),
                ResManager.loadKDString("不符合条件，将为你跳过：", "CandidateBatchNewFormService_11", "tdc-sucp-business"),
                ResManager.loadKDString("确定要继续吗？", "CandidateBatchNewFormService_12", "tdc-sucp-business"),
                save ? ResManager.loadKDString("保存操作确认数据", "CandidateBatchNewFormService_13", "tdc-sucp-business")
                        : ResManager.loadKDString("提交操作确认数据", "CandidateBatchNewFormService_17", "tdc-sucp-business"),
                rows, head);
    }
}
