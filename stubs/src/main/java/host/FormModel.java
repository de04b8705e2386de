// Part of the stand-in host (not the platform): a view's data model.
package host;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

final class FormModel extends AbstractFormDataModel {
    private final FormView view;

    FormModel(EntityType type, FormView view) {
        super(type);
        this.view = view;
    }

    @Override
    protected void firePropertyChanged(PropertyChangedArgs args) {
        view.plugins().forEach(p -> p.propertyChanged(args));
    }
}
