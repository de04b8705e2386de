/*
 * Builds a dialog of radio buttons at load time. The options come from a Base64-serialized map of
 * id to name passed as "posrequire". All buttons are bound to the "radiogroupfield" group, the
 * first id is preselected, and on OK the chosen id is returned to the parent page before the
 * dialog closes. loadCustomControlMetas and beforeBindData each deserialize the same parameter on
 * their own. Each button's key and value are the map's id, so the group field holds the selected
 * id.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 根据传入的选项动态生成单选项，确认后将所选项id返回父页面
 */
public final class PositionRequireFormPlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(PositionRequireFormPlugin.class);

    /**
     * 动态添加组件所在的父面板
     */
    private static final String PANEL_KEY = "flexpanelap";

    /**
     * radiogroup组件的标识
     */
    private static final String RADIOGOUP_KEY = "radiogroupfield";

    /**
     * 确认按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * require下拉字段标识
     */
    private static final String REQUIRE_COMBO = "require";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what routes its clicks to click().
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        String requireJson = (String) formShowParameter.getCustomParam("posrequire");

        // A missing or empty map adds no controls, leaving the panel empty.
        Map<Long, String> map = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(requireJson);
        if (CollectionUtils.isEmpty(map)) {
            return;
        }

        //创建面板
        FlexPanelAp panel = createPanel(map);

        // This entry describes the items for the panel keyed "flexpanelap" and is added to the
        // event's item list.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", PANEL_KEY);

        List<Map<String, Object>> items = (List<Map<String, Object>>) panel.createControl().get("items");
        // Each generated item of type "radio" is given the group "radiogroupfield", so the buttons
        // write their value to that one field.
        for (Map<String, Object> item : items) {
            Map<String, Object> subItem = (Map<String, Object>) item.get("item");
            String type = (String) subItem.get("type");
            if (HRStringUtils.equals(type, "radio")) {
                subItem.put("group", RADIOGOUP_KEY);
            }
        }
        mapHead.put("items", items);
        e.getItems().add(mapHead);
    }

    private FlexPanelAp createPanel(Map<Long, String> map) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setId(PANEL_KEY);
        panel.setKey(PANEL_KEY);


        // The counter starts at 1. With three entries, the strings "number1" to "number3" are
        // passed to modifyStyle in the map's iteration order.
        int i = 0;
        for (Map.Entry<Long, String> entry : map.entrySet()) {
            i++;
            // The Long key becomes the String id and key of both the FieldAp and its RadioField.
            FieldAp radioField =  getRadioField(String.valueOf(entry.getKey()), entry.getValue());

            //设置字段位置
            panel.getItems().add(modifyStyle(radioField, 8, "number" + i));

        }

        return panel;
    }

    private FieldAp getRadioField(String id, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(id);
        fieldAp.setKey(id);
        StringBuilder stringBuffer = new StringBuilder(name);
        String appendName = stringBuffer.toString();

        fieldAp.setName(new LocaleString(appendName));
        fieldAp.setFieldFontSize(14);
        fieldAp.setFireUpdEvt(true);

        RadioField rf = new RadioField();
        rf.setId(id);
        rf.setKey(id);
        rf.setName((new LocaleString(name)));

        //将记录的id也设置给单选项，用于后续传递所选项的id
        rf.setItems(id);

        fieldAp.setField(rf);
        return fieldAp;
    }

    /**
     * The top and bottom margins use integer division. With length 8, 100/8 is 12, and 12 - 15
     * gives "-3px" for each.
     */
    private FieldAp modifyStyle(FieldAp radioField, int length, String number){
        //设置整体margin
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setTop(100/length-15 + "px");
        margin.setBottom(100/length-15 + "px");
        radioField.setWidth(new LocaleString( "220px"));
        style.setMargin(margin);

        radioField.setFieldForeColor(number);
        radioField.setStyle(style);
        return radioField;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String requireJson = (String) formShowParameter.getCustomParam("posrequire");
        Map<Long, String> map = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(requireJson);
        if (CollectionUtils.isEmpty(map)) {
            return;
        }
        // Preselects the first key in the deserialized map's iteration order, so which option is
        // the default depends on that map's ordering.
        this.getModel().setValue(RADIOGOUP_KEY, map.keySet().iterator().next());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case BTN_OK:
                // The group value is the selected button's id, converted to Long and returned
                // under "id".
                Object value = this.getModel().getValue(RADIOGOUP_KEY);
                Long id = SucpObjectUtils.getLongValOfObject(value);

                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("id", id);
                getView().returnDataToParent(returnData);
                getView().close();
                break;
            default:
                break;
        }
    }
}
