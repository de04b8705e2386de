// Part of the stand-in host (not the platform): a list page over an entity's records.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The list of a bill form: beforeCreateListColumns once, then on every bind setFilter builds the
 * query and packageData dresses each shown cell (and the row's operation column, if the
 * metadata lists one). Operations act on the selected rows; a hyperlink
 * click not cancelled by a plugin opens the row's form after beforeShowBill.
 */
public class ListView extends FormView implements IListView {
    private final List<ListColumn> columns = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();

    protected ListView(ListShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    public static ListView open(ListShowParameter parameter, FormView parent) {
        Meta meta = Meta.form(parameter.getBillFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form " + parameter.getBillFormId());
        }
        ListView view = new ListView(parameter, meta, parent);
        view.start(meta.listPlugins);
        return view;
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void load() {
        List<String> keys = new ArrayList<>(meta.listColumns);
        if (keys.isEmpty()) {
            type.getFields().values().stream().filter(f -> f.getEntryType() == null).map(FieldProp::getName).forEach(keys::add);
        }
        for (String key : keys) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            column.setFieldName(key);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(args));
        meta.filterColumns.forEach(field -> filterColumns.add(new FilterColumn(field)));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(init));
        filterColumns.stream().filter(c -> c.getDefaultValues().length > 0).forEach(c -> record("filter",
                c.getFieldName() + " in " + Arrays.stream(c.getDefaultValues()).map(String::valueOf).collect(Collectors.joining(","))));
    }

    /** The user opens the lookup of a filter panel field: its plugins narrow it, then the offered records are printed. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(event));
        // the model finds the field in the header or an entry (the successor list's targetpos)
        String entity = ((FieldProp) getModel().getProperty(fieldName.split("\\.")[0])).getRefEntity();
        List<DynamicObject> offered = Store.get().query(entity, F7.current(entity, event.getCustomQFilters()));
        record("f7", fieldName + ": " + offered.stream().map(Shell::display).collect(Collectors.joining(", ")));
    }

    @Override
    protected void bind() {
        fire(p -> p.beforeBindData(new java.util.EventObject(this)));
        reload();
        fire(p -> p.afterBindData(new java.util.EventObject(this)));
    }

    /** Runs the query again and shows the rows. */
    private void reload() {
        SetFilterEvent filter = new SetFilterEvent(this, new ArrayList<>());
        fireList(p -> p.setFilter(filter));
        List<QFilter> filters = new ArrayList<>(filter.getQFilters());
        filterColumns.stream().filter(c -> c.getDefaultValues().length > 0)
                .forEach(c -> filters.add(new QFilter(c.getFieldName(), "in", Arrays.asList(c.getDefaultValues()))));
        rows.clear();
        rows.addAll(List.of(BusinessDataServiceHelper.load(type.getName(), "id",
                filters.toArray(new QFilter[0]), filter.getOrderBy())));
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (ListColumn column : columns) {
                Object value = row.get(column.getFieldName());
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column.getKey()), row, value);
                fireList(p -> p.packageData(cell));
                cells.add(column.getKey() + "=" + Shell.display(cell.getFormatValue()));
            }
            if (!meta.listOperations.isEmpty()) {
                List<OperationColItem> items = new ArrayList<>();
                meta.listOperations.forEach(key -> items.add(new OperationColItem(key)));
                PackageDataEvent cell = new PackageDataEvent(new ListOperationColumnDesc("operationcolumn"), row, items);
                fireList(p -> p.packageData(cell));
                cells.add("operations=" + items.stream().filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).toList());
            }
            record("row", row.getPkValue() + ": " + String.join(", ", cells));
        }
    }

    /** The user chooses orgs in the list's org filter; the list keeps them in the page cache ("_soids"). */
    public void chooseOrgs(List<Long> orgIds) {
        getPageCache().put("_soids", SerializationUtils.serializeToBase64(new ArrayList<>(orgIds)));
        record("data", "orgs " + orgIds);
    }

    /** The rows shown now, in order. */
    public List<DynamicObject> rows() {
        return rows;
    }

    public List<ListColumn> columns() {
        return columns;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** The user selects rows by their ids. */
    public void select(Object... ids) {
        selected.clear();
        for (Object id : ids) {
            selected.add(new ListSelectedRow(Records.idOf(id)));
        }
    }

    /** The user clicks the hyperlink of a column on a row. */
    public void link(String fieldName, Object id) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName,
                new BillListHyperLinkClickEvent(this, new ListSelectedRow(Records.idOf(id))));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BaseShowParameter();
            bill.setFormId(meta.id);
            bill.setPkId(Records.idOf(id));
            bill.setStatus(OperationStatus.EDIT);
            BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(this, bill);
            fireList(p -> p.beforeShowBill(show));
            FormView.open(bill, this);
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    @Override
    protected ListSelectedRow focusRow() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    protected OperationResult run(String opType, FormOperate operate) {
        OperationResult result = new OperationResult();
        String kind = opType.contains(":") ? opType.substring(0, opType.indexOf(':')) : opType;
        switch (kind) {
            case "disable":
            case "enable":
            case "statusconvert":
                String[] assignment = "statusconvert".equals(kind) ? assignment(opType)
                        : new String[]{"enable", "enable".equals(kind) ? "1" : "0"};
                for (ListSelectedRow row : selected) {
                    DynamicObject record = Store.get().find(type.getName(), Records.idOf(row.getPrimaryKeyValue()));
                    record.set(assignment[0], assignment[1]);
                    Store.get().save(record);
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                record("success", operate.getOperateKey() + " " + result.getSuccessPkIds());
                reload();
                return result;
            case "delete":
                selected.forEach(row -> Store.get().delete(type.getName(), Records.idOf(row.getPrimaryKeyValue())));
                record("success", "deleted " + selected.size());
                selected.clear();
                reload();
                return result;
            case "save":
            case "submit":
                return result;
            default:
                return super.run(opType, operate);
        }
    }
}
