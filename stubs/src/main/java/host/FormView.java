// Part of the stand-in host (not the platform): an open form, its plugins, model and what they did to it.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * One open form. Opening fires preOpenForm, loadCustomControlMetas, registerListener,
 * afterCreateNewData or afterLoadData, beforeBindData and afterBindData on its plugins in order;
 * operations run at once inside invokeOperation. What the plugins do to the view is recorded in
 * order ("[tip] ...", "[visible] ...") for the shell to print and tests to read.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.field", "kd.bos.form.control",
        "kd.bos.form.container", "kd.bos.form.cardentry", "kd.bos.ext.form.control"};

    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final EntityType type;
    protected final FormModel model;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> effects = new ArrayList<>();
    private final List<Map<String, Object>> customControls = new ArrayList<>();
    /** Child keys of the containers changed at run time, and the controls taken out of them. */
    final Map<String, List<String>> layout = new HashMap<>();
    final java.util.Set<String> dropped = new java.util.HashSet<>();
    private Object returnData;
    private boolean closed;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    protected FormView(FormShowParameter parameter, Meta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.type = Meta.entity(meta.id);
        this.model = new FormModel(type, this);
        this.parent = parent;
    }

    /** Opens a form for a parameter; the parent is the opener (or the form holding the container). */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return ListView.open((ListShowParameter) parameter, parent);
        }
        Meta meta = Meta.form(parameter.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no form " + parameter.getFormId());
        }
        FormView view = new FormView(parameter, meta, parent);
        view.start(meta.plugins);
        return view;
    }

    protected void start(List<String> pluginClasses) {
        for (String name : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ClassNotFoundException e) {
                record("skip", "plugin " + name + " is not in the build yet");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name, e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        customControls.addAll(metas.getItems());
        Session.get().views.put(getPageId(), this);
        Session.get().focus = this;
        record("open", meta.id + " " + getPageId());
        customControls.forEach(control -> record("data", Containers.describe(control)));
        fire(p -> p.registerListener(new EventObject(this)));
        load();
        bind();
    }

    /** Loads the record named by the parameter's pk (or the one parameter record), else makes a new one. */
    protected void load() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = null;
        if (pk == null && parameter.getCustomParam("boid") != null) {
            // An HR change page (hisPage) edits the record of its boid.
            pk = parameter.getCustomParam("boid");
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (pk != null && Records.idOf(pk) != 0L) {
            data = Store.get().find(type.getName(), Records.idOf(pk));
        } else if (meta.single) {
            data = Store.get().query(type.getName()).stream().findFirst().orElse(null);
        }
        model.beginInit();
        if (data != null) {
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.setDataEntity(new DynamicObject(type));
            meta.defaults.forEach(model.getDataEntity()::set);
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.endInit();
        model.setDataChanged(false);
    }

    protected void bind() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void record(String kind, String text) {
        String line = "[" + kind + "] " + text;
        effects.add(line);
        Session.get().output.add(line);
    }

    /** Everything recorded on this view, in order. */
    public List<String> effects() {
        return effects;
    }

    public Meta meta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public String confirmMessage() {
        return confirmMessage;
    }

    /** The user answers the question left on the view. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        confirmMessage = null;
        if (listener == null) {
            throw new IllegalStateException("no question is open");
        }
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Session.get().view(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::makeControl);
    }

    private Control makeControl(String key) {
        String kind = meta.controls.get(key);
        if (kind == null) {
            String entry = model.entryOf(key);
            FieldProp field = entry == null ? type.getField(key) : type.getField(entry).getEntryType().getField(key);
            String fieldType = field == null ? "" : field.getType();
            kind = fieldType.startsWith("mulbasedata") ? "MulBasedataEdit" : fieldType.startsWith("basedata") ? "BasedataEdit"
                    : fieldType.equals("combo") ? "ComboEdit" : field != null ? "FieldEdit" : "Control";
        }
        Control control = null;
        for (String pkg : CONTROL_PACKAGES) {
            try {
                control = (Control) Class.forName(pkg + "." + kind).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        if (control == null) {
            throw new IllegalStateException("no control type " + kind);
        }
        control.bind(key, this::record);
        control.setView(this);
        // A tab strip starts on the first tab page the form's controls list.
        if (control instanceof Tab) {
            Tab tab = (Tab) control;
            meta.controls.entrySet().stream().filter(e -> "TabPage".equals(e.getValue())).findFirst()
                    .ifPresent(page -> tab.setCurrentTab(page.getKey()));
        }
        return control;
    }

    /** The control if one was made, without making it. */
    public Control existingControl(String key) {
        return controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        record("visible", String.join(",", keys) + " = " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        record("enable", String.join(",", keys) + " = " + enable);
    }

    /**
     * The lock on a single row is only recorded. It is not stored, so isEnabled never reflects it,
     * unlike the platform, which locks those cells of that row.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("enable", String.join(",", keys) + "#" + row + " = " + enable);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            record("success", result.getMessage() == null ? "" : result.getMessage());
        } else {
            if (result.getMessage() != null) {
                record("error", result.getMessage());
            }
            result.getAllErrorOrValidateInfo().forEach(info -> record("error", info.getMessage()));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
        record("confirm", message + " (" + options + ")");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            Containers.show(this, parameter);
            return;
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InCurrentForm) {
            Session.get().views.remove(getPageId());
            record("close", meta.id + " " + getPageId());
            FormView.open(parameter, this.parent);
            return;
        }
        FormView.open(parameter, this);
    }

    /**
     * Does nothing here, whereas the platform shows a loading mask on the client.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    /**
     * Does nothing here, whereas the platform removes the loading mask from the client.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void invokeOperation(String key) {
        invokeOperation(key, null);
    }

    @Override
    public void invokeOperation(String key, OperateOption option) {
        if (closed) {
            // a closed page is gone: nothing runs on it
            return;
        }
        String opType = meta.operations.getOrDefault(key, "donothing");
        FormOperate operate = "donothing".equals(opType)
                ? new Donothing(key, option, selectedRows(), focusRow()) : new FormOperate(key, option, selectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record("op", key + " cancelled");
            return;
        }
        OperationResult result = run(opType, operate);
        record("op", key + (result.isSuccess() ? " done" : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        fire(p -> p.afterDoOperation(after));
        // The client closes the form once the operation is answered, so afterDoOperation can still return data.
        if ("close".equals(opType)) {
            close();
        }
    }

    /** In view status no field is edited by the user and no operation stores (opKey null: a field). */
    public boolean locked(String opKey) {
        String opType = opKey == null ? "" : meta.operations.getOrDefault(opKey, "donothing");
        return parameter.getStatus() == OperationStatus.VIEW && (opKey == null || opType.matches(
                "(save|submit|statusconvert|confirmchange|delete).*"));
    }

    /** The rows an operation acts on; a form has none. */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    protected kd.bos.entity.datamodel.ListSelectedRow focusRow() {
        return null;
    }

    /** The standard operation of a type. */
    protected OperationResult run(String opType, FormOperate operate) {
        OperationResult result = new OperationResult();
        if (locked(operate.getOperateKey())) {
            result.setSuccess(false);
            record("error", meta.id + " is in view status: nothing is stored");
            return result;
        }
        switch (opType.contains(":") ? opType.substring(0, opType.indexOf(':')) : opType) {
            case "submit":
                model.getDataEntity().set("billstatus", "B");
                save(result);
                break;
            case "save":
                save(result);
                break;
            case "confirmchange":
                save(result, true);
                break;
            case "statusconvert":
                String[] assignment = assignment(opType);
                model.getDataEntity().set(assignment[0], assignment[1]);
                save(result);
                break;
            case "delete":
                Store.get().delete(type.getName(), Records.idOf(model.getDataEntity().getPkValue()));
                break;
            case "refresh":
                refresh();
                break;
            case "deleteentry":
                String entry = opType.substring(opType.indexOf(':') + 1);
                int row = model.getEntryCurrentRowIndex(entry);
                if (row < model.getEntryRowCount(entry)) {
                    model.deleteEntryRow(entry, row);
                    model.setDataChanged(true);
                }
                break;
            // Any other operation type succeeds here without changing or storing anything, where
            // the platform would carry out that operation.
            default:
                break;
        }
        return result;
    }

    /** The field and value of a "statusconvert:<field>=<value>" operation type ("deleteentry:<entry>" deletes the entry's current row). */
    static String[] assignment(String opType) {
        return opType.substring(opType.indexOf(':') + 1).split("=");
    }

    protected void save(OperationResult result) {
        save(result, false);
    }

    /** Checks required fields, then stores the data entity (a confirmed change keeps the stored state as a version). */
    protected void save(OperationResult result, boolean newVersion) {
        DynamicObject data = model.getDataEntity();
        List<String> required = new ArrayList<>(meta.required);
        controls.forEach((key, control) -> {
            if (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() && !required.contains(key)) {
                required.add(key);
            }
        });
        Operations.checkRequired(required, model::getValue, 0, result);
        if (!result.isSuccess()) {
            result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).forEach(m -> record("error", m));
            return;
        }
        if (newVersion) {
            Operations.keepVersion(data);
        }
        Operations.beforeStore(meta, new DynamicObject[]{data});
        long id = Store.get().save(data);
        result.getSuccessPkIds().add(id);
        model.setDataChanged(false);
        record("success", "saved " + type.getName() + " " + id);
    }

    /** Reloads the record and binds again, keeping the page cache. */
    protected void refresh() {
        long id = Records.idOf(model.getDataEntity().getPkValue());
        if (id != 0L && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(id);
        }
        if (id != 0L) {
            DynamicObject data = Store.get().find(type.getName(), id);
            if (data != null) {
                model.setDataEntity(data);
                fire(p -> p.afterLoadData(new EventObject(this)));
            }
        }
        bind();
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("return", JSON.toJSONString(data, (ValueFilter) (owner, key, value) -> value instanceof DynamicObject || value instanceof Date
                ? Shell.display(value) : value));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        Session.get().views.remove(getPageId());
        Session.get().views.values().stream().filter(v -> v.parent == this).toList().forEach(FormView::close);
        if (Session.get().focus == this) {
            Session.get().focus = parent != null && !parent.closed ? parent : Session.get().views.values().stream().reduce((a, b) -> b).orElse(null);
        }
        record("close", meta.id + " " + getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void activate() {
        Session.get().focus = this;
        record("activate", meta.id + " " + getPageId());
    }

    /**
     * Does nothing here. The platform sends the actions queued on the given view to the client
     * along with this response, so changes made through getView(pageId) on another page reach no
     * one here.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Does nothing here, whereas the platform pushes the model's values to the client so the form
     * is redrawn.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing here, whereas the platform pushes the values of this one control to the client
     * so it is redrawn.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        Containers.update(this, key, meta);
    }

    /**
     * Does nothing here. The platform stores changes made to the show parameter so that later
     * requests see them; here the same parameter object stays in memory for the life of the view.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void addClientCallBack(String name) {
        record("callback", name);
        // The callback does not run at once. It waits until the session runs its deferred work,
        // and it is dropped if the form has closed by then.
        Session.get().later(() -> {
            if (!closed) {
                fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)));
            }
        });
    }

    /** The client sends a custom event (a control's own event, or one of the client's like "afterShowSlideBill"). */
    public void customEvent(String key, String eventName, String eventArgs) {
        record("event", key + (eventName == null ? "" : " " + eventName));
        CustomEventArgs args = new CustomEventArgs(this, key, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /** The user clicks a row of an entry control: it becomes the entry's current row, then the row click listeners hear of it. */
    public void rowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        record("row", entryKey + " " + row);
        Control control = getControl(entryKey);
        if (control instanceof CardEntry) {
            RowClickEvent event = new RowClickEvent(control, row);
            new ArrayList<>(((CardEntry) control).getRowClickListeners()).forEach(l -> l.entryRowClick(event));
        }
    }
}
