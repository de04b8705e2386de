/*
 * Turns the failure lists from a batch key position create into messages and counts for the batch
 * add page. The caller supplies failIds and enableIds in resultMap. The method caches failIds on
 * the page, then writes counts and messages back into the same map for the caller to use.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 批量新增关键岗位的校验结果处理：已停用或已是当前关键岗位的岗位（职位）不新增
 */
public class CreateKeyPosBatchFormService {

    /**
     * 把失败的岗位（职位）id 写入页面缓存 "failIds"（无失败时为空列表），有失败时在 resultMap 中补充
     * somefailend、failMsgList、allRowsSize、successSize；全部失败时在当前页面显示结果并返回 false
     */
    @SuppressWarnings("unchecked")
    public boolean handleFormValidateResult(int rowCount, Map<Long, DynamicObject> existKeyPosMap,
            Map<String, Object> resultMap, FormOperate formOperate, AbstractFormPlugin plugin) {
        List<Long> failIds = (List<Long>) resultMap.get("failIds");
        List<Long> enableIds = (List<Long>) resultMap.get("enableIds");
        // Written even when the list is empty, so a list left from an earlier run is replaced.
        plugin.getPageCache().put("failIds", SerializationUtils.serializeToBase64(new ArrayList<>(failIds)));
        if (failIds.isEmpty()) {
            return true;
        }
        // 明细行的岗位（职位）id 到名称
        String sign = "sucp_batchaddpos".equals(plugin.getModel().getDataEntityType().getName()) ? "position" : "job";
        Map<Long, String> names = plugin.getModel().getEntryEntity("entryentity").stream()
                .collect(Collectors.toMap(row -> row.getLong(sign + ".id"), row -> row.getString("name"), (v1, v2) -> v1));
        List<String> failMsgList = new ArrayList<>(failIds.size());
        for (Long id : failIds) {
            // An id listed in enableIds gets the disabled message; any other failed id is reported
            // as already being the key position found in existKeyPosMap.
            if (enableIds.contains(id)) {
                failMsgList.add(ResManager.loadKDString("“{0}”已停用，不能设为关键岗位。", "CreateKeyPosBatchFormService_0",
                        "tdc-sucp-business", names.get(id)));
            } else {
                failMsgList.add(ResManager.loadKDString("“{0}”已是关键岗位“{1}”。", "CreateKeyPosBatchFormService_1",
                        "tdc-sucp-business", names.get(id), existKeyPosMap.get(id).getString("name")));
            }
        }
        resultMap.put("somefailend", Boolean.TRUE);
        resultMap.put("failMsgList", failMsgList);
        resultMap.put("allRowsSize", rowCount);
        resultMap.put("successSize", rowCount - failIds.size());
        // With 5 rows and 2 failures, successSize is 3 and true is returned; with 2 rows and 2
        // failures, the result is shown here and false is returned.
        if (failIds.size() < rowCount) {
            return true;
        }
        // 全部失败：没有可新增的行，页面保留以便调整
        new FormCommonService().showBosDefaultOperationResult(ResManager.loadKDString("共{0}条单据，创建成功{1}条，失败{2}条",
                "CreateKeyPosBatchFormService_2", "tdc-sucp-business", rowCount, 0, failIds.size()), failMsgList, plugin.getView());
        return false;
    }
}
