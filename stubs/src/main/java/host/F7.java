// Part of the stand-in host (not the platform): the lookup (F7) a basedata field opens.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Opening fires beforeF7Select on the listeners of that field's edit and offers the records of the
 * referenced entity that its filters and the lookup list's filter leave ("[f7] field: id (name),
 * ..."). A pick of offered ids sets the field (firing propertyChanged), then fires afterF7Select;
 * when a listener set a close callback on the lookup's parameter, the picked rows go to that callback instead.
 */
public final class F7 {
    private final FormView view;
    private final BasedataEdit edit;
    private final FieldProp field;
    private final List<Long> offered;
    private final CloseCallBack callBack;

    private F7(FormView view, BasedataEdit edit, FieldProp field, List<Long> offered, CloseCallBack callBack) {
        this.view = view;
        this.edit = edit;
        this.field = field;
        this.offered = offered;
        this.callBack = callBack;
    }

    /** Opens the lookup of an edit control of an open view; it stays open until a pick. */
    public static void open(BasedataEdit edit) {
        FormView view = Session.get().views().stream().filter(v -> v.existingControl(edit.getKey()) == edit)
                .findFirst().orElseThrow(() -> new IllegalStateException("no open form has " + edit.getKey()));
        FieldProp field = (FieldProp) view.getModel().getProperty(edit.getKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, field);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(event));
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        QFilter listFilter = event.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getFilter() : null;
        if (listFilter != null) {
            filters.add(listFilter);
        }
        List<DynamicObject> rows = Store.get().query(field.getRefEntity(), current(field.getRefEntity(), filters));
        Session.get().lookup = new F7(view, edit, field, rows.stream().map(r -> Records.idOf(r.getPkValue())).toList(),
                event.getFormShowParameter().getCloseCallBack());
        view.record("f7", edit.getKey() + ": " + rows.stream().map(Shell::display).collect(Collectors.joining(", ")));
    }

    /** A lookup on versioned data offers the current versions only. */
    static QFilter[] current(String entity, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (Meta.entity(entity).getField("iscurrentversion") != null) {
            all.add(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        }
        return all.toArray(new QFilter[0]);
    }

    /** Picks offered ids ("401" or "401,402") in the open lookup. */
    static void pick(String ids) {
        F7 lookup = Session.get().lookup;
        if (lookup == null) {
            throw new IllegalStateException("no lookup is open");
        }
        List<Long> picked = Arrays.stream(ids.split(",")).map(String::trim).map(Long::valueOf).toList();
        picked.stream().filter(id -> !lookup.offered.contains(id)).findFirst().ifPresent(id -> {
            throw new IllegalArgumentException(id + " is not offered");
        });
        Session.get().lookup = null;
        if (lookup.callBack != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            picked.forEach(id -> rows.add(new ListSelectedRow(id)));
            ((AbstractFormPlugin) lookup.callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(lookup.view, lookup.callBack.getActionId(), rows));
            return;
        }
        boolean many = lookup.field.getType().startsWith("mulbasedata");
        lookup.view.getModel().setValue(lookup.field.getName(), many ? picked.toArray() : picked.get(0));
        AfterF7SelectEvent event = new AfterF7SelectEvent(lookup.edit);
        new ArrayList<>(lookup.edit.getAfterF7SelectListeners()).forEach(l -> l.afterF7Select(event));
    }
}
