/*
 * Runs the organization filter dialog opened from the map page and hands the chosen organization
 * back to that page. A slide-bill custom event stores the parent page id in this view's cache. The
 * reset operation clears the organization field. The query operation writes the selected
 * organization's id into the parent page cache under "orgId" and calls the parent's "refreshorg"
 * operation, which rebuilds the map from that cached value.
 */
package kd.tdc.sucp.formplugin.web.map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * @Description 地图组织筛选插件
 */
public final class MapOrgFilterPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(MapOrgFilterPlugin.class);


    /**
     * 行政组织
     */
    private static final String FILED_ADMINORG = "adminorg";

    /**
     * 重置按钮
     */
    private static final String OPKEY_RESET = "reset";

    /**
     * 查询按钮
     */
    private static final String OPKEY_QUERY = "query";

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);

        // afterShowSlideBill 事件保存父视图的标识
        if ("afterShowSlideBill".equals(args.getKey())) {
            String eventArgs = args.getEventArgs();
            JSONObject eventArgsData = (JSONObject) SucpObjectUtils.getObjectFromJSONStr(eventArgs, JSONObject.class);
            String parentViewPageId = eventArgsData.getString("pageId");
            // Stored so that the query branch can still reach the map page when getParentView()
            // returns null.
            getView().getPageCache().put("parentPageId", parentViewPageId);
        } else if ("sideslippingFlex".equals(args.getKey())) {
            LOGGER.info("args.getEventArgs():{}", args.getEventArgs());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 重置
        if (HRStringUtils.equals(operateKey, OPKEY_RESET)) {
            // Reset clears only the organization field and sends nothing to the parent page.
            getModel().setValue(FILED_ADMINORG, null);
        } else if (HRStringUtils.equals(operateKey, OPKEY_QUERY)) {
            // 查询
            DynamicObject adminorg = getModel().getDataEntity().getDynamicObject(FILED_ADMINORG);
            // If no organization is selected, query does nothing: the parent keeps its current map
            // and this dialog stays open.
            if (adminorg != null) {
                IFormView parentView = getView().getParentView();

                // The direct parent is tried first; the page id cached from afterShowSlideBill is
                // the fallback.
                if (parentView == null) {
                    String parentPageId = getView().getPageCache().get("parentPageId");
                    //通过视图标识获取父视图
                    parentView = getView().getView(parentPageId);
                }
                if (parentView == null) {
                    LOGGER.info("parentView==null");
                } else {
                    // The key "orgId" must match the key the map page reads its root organization
                    // from; "refreshorg" reads it only after this put.
                    parentView.getPageCache().put("orgId", adminorg.getString("id"));
                    parentView.invokeOperation("refreshorg");
                    // The parent view was changed from this view's request, so its pending actions
                    // are sent to the client through this view.
                    getView().sendFormAction(parentView);
                }
            }
        }
    }

}
