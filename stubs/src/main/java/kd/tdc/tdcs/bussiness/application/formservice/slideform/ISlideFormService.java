// Stand-in for the talent module's ISlideFormService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.formservice.slideform;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/** Slide-out forms: shown beside a view, with custom parameters kept by form id (Java types kept). */
public interface ISlideFormService {
    /** The parameters stored for each slide form id. */
    Map<String, Map<String, Object>> SLIDE_PARAMS = new HashMap<>();

    default void showSlideForm(String formId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    default void setSlideFormCustomParam(String formId, Map<String, Object> params) {
        SLIDE_PARAMS.put(formId, new HashMap<>(params));
    }
}
