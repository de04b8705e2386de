// Part of the stand-in host (not the platform): the platform's operation result page (bos_operationresult).
package host;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Shows the title an operation result page is opened with, then each of its messages. */
public class OperationResultPage extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        FormView view = (FormView) getView();
        view.record("data", parameter.getCustomParam("operateName") + ": " + parameter.getCustomParam("title"));
        Object messages = parameter.getCustomParam("errorMsg");
        if (messages instanceof List) {
            ((List<?>) messages).forEach(message -> view.record("error", String.valueOf(message)));
        }
    }
}
