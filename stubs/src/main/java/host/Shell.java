// Part of the stand-in host (not the platform): the console client that stands in for the platform's web client.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;

/**
 * Reads commands from standard input, one a line ('#' starts a comment), and prints what each
 * did. Start: mvn -q compile exec:java (loads stubs/data/demo.json, or the file given).
 */
public final class Shell {
    private Shell() {
    }

    public static void main(String[] args) throws Exception {
        Session.reset();
        if (args.length > 0) {
            Store.get().loadFile(args[0]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.replaceAll("(^|\\s)#.*$", "").trim();
            if (command.isEmpty()) {
                continue;
            }
            System.out.println("> " + command);
            try {
                run(command);
            } catch (RuntimeException e) {
                Session.get().drain().forEach(System.out::println);
                System.out.println("[failed] " + e);
            }
            Session.get().drain().forEach(System.out::println);
        }
    }

    /** Runs one command line; the lines it prints are left on the session. */
    public static void run(String command) {
        String[] words = command.split("\\s+");
        Session session = Session.get();
        FormView view = session.focus();
        switch (words[0]) {
            case "open":
                BaseShowParameter parameter = new BaseShowParameter();
                parameter.setFormId(words[1]);
                for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
                    String[] kv = pair.split("=", 2);
                    if ("pk".equals(kv[0])) {
                        parameter.setPkId(Long.parseLong(kv[1]));
                        parameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
                    } else {
                        parameter.setCustomParam(kv[0], kv[1]);
                    }
                }
                session.open(parameter);
                break;
            case "list":
                kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
                list.setBillFormId(words[1]);
                String orgs = null;
                for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
                    String[] kv = pair.split("=", 2);
                    if ("org".equals(kv[0])) {
                        orgs = kv[1];
                    } else {
                        list.setCustomParam(kv[0], kv[1]);
                    }
                }
                ListView listView = (ListView) FormView.open(list, null);
                if (orgs != null) {
                    listView.chooseOrgs(Arrays.stream(orgs.split(",")).map(Long::valueOf).toList());
                }
                break;
            case "select":
                ((ListView) view).select((Object[]) Arrays.copyOfRange(words, 1, words.length));
                print("[data] selected " + String.join(",", Arrays.copyOfRange(words, 1, words.length)));
                break;
            case "link":
                ((ListView) view).link(words[1], words[2]);
                break;
            case "set":
                if (view.locked(null)) {
                    print("[skip] " + view.meta().id + " is read-only");
                    break;
                }
                if (Boolean.FALSE.equals(view.isEnabled(words[1].split("#")[0]))) {
                    print("[skip] " + words[1] + " is disabled");
                    break;
                }
                set(view, words[1], command.substring(command.indexOf(words[1]) + words[1].length()).trim());
                break;
            case "click":
                Control control = view.getControl(words[1]);
                if (Boolean.FALSE.equals(view.isEnabled(words[1]))) {
                    print("[skip] " + words[1] + " is disabled");
                } else if (words.length > 2) {
                    new ArrayList<>(control.getItemClickListeners()).forEach(l -> l.itemClick(new ItemClickEvent(control, words[2])));
                } else {
                    new ArrayList<ClickListener>(control.getClickListeners()).forEach(l -> l.click(new java.util.EventObject(control)));
                }
                break;
            case "row":
                view.rowClick(words[1], Integer.parseInt(words[2]));
                break;
            case "event":
                String[] event = command.split("\\s+", 4);
                view.customEvent(event[1], event.length > 2 ? event[2] : null, event.length > 3 ? event[3] : null);
                break;
            case "op":
                view.invokeOperation(words[1]);
                break;
            case "show":
                show(view, Arrays.copyOfRange(words, 1, words.length));
                break;
            case "confirm":
                view.answer(words[1].equalsIgnoreCase("yes") ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "close":
                view.close();
                break;
            case "view":
                if (words.length > 1) {
                    session.views().stream().filter(v -> v.getPageId().equals(words[1]) || v.meta().id.equals(words[1]))
                            .reduce((a, b) -> b).ifPresent(session::focus);
                }
                session.views().forEach(v -> print((v == session.focus() ? "* " : "  ") + v.meta().id + " " + v.getPageId()));
                break;
            case "user":
                Store.get().setUser(Long.parseLong(words[1]));
                print("[user] " + words[1]);
                break;
            case "f7":
                if (view instanceof ListView) {
                    ((ListView) view).filterF7(words[1]);
                    break;
                }
                ((BasedataEdit) view.getControl(words[1])).click();
                break;
            case "pick":
                F7.pick(words[1]);
                break;
            case "import":
                try {
                    Import.run(words[1], (kd.hr.impt.common.plugin.HRImportPlugin) Class.forName(words[2]).getDeclaredConstructor().newInstance(),
                            com.alibaba.fastjson.JSON.parseArray(java.nio.file.Files.readString(java.nio.file.Path.of(words[3]))));
                } catch (ReflectiveOperationException | java.io.IOException e) {
                    throw new IllegalArgumentException("import " + words[2] + " " + words[3], e);
                }
                break;
            case "dump":
                Store.get().dump(words[1]).forEach(r -> print("[data] " + r.toJSONString()));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
        session.flush();
    }

    private static void print(String line) {
        Session.get().output.add(line);
    }

    /** set field value, or set field#row value for an entry row; ids joined by commas for a multi-basedata field. */
    private static void set(FormView view, String target, String text) {
        String[] parts = target.split("#");
        FieldProp field = (FieldProp) view.getModel().getProperty(parts[0]);
        Object value = "null".equals(text) ? null : text;
        if (value != null && field.getType().startsWith("mulbasedata")) {
            value = Arrays.stream(text.split(",")).map(String::trim).map(Long::valueOf).toArray();
        }
        if (parts.length > 1) {
            view.getModel().setValue(parts[0], value, Integer.parseInt(parts[1]));
        } else {
            view.getModel().setValue(parts[0], value);
        }
    }

    private static void show(FormView view, String[] keys) {
        DynamicObject data = view.getModel().getDataEntity();
        List<String> names = keys.length > 0 ? Arrays.asList(keys) : new ArrayList<>(data.getDataEntityType().getFields().keySet());
        for (String name : names) {
            FieldProp field = data.getDataEntityType().getField(name);
            if (field != null && field.getEntryType() != null && !field.getType().startsWith("mulbasedata")) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
                for (int i = 0; i < rows.size(); i++) {
                    for (String child : field.getEntryType().getFields().keySet()) {
                        print(name + "#" + i + "." + child + " = " + display(rows.get(i).get(child)));
                    }
                }
            } else {
                print(name + " = " + display(view.getModel().getValue(name)));
            }
        }
    }

    static String display(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            if (record.containsProperty("fbasedataid")) {
                return display(record.get("fbasedataid"));
            }
            Object name = record.containsProperty("name") ? record.get("name") : null;
            return record.getPkValue() + (name == null ? "" : " (" + name + ")");
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(r -> items.add(display(r)));
            return items.toString();
        }
        if (value instanceof Date) {
            return Records.formatDate((Date) value);
        }
        return value.toString();
    }
}
