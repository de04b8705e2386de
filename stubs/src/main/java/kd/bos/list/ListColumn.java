// Stand-in for the platform's ListColumn, written from this project's calls; not the real thing.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn {
    private String key;
    private LocaleString caption;
    private String listFieldKey;
    private String fieldName;
    private int visible = 63;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
