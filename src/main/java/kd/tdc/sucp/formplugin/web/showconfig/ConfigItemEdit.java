/*
 * Child editor for one group of display items, opened in a container with a type parameter.
 * afterCreateNewData copies the parent form's entry rows of that type into this form's entry,
 * keeping each parent row's seq in parseq. afterBindData then shows the preview form
 * sucp_configpreview in flexpanelap2. Edits to itemchoosed, itemshowname and remark are written
 * back to the parent row at parseq - 1, and at least one item must stay chosen. The toolbar reset
 * restores each row's default choice and clears names and remarks.
 */
package kd.tdc.sucp.formplugin.web.showconfig;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 人才展示 配置项 子页面
 **/
public final class ConfigItemEdit extends HRDataBaseEdit {
    /** 工具栏标识 */
    private static final String TOOLBARAP = "advcontoolbarap";
    /** 重置按钮标识 */
    private static final String ITEMAP_RESUME = "resumeitemap";
    /** 卡片栏标识 */
    private static final String FLEXPANELAP2 = "flexpanelap2";
    /** 父页面分录序号 */
    private static final String PARSEQ = "parseq";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this listener itemClick never fires for toolbar buttons, so the reset would do
        // nothing.
        addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case ITEMAP_RESUME:
                resumeDefault();
                break;

            default:
                break;
        }
    }

    /**
     * 预览界面
     */
    private void previewPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The chosen items reach the preview as a Base64-serialized list under the key cardList,
        // which ConfigPreviewFormPlugin decodes; both sides must use the same key and list-of-maps
        // shape.
        List<Map<String, Object>> list = chooseData();
        // 表单里自定义参数，传入选中的展示项
        formShowParameter.setCustomParam("cardList", SerializationUtils.serializeToBase64(list));
        formShowParameter.setFormId("sucp_configpreview");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setTargetKey(FLEXPANELAP2);
        openStyle.setShowType(ShowType.InContainer);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 封装数据
     * 
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> chooseData() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> preList = Lists.newArrayListWithExpectedSize(entry.size());
        // Only rows with itemchoosed set become cards. Each map holds just itemname: the custom
        // show name when it is non-empty, otherwise the item name. A row named Age with an empty
        // show name gives {itemname=Age}. If nothing is chosen the list is empty.
        for (DynamicObject row : entry) {
            if (!row.getBoolean("itemchoosed")) {
                continue;
            }
            Map<String, Object> preMap = Maps.newHashMapWithExpectedSize(1);
            preMap.put("itemname", HRStringUtils.isEmpty(row.getString("itemshowname")) ? row.getString("itemname") : row.getString("itemshowname"));
            preList.add(preMap);
        }
        return preList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 取到基本信息类型
        String type = (String)formShowParameter.getCustomParam("type");
        // A missing type parameter gives null; since equals(null) is false, no parent row matches
        // and the entry stays empty.
        setEntryVal(type);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the rows copied in afterCreateNewData are bound, so the first preview already
        // reflects the copied choices.
        previewPage();
    }

    private void setEntryVal(String type) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Existing rows are dropped first so that reloading never duplicates rows.
        model.deleteEntryData("entryentity");
        model.beginInit();
        // The fields added here must stay in the same order as the values in each addRow array
        // below, or values land in the wrong columns.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("itemnumber");
        setter.addField("itemname");
        setter.addField("itemshowname");
        setter.addField("itemchoosed");
        setter.addField("defaultchoosed");
        setter.addField("remark");
        setter.addField("type");
        setter.addField("parseq");
        // Rows come from the parent view's entry, not from storage, so this form needs a parent
        // view that carries these fields.
        DynamicObjectCollection entryentity =
            this.getView().getParentView().getModel().getEntryEntity("entryentity");
        for (DynamicObject parentRow : entryentity) {
            if (parentRow.getString("type").equals(type)) {
                // Multilingual fields are reduced to their current-locale text. The parent's seq
                // is stored as parseq so later edits can find the parent row.
                setter.addRow(new Object[] {parentRow.getString("itemnumber"), parentRow.getLocaleString("itemname").getLocaleValue(),
                    parentRow.getLocaleString("itemshowname").getLocaleValue(), parentRow.getString("itemchoosed"), parentRow.getString("defaultchoosed"),
                    parentRow.getLocaleString("remark").getLocaleValue(), parentRow.getString("type"), parentRow.getInt("seq")});
            }
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // The rows were created in one batch inside the model's init bracket, so the grid is
        // refreshed explicitly.
        getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 展示字段 记录表单 进行修改
        if (HRStringUtils.equals("itemchoosed", name)) {
            // handleLastChoose counts after the change is applied, so a count of zero means this
            // edit unchecked the last chosen row. In that case the old value is restored and
            // nothing is synced to the parent.
            boolean isLast = this.handleLastChoose(e);
            if (isLast) {
                return;
            }
            // Only the first changed row is read; its parseq locates the matching parent row.
            int seq = e.getChangeSet()[0].getDataEntity().getInt(PARSEQ);
            // 同步修改主页面对应行
            IFormView parentView = this.getView().getParentView();
            parentView.getModel().setValue("itemchoosed", e.getChangeSet()[0].getNewValue(), seq - 1);
            // 将视图状态同步到主页面
            getView().sendFormAction(parentView);
            // The preview is rebuilt from the current entry, so it follows every choice change.
            previewPage();
            return;
        }
        // 展示名称
        if (HRStringUtils.equals("itemshowname", name)) {
            int seq = e.getChangeSet()[0].getDataEntity().getInt(PARSEQ);
            // The new value of a multilingual field is a locale collection; getLocalName reduces
            // it to current-locale text, and a null result is written to the parent as is.
            String displayName = getLocalName(e, "itemshowname");
            this.getView().getParentView().getModel().setValue("itemshowname", displayName, seq - 1);
            this.getView().getParentView().updateView("entryentity");
            // The preview shows the display names, so it is rebuilt after a rename too.
            previewPage();
            return;
        }
        // 备注
        if (HRStringUtils.equals("remark", name)) {
            int seq = e.getChangeSet()[0].getDataEntity().getInt(PARSEQ);
            String remark = getLocalName(e, "remark");
            this.getView().getParentView().getModel().setValue("remark", remark, seq - 1);
            this.getView().getParentView().updateView("entryentity");
        }
    }

    private String getLocalName(final PropertyChangedArgs e, final String field) {
        // The lookup steps each return null when a piece is missing: no collection, no locale id
        // property, an empty current locale, or no item. Otherwise the item for the current locale
        // id supplies the text of field.
        LocaleDynamicObjectCollection localeDyCollection =
            (LocaleDynamicObjectCollection)e.getChangeSet()[0].getNewValue();
        if (localeDyCollection == null) {
            return null;
        }
        IDataEntityProperty localeProperty = localeDyCollection.getLocaleIdProperty();
        if (localeProperty == null) {
            return null;
        }
        String currentLocaleValue = (String)localeDyCollection.getCurrentLocaleValue(localeProperty);
        if (HRStringUtils.isEmpty(currentLocaleValue)) {
            return null;
        }
        DynamicObject displayNameDy = localeDyCollection.getOrCreateItemByLocaleId(currentLocaleValue);
        if (displayNameDy == null) {
            return null;
        }
        return displayNameDy.getString(field);
    }

    /**
     * 处理展示最后一条报错
     */
    private boolean handleLastChoose(final PropertyChangedArgs e) {
        boolean isLast = false;
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Counts the rows still chosen, including the value just changed.
        long chosenCount = entry.stream().filter(o -> o.getBoolean("itemchoosed")).count();
        if (chosenCount == 0) {
            // Puts the previous value back on the same row so the entry keeps at least one chosen
            // item.
            this.getModel().setValue("itemchoosed", e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getRowIndex());
            this.getView().showTipNotification(ResManager.loadKDString("请至少展示一个。",
                    "ConfigItemEdit_0", "tdc-sucp-formplugin",
                    new Object[0]));
            isLast = true;
        }
        return isLast;
    }

    /**
     * 重置默认
     */
    private void resumeDefault() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Rows chosen by default are chosen first, so no step of the reset leaves nothing chosen.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            if (row.getBoolean("defaultchoosed") && !row.getBoolean("itemchoosed")) {
                this.getModel().setValue("itemchoosed", true, i);
            }
        }
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            // The show name and remark are cleared and the choice is reset to defaultchoosed, row
            // by row by index.
            this.getModel().setValue("itemshowname", null, i);
            this.getModel().setValue("itemchoosed", row.getBoolean("defaultchoosed"), i);
            this.getModel().setValue("remark", null, i);
        }
        this.getView().updateView("entryentity");
    }
}
