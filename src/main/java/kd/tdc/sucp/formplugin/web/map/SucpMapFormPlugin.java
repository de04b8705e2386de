/*
 * Drives the succession map page, which draws organization nodes in a custom control and talks to
 * it through custom events. The page cache holds the current root organization ("orgId") and depth
 * ("levelNum"). Each map event writes these two keys and then rebuilds the node tree from them.
 * After binding, if the user has permission, the initial tree is sent with eventName "init". Later
 * rebuilds reply with their own eventName and eventStatus "update". The control can also open and
 * close a modal organization filter. That filter writes "orgId" into this cache and triggers the
 * "refreshorg" operation, which rebuilds the map and closes the filter.
 */
package kd.tdc.sucp.formplugin.web.map;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;
import kd.tdc.sucp.business.application.service.posmap.SucpMapApplicationSercice;
import kd.tdc.sucp.common.entity.KeyPositionInfo;
import kd.tdc.sucp.common.entity.SucpMapOrgNode;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * @Description 地图分析
 */
public final class SucpMapFormPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(SucpMapFormPlugin.class);

    /**
     * IFRAME 控件
     */
    private static final String CUSTOM_CONTROL_AP = "customcontrolap";
    /**
     * 页面缓存 - 组织id
     */
    private static final String CACHEKEY_ORGID = "orgId";
    /**
     * 页面缓存 - 组织层级
     */
    private static final String CACHEKEY_LEVELNUM = "levelNum";

    /**
     * The permission check runs before the map is built: without the right, only an error
     * notification is shown and the custom control gets no data.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 权限校验
        if (!checkPermission()) {
            String message = ResManager.loadKDString(
                    "无查询继任地图的权限，请联系管理员。"
                    , "SucpMapFormPlugin_0", "tdc-sucp-formplugin", new Object[0]
            );
            getView().showErrorNotification(message);
            return;
        }

        initMap();
    }

    /**
     * Checks the current user against the app id from the show parameter, entity "sucp_map" and a
     * fixed permission item id.
     */
    private boolean checkPermission() {
        String appNum = this.getView().getFormShowParameter().getCheckRightAppId();
        String entityName = "sucp_map";
        String permItemId = "47150e89000000ac";
        return PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), appNum, entityName, permItemId);
    }

    /**
     * 地图初始化
     */
    private void initMap() {
        // Builds the first payload from whatever the page cache holds when the page binds, and
        // additionally sends the map-wide settings (max level, default level, last-level show
        // type, successor count flag).
        SucpMapApplicationSercice sucpMapAppService = SucpMapApplicationSercice.getInstance();
        // 默认显示的层级
        int defaultLevel  = sucpMapAppService.getDefaultLevel();
        long orgId = SucpObjectUtils.getLongValOfObject(getPageCache().get(CACHEKEY_ORGID));
        int levelNum = SucpObjectUtils.getIntValOfObject(getPageCache().get(CACHEKEY_LEVELNUM));
        long start = System.currentTimeMillis();
        // 构建组织节点
        Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> orgNodes = sucpMapAppService.getOrgNode(
                orgId, levelNum == 0 ? defaultLevel : levelNum);
        // Key position base info is loaded for the node list in item2 before the root node item1
        // is put in the payload.
        sucpMapAppService.loadKeyPositionBaseInfo(orgNodes.item2);
        try {
            CustomControl customControl = getControl(CUSTOM_CONTROL_AP);
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("data", orgNodes.item1);
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("maxLevel", sucpMapAppService.getMaxLevel());
            resultData.put("defaultLevel", sucpMapAppService.getDefaultLevel());
            resultData.put("lastLevelShowType"
                    , sucpMapAppService.getLastLevelShowType());
            resultData.put("isShowSucCount"
                    , sucpMapAppService.getIsShowSucCount());
            // "init" marks the first payload. Every later reply from this plugin uses eventStatus
            // "update" with its own eventName.
            resultData.put("eventName", "init");
            resultData.put("eventStatus", "init");
            customControl.setData(resultData);
        } catch (Exception e) {
            LOGGER.error("initMap failed", e);
            throw new KDBizException(e.getMessage());
        }
        // The log shows the cached level, so it prints 0 even when the default level was used.
        LOGGER.info("orgId:{}, levelNum:{}, cost time:{}"
                , orgId, levelNum, (System.currentTimeMillis() - start));
    }

    /**
     * IFRAME 消息通知
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        // Dispatches on eventName. Map rebuild replies always go to CUSTOM_CONTROL_AP, while card
        // and post-detail replies go back to the control that raised the event.
        String controlKey = args.getKey();
        String eventName = args.getEventName();
        String eventArgs = args.getEventArgs();
        LOGGER.info("controlKey:{}, eventName:{}", controlKey, eventName);
        // The control's events get the same permission check as the first map, and no data
        // without it.
        if (!checkPermission()) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "无查询继任地图的权限，请联系管理员。", "SucpMapFormPlugin_0", "tdc-sucp-formplugin", new Object[0]));
            return;
        }

        // iframe 请求打开组织筛选框
        if (HRStringUtils.equals(eventName, "openOrgFilter")) {
            openOrgFilterForm();
        } else if (HRStringUtils.equals(eventName, "closeOrgFilter")) {
            // iframe 请求关闭组织筛选框
            closeOrgFilterForm();
        }
        // 重新设置为根组织
        else if (HRStringUtils.equals(eventName, "setRootOrg")) {
            Map<String, Object> varMap = (Map<String, Object>)
                    SerializationUtils.fromJsonString(eventArgs, Map.class);
            // Re-rooting uses the parent id of the current organization, so the map moves one
            // level up. The cached levelNum is left unchanged.
            String orgId = SucpObjectUtils.getStringValOfObject(varMap.get("currentOrgParentId"));
            getPageCache().put("orgId", orgId);
            setRootOrg();
        } else if (HRStringUtils.equals(eventName, "setLevelNum")) {
            // 层级选择
            Map<String, Object> varMap = (Map<String, Object>)
                    SerializationUtils.fromJsonString(eventArgs, Map.class);
            String levelNum = SucpObjectUtils.getStringValOfObject(varMap.get("levelNum"));
            String rootId = SucpObjectUtils.getStringValOfObject(varMap.get("rootId"));
            // setLevelNum and drillingIn store the same two cache values. They differ only in
            // which rebuild runs, and therefore in the eventName of the reply.
            getPageCache().put("levelNum", levelNum);
            getPageCache().put("orgId", rootId);
            updateSearch();
        } else if (HRStringUtils.equals(eventName, "drillingIn")) {
            // 下钻
            Map<String, Object> varMap = (Map<String, Object>)
                    SerializationUtils.fromJsonString(eventArgs, Map.class);
            String levelNum = SucpObjectUtils.getStringValOfObject(varMap.get("levelNum"));
            String rootId = SucpObjectUtils.getStringValOfObject(varMap.get("rootId"));
            getPageCache().put("levelNum", levelNum);
            getPageCache().put("orgId", rootId);
            drillingIn();
        }
        else if (HRStringUtils.equals(eventName, "showcard_iframe")) {
            // 跳转卡片显示
            Map<String, Object> data = (Map<String, Object>)
                    SerializationUtils.fromJsonString(eventArgs, Map.class);
            String type = SucpObjectUtils.getStringValOfObject(data.get("type"));

            // When no show config exists, cards of every type are shown. Otherwise configrole acts
            // as a set of allowed types checked with contains. For example, configrole "01" allows
            // types "0" and "1", while configrole "1" with type "0" returns without any reply to
            // the control.
            DynamicObject showConfig = ShowConfigApplicationService.getInstance().selectConfig();
            if(showConfig!=null){
                String configrole = showConfig.getString("configrole");
                boolean showIncumbent = HRStringUtils.isNotEmpty(configrole) &&  configrole.contains("0"); //是否显示在岗
                boolean showSuccessor = HRStringUtils.isNotEmpty(configrole) &&  configrole.contains("1"); //是否显示继任
                if(HRStringUtils.equals(type, "0") && !showIncumbent){
                    return;
                }
                if(HRStringUtils.equals(type, "1") && !showSuccessor){
                    return;
                }
            }
            // Both ids are appended to the talent card URL as plain query parameters. The reply
            // gives the control only this URL to open.
            long employeeId = SucpObjectUtils.getLongValOfObject(data.get("employeeId"));
            //智能卡关联人才档案
            long talentFileId = SucpObjectUtils.getLongValOfObject(data.get("talentFileId"));
            String url = new StringBuilder(UrlService.getDomainContextUrl())
                    .append("?formId=sucp_talentcard")
                    .append("&employee=")
                    .append(employeeId)
                    .append("&type=")
                    .append(type)
                    .append("&talentFileId=")
                    .append(talentFileId)
                    .toString();
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(16);
            resultData.put("code" , "200");
            Map<String, Object> urlData = Maps.newHashMapWithExpectedSize(2);
            urlData.put("url", url);
            resultData.put("data" , urlData);
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("eventName", "showcard_iframe");
            resultData.put("eventStatus", "update");
            CustomControl customControl = getControl(controlKey);
            customControl.setData(resultData);
        } else if (HRStringUtils.equals(eventName, "loadPostDetail")) {
            // 获取岗位详细信息
            Map<String, Object> data = (Map<String, Object>)
                    SerializationUtils.fromJsonString(eventArgs, Map.class);
            long keyPositionId = SucpObjectUtils.getLongValOfObject(data.get("keyPositionId"));
            SucpMapApplicationSercice sucpMapAppService = SucpMapApplicationSercice.getInstance();
            KeyPositionInfo dto = sucpMapAppService.loadKeyPositionDetail(keyPositionId);
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(16);
            // A missing key position still gets a reply, with code "404" and a localized error
            // instead of data, so the control always receives a response.
            if (dto == null) {
                resultData.put("code" , "404");
                resultData.put("error", ResManager.loadKDString(
                        "关键岗位不存在", "SucpMapFormPlugin_1", "tdc-sucp-formplugin", new Object[0]));
            } else {
                resultData.put("code" , "200");
                resultData.put("data", dto);
            }
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("eventName", "loadPostDetail");
            resultData.put("eventStatus", "update");
            CustomControl customControl = getControl(controlKey);
            customControl.setData(resultData);
        }
    }

    /**
     * 打开组织筛选框
     */
    private void openOrgFilterForm() {
        // Opens the filter form as a modal and records its page id, taken from the parameter after
        // showForm, so that closeOrgFilterForm can find the view later.
        getView().showLoading(new LocaleString());
        FormShowParameter param = new FormShowParameter();
        param.setFormId("sucp_maporgfilter");
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
        // 记录组织筛选页面的视图标识
        getView().getPageCache().put("orgFilterPageId", param.getPageId());
        getView().hideLoading();
    }

    /**
     * 关闭组织筛选框
     */
    private void closeOrgFilterForm() {
        // An empty id means the filter was never opened from this page, so closing does nothing.
        String orgFilterPageId = getView().getPageCache().get("orgFilterPageId");
        if (HRStringUtils.isNotEmpty(orgFilterPageId)) {
            IFormView orgFilterView = getView().getView(orgFilterPageId);
            if (orgFilterView != null) {
                orgFilterView.close();
                // 需要调用 sendFormAction(诸如隐藏关闭等类似操作)
                getView().sendFormAction(orgFilterView);
            }
        }
    }

    /**
     * 操作事件 刷新组织
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // "refreshorg" is invoked by the filter dialog after it writes the chosen "orgId" into
        // this page cache. The cached levelNum is kept.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 刷新组织
        if (HRStringUtils.equals(operateKey, "refreshorg")) {
            // The map is rebuilt first and the filter is closed afterwards, so the dialog stays
            // open if the rebuild throws.
            updateSearch();
            // 关闭组织节点选择页面
            closeOrgFilterForm();
        }
    }


    /**
     * Rebuilds the tree for the root and level just cached by the drillingIn event, and replies
     * with eventName "drillingIn", code "200" and success true.
     */
    private void drillingIn() {
        this.getView().showLoading(new LocaleString());
        long orgId = SucpObjectUtils.getLongValOfObject(getPageCache().get(CACHEKEY_ORGID));
        int levelNum = SucpObjectUtils.getIntValOfObject(getPageCache().get(CACHEKEY_LEVELNUM));

        long start = System.currentTimeMillis();
        SucpMapApplicationSercice sucpMapAppService = SucpMapApplicationSercice.getInstance();
        int defaultLevel  = sucpMapAppService.getDefaultLevel();

        // 构建组织节点
        Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> orgNodes = sucpMapAppService.getOrgNode(
                orgId, levelNum == 0 ? defaultLevel  : levelNum);
        sucpMapAppService.loadKeyPositionBaseInfo(orgNodes.item2);
        try {
            CustomControl customControl = getControl(CUSTOM_CONTROL_AP);
            Map<String, Object> resultData = new HashMap<>(6);
            resultData.put("data", orgNodes.item1);
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("eventName", "drillingIn");
            resultData.put("eventStatus", "update");
            resultData.put("code" , "200");
            resultData.put("success" , true);
            customControl.setData(resultData);
        } catch (Exception e) {
            LOGGER.error("drillingIn failed", e);
            throw new KDBizException(e.getMessage());
        }
        LOGGER.info("orgId:{}, levelNum:{}, cost time:{}"
                , orgId, levelNum, (System.currentTimeMillis() - start));
        this.getView().hideLoading();
    }

    /**
     * Rebuilds the tree for the parent organization cached by the setRootOrg event, and replies
     * with eventName "setRootOrg". A level of 0 again falls back to the default.
     */
    private void setRootOrg() {
        this.getView().showLoading(new LocaleString());
        long orgId = SucpObjectUtils.getLongValOfObject(getPageCache().get(CACHEKEY_ORGID));
        int levelNum = SucpObjectUtils.getIntValOfObject(getPageCache().get(CACHEKEY_LEVELNUM));

        long start = System.currentTimeMillis();
        SucpMapApplicationSercice sucpMapAppService = SucpMapApplicationSercice.getInstance();
        int defaultLevel  = sucpMapAppService.getDefaultLevel();
        // 构建组织节点
        Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> orgNodes = sucpMapAppService.getOrgNode(
                orgId, levelNum == 0 ? defaultLevel  : levelNum);
        sucpMapAppService.loadKeyPositionBaseInfo(orgNodes.item2);
        try {
            CustomControl customControl = getControl(CUSTOM_CONTROL_AP);
            Map<String, Object> resultData = new HashMap<>(6);
            resultData.put("data", orgNodes.item1);
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("eventName", "setRootOrg");
            resultData.put("eventStatus", "update");
            resultData.put("code" , "200");
            resultData.put("success" , true);
            customControl.setData(resultData);
        } catch (Exception e) {
            LOGGER.error("setRootOrg failed", e);
            throw new KDBizException(e.getMessage());
        }
        LOGGER.info("orgId:{}, levelNum:{}, cost time:{}"
                , orgId, levelNum, (System.currentTimeMillis() - start));
        getView().hideLoading();
    }

    /**
     * 更新地图
     */
    private void updateSearch() {
        // Shared rebuild for level changes and for the filter's refresh. It reads the cached root
        // and level and replies with eventName "searchData" and eventStatus "update".
        getView().showLoading(new LocaleString());
        long orgId = SucpObjectUtils.getLongValOfObject(getPageCache().get(CACHEKEY_ORGID));
        int levelNum = SucpObjectUtils.getIntValOfObject(getPageCache().get(CACHEKEY_LEVELNUM));

        long start = System.currentTimeMillis();
        SucpMapApplicationSercice sucpMapAppService = SucpMapApplicationSercice.getInstance();
        int defaultLevel  = sucpMapAppService.getDefaultLevel();

        // 构建组织节点
        Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> orgNodes = sucpMapAppService.getOrgNode(
                orgId, levelNum == 0 ? defaultLevel  : levelNum);
        // As in initMap, base info for the node list must be loaded before the root node is sent.
        sucpMapAppService.loadKeyPositionBaseInfo(orgNodes.item2);
        try {
            CustomControl customControl = getControl(CUSTOM_CONTROL_AP);
            Map<String, Object> resultData = new HashMap<>(6);
            resultData.put("data", orgNodes.item1);
            resultData.put("timeStamp", System.currentTimeMillis());
            resultData.put("eventName", "searchData");
            resultData.put("eventStatus", "update");
            resultData.put("code" , "200");
            resultData.put("success" , true);
            customControl.setData(resultData);
        } catch (Exception e) {
            LOGGER.error("updateSearch failed", e);
            throw new KDBizException(e.getMessage());
        }
        LOGGER.info("orgId:{}, levelNum:{}, cost time:{}"
                , orgId, levelNum, (System.currentTimeMillis() - start));
        // The loading mask opened at the start of the rebuild is closed only on this normal return
        // path.
        getView().hideLoading();
    }
}
