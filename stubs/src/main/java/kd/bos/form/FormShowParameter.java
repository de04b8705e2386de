// Stand-in for the platform's FormShowParameter, written from this project's calls; not the real thing.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

/** What to open and how; the page id is fixed when the parameter is made. */
public class FormShowParameter {
    private static final AtomicLong PAGES = new AtomicLong();

    private final String pageId = "page" + PAGES.incrementAndGet();
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean sendToClient;

    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The app whose rights are checked: the app the form belongs to (its id's prefix). */
    public String getCheckRightAppId() {
        // Derived here from the form id: "ab_cd_ef" gives "ab", and a null id or one with no
        // underscore gives null; the platform's parameter instead returns the app id set with
        // setCheckRightAppId.
        return formId != null && formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : null;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }
}
