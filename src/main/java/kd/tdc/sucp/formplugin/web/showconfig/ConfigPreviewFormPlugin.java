/*
 * Renders the preview cards that the item editor passes in. afterBindData reads the Base64
 * cardList parameter, deserializes it into a list of maps, and hands it under the key data to the
 * custom control customcontrolap. An empty or missing parameter, or an empty list, leaves the
 * control without data.
 */
package kd.tdc.sucp.formplugin.web.showconfig;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @description 预览界面
 */
public final class ConfigPreviewFormPlugin extends HRDynamicFormBasePlugin {
    /** 日志 */
    private static final Log LOG = LogFactory.getLog(ConfigPreviewFormPlugin.class);
    /** 自定义控件预览标识 */
    private static final String CONTROL_CUSTOM = "customcontrolap";
    /** 数据加载事件 */
    private static final String CUSTOM_EVENT_LOAD_DATA = "load";
    /** 卡片操作事件 */
    private static final String CUSTOM_EVENT_EDIT_DATA = "editDimission";
    /** 容器初始化 */
    private static final String CUSTOM_EVENT_STATUS_INIT = "init";
    /** 容器更新 */
    private static final String CUSTOM_EVENT_STATUS_UPDATE = "update";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 创建自定义控件的数据参数
        Map<String, Object> mapData = getCustomEventParams(CUSTOM_EVENT_LOAD_DATA, CUSTOM_EVENT_STATUS_INIT);
        // 取到卡片集合信息数据
        String cardListString = (String)formShowParameter.getCustomParam("cardList");
        // A missing cardList parameter ends here, before any deserialization, and the control
        // keeps whatever it had.
        if (HRStringUtils.isEmpty(cardListString)) {
            return;
        }
        // The cast assumes the sender serialized a List of Map<String, Object>, as
        // ConfigItemEdit.chooseData builds it.
        List<Map<String, Object>> cardList = (List<Map<String, Object>>)SerializationUtils.deSerializeFromBase64(cardListString);
        if (CollectionUtils.isEmpty(cardList)) {
            return;
        }
        // 设置data
        mapData.put("data", cardList);
        CustomControl customControl = this.getView().getControl(CONTROL_CUSTOM);
        // 设置自定义控件的数据
        customControl.setData(mapData);
    }

    /**
     * 创建事件参数集合，当前返回空集合
     * 
     * @param eventName
     *            事件名称
     * @param eventStatus
     *            事件状态
     * @return Map<String, Object> 参数集合
     */
    private Map<String, Object> getCustomEventParams(final String eventName, final String eventStatus) {
        // Returns a new mutable HashMap that afterBindData fills; the event name and status
        // arguments do not change the result.
        return Maps.newHashMap();
    }
}
