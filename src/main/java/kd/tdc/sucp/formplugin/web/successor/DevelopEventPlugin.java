/*
 * Edits one development event in a child form and hands it back to the form that opened it. In
 * edit status, afterCreateNewData fills the new entity from the opener's custom parameters; in
 * every status it stamps the current user and time as modifier. After any operation, afterDoOperation returns the
 * whole data entity plus the entry row index the opener supplied, so the opener can put the event
 * back into the right row.
 */
package kd.tdc.sucp.formplugin.web.successor;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 发展事件
 */
public final class DevelopEventPlugin extends HRDynamicFormBasePlugin {

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    // Sized for the two entries below; the row index is echoed back untouched and is never read
    // here.
    Map<String, Object> toParentData = Maps.newHashMapWithExpectedSize(2);
    FormShowParameter showParameter = this.getView().getFormShowParameter();
    toParentData.put("key_event_data", this.getModel().getDataEntity());
    toParentData.put("key_event_entry_row", showParameter.getCustomParam("key_event_entry_row"));
    this.getView().returnDataToParent(toParentData);
  }

  /**
   * 新增分录数据后事件
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // Only edit status copies values in; a new event is stamped too, as the opener sorts its
    // events by modify time when their event times are equal.
    if (OperationStatus.EDIT == formShowParameter.getStatus()) {
      Map<String, Object> customParams = formShowParameter.getCustomParams();
      this.getModel().setValue("eventtime", customParams.get("eventtime"));
      this.getModel().setValue("eventname", customParams.get("eventname"));
      this.getModel().setValue("eventdesc", customParams.get("eventdesc"));
    }
    this.getModel().setValue("eventmodify", RequestContext.get().getCurrUserId());
    this.getModel().setValue("eventmodifydate", new Date());
  }

}
