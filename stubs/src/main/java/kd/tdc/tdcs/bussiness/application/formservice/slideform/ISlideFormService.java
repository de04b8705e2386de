// Stand-in for the talent module's ISlideFormService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.formservice.slideform;

import java.util.Map;

import host.FormView;
import host.Session;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * A form slid in at the side of a page. The parameters of a slide are kept in one store of the
 * session, keyed by the slide's form id, whichever service wrote them; the slide reads them once
 * the client tells it it is shown ("afterShowSlideBill"), and when the slide collapses the client
 * tells it "sideslippingFlex".
 */
public interface ISlideFormService {
    /** Slides the form in at the side of the view, in place of the slide the view showed. */
    default void showSlideForm(String formId, IFormView view) {
        Session.get().views().stream().filter(v -> v.getParentView() == view
                && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.Floating).forEach(FormView::close);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
        FormView slide = Session.get().view(parameter.getPageId());
        Session.get().later(() -> slide.customEvent("afterShowSlideBill", null, null));
    }

    default void setSlideFormCustomParam(String formId, Map<String, Object> params) {
        Session.get().slideParams.put(formId, params);
    }

    default Map<String, Object> getSlideFormCustomParam(String formId) {
        return Session.get().slideParams.get(formId);
    }

    /** Collapses the slide, then forgets its parameters. */
    default void closeSlideFormCustomParam(String formId, IFormView view) {
        ((FormView) view).customEvent("sideslippingFlex", null, null);
        cleanSlideFormCustomParam(formId);
        view.close();
    }

    default void cleanSlideFormCustomParam(String formId) {
        Session.get().slideParams.remove(formId);
    }
}
