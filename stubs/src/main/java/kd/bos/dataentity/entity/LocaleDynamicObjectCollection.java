// Stand-in for the platform's LocaleDynamicObjectCollection, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

/**
 * The texts of a multilingual field, one row per language ("localeid" and the field); a change of
 * such a field carries it. The stand-in speaks one language.
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    /** The language of the stand-in's user. */
    public static final String CURRENT_LOCALE = "zh_CN";
    private static final String LOCALE_ID = "localeid";

    public LocaleDynamicObjectCollection(EntityType rowType) {
        super(rowType, null);
    }

    /** The texts of a field holding one text in the current language. */
    public static LocaleDynamicObjectCollection of(String field, Object text) {
        EntityType rowType = new EntityType(field);
        rowType.getFields().put(LOCALE_ID, new FieldProp(LOCALE_ID, "text", null, null));
        rowType.getFields().put(field, new FieldProp(field, "text", null, null));
        LocaleDynamicObjectCollection texts = new LocaleDynamicObjectCollection(rowType);
        texts.getOrCreateItemByLocaleId(CURRENT_LOCALE).set(field, text == null ? null : text.toString());
        return texts;
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return getDynamicObjectType().getField(LOCALE_ID);
    }

    /** The value of a property for the current language; for the locale id property, the current language. */
    public Object getCurrentLocaleValue(IDataEntityProperty property) {
        return getOrCreateItemByLocaleId(CURRENT_LOCALE).get(property.getName());
    }

    public DynamicObject getOrCreateItemByLocaleId(String localeId) {
        for (DynamicObject row : this) {
            if (localeId.equals(row.getString(LOCALE_ID))) {
                return row;
            }
        }
        DynamicObject row = addNew();
        row.set(LOCALE_ID, localeId);
        return row;
    }
}
