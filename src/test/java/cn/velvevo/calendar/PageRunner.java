package cn.velvevo.calendar;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command: MainActivity under Robolectric, each call of a JSON-lines file
 * ({@code {"pluginId","methodName","options"}}) posted as the page would, and each result, error
 * and event the bridge sends back printed.
 *
 * <pre>mvn -q test -Dtest=PageRunner -Dcalls=calls.example.jsonl -Dsurefire.failIfNoSpecifiedTests=false</pre>
 *
 * Optional: {@code -Dtimeout=} seconds to wait for each answer (default 20). A job that needs more
 * than the page (the user at a dialog, the browser, a server stand-in) adds a {@link Hook} to
 * {@link #HOOKS}; a line may carry extra keys for its hook. An option value written {@code "$name"}
 * stands for the field of that name in the latest result that had one (e.g. an id to pass back).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRecordingWebView.class})
public class PageRunner {
    /** One job's part beyond the page. */
    public interface Hook {
        /** Before MainActivity starts: start stand-ins. */
        default void before() throws Exception {}

        /** Called again and again while the page waits for an answer to this call. */
        default void waiting(Page page, JSONObject call) throws Exception {}

        /** After the last call. */
        default void after() throws Exception {}
    }

    /** The user grants each permission request unless the line says "permission": "deny". */
    static final Hook PERMISSIONS = new Hook() {
        @Override
        public void waiting(Page page, JSONObject call) {
            page.answerPermissions(!"deny".equals(call.optString("permission")));
        }
    };

    public static final List<Hook> HOOKS = new ArrayList<>(List.of(PERMISSIONS, new AccountBrowser(), new SensorHost(), new DocumentPicker(), new UpdateHost(), new NotebookHost()));

    private final Map<String, String> calls = new HashMap<>();
    /** The latest result field of each name, for options written "$name". */
    private final Map<String, Object> fields = new HashMap<>();

    @Test
    public void run() throws Exception {
        long timeout = Long.getLong("timeout", 20) * 1000;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "calls.example.jsonl")), StandardCharsets.UTF_8);
        for (Hook hook : HOOKS) {
            hook.before();
        }
        Page page = new Page();
        System.out.println("started: " + String.join(", ", page.activity.bridge.v.keySet()));
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                line = line.replace("\"$" + field.getKey() + "\"", JSONObject.quote(String.valueOf(field.getValue())));
            }
            JSONObject call = new JSONObject(line);
            String pluginId = call.getString("pluginId");
            String methodName = call.getString("methodName");
            JSONObject options = call.optJSONObject("options");
            boolean listener = "addListener".equals(methodName);
            String callbackId = page.post(pluginId, methodName, options);
            calls.put(callbackId, pluginId + "." + (listener ? options.optString("eventName") : methodName));
            System.out.println("call " + callbackId + " " + pluginId + "." + methodName + " " + options);
            boolean answered = false;
            for (long end = System.currentTimeMillis() + (listener ? 100 : timeout); !answered && System.currentTimeMillis() < end; page.idle()) {
                for (Hook hook : HOOKS) {
                    hook.waiting(page, call);
                }
                answered = print(page).contains(callbackId) && !listener;
            }
            if (!answered && !listener) {
                System.out.println("no answer " + callbackId + " " + pluginId + "." + methodName);
            }
        }
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; page.idle()) {
            print(page);
        }
        for (Hook hook : HOOKS) {
            hook.after();
        }
    }

    /** Prints what came back to the page; returns the callback ids answered. */
    private List<String> print(Page page) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String script : page.newScripts()) {
            JSONObject message = Page.message(script);
            if (message == null) {
                System.out.println("script " + script);
                continue;
            }
            String id = message.getString("callbackId");
            ids.add(id);
            if (message.optBoolean("save") && "addListener".equals(message.optString("methodName"))) {
                System.out.println("event " + id + " " + calls.get(id) + " " + message.opt("data"));
            } else if (message.getBoolean("success")) {
                System.out.println("result " + id + " " + calls.get(id) + " " + message.opt("data"));
                JSONObject data = message.optJSONObject("data");
                for (java.util.Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, data.get(key));
                }
            } else {
                System.out.println("error " + id + " " + calls.get(id) + " " + message.opt("error"));
            }
        }
        return ids;
    }
}
