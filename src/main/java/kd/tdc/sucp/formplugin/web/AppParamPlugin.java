/*
 * Keeps the default-level combo consistent with the maximum-level field: before binding and after
 * every property change, setDefaultLevelRange reads both values as integers, lowers the default to
 * the maximum when it is larger, and rebuilds the combo's items. Before binding, the default combo
 * is also made required.
 */
package kd.tdc.sucp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 应用参数插件，用于设置级别范围
 **/
public final class AppParamPlugin extends AbstractFormPlugin {
    private static final String MAP_LEVEL_MAX = "maplevelmax";
    private static final String MAP_LEVEL_DEFAULT = "mapleveldefault";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        setDefaultLevelRange();
        ComboEdit mapLevelDefault = this.getControl(MAP_LEVEL_DEFAULT);
        mapLevelDefault.setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        setDefaultLevelRange();
    }

    /**
     * 设置默认级别范围
     */
    private void setDefaultLevelRange() {
        int mapLevelMax = Integer.parseInt(getModel().getValue(MAP_LEVEL_MAX).toString());
        Object levelDefault = getModel().getValue(MAP_LEVEL_DEFAULT);
        int mapLevelDefault = levelDefault == null || levelDefault.toString().isEmpty()
                ? 0 : Integer.parseInt(levelDefault.toString());
        // Example: a maximum of 5 and a default of 7 set the default to 5; equal or smaller
        // defaults, and an empty one, are left unchanged.
        if (mapLevelDefault > mapLevelMax) {
            getModel().setValue(MAP_LEVEL_DEFAULT, mapLevelMax);
        }
        List<ComboItem> items = new ArrayList<>(mapLevelMax);
        // 2-maxLevel
        IntStream.rangeClosed(2, mapLevelMax).forEach(level -> {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(level + "");
            comboItem.setCaption(new LocaleString(level + ""));
            items.add(comboItem);
        });
        ComboEdit mapLevelDefaultEdit = this.getControl(MAP_LEVEL_DEFAULT);
        mapLevelDefaultEdit.setComboItems(items);
    }
}
