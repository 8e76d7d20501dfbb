/*
 * Stand-in for the browser's script bridge (netscape.javascript.JSObject of the Java plug-in),
 * which no registry serves. It wraps one script object of the page and hands the script work on
 * to Rhino; the page stand-in (browser.AppletPage) registers each applet's window with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JSObject {

    /** The page runs one script at a time, as a browser does. */
    private static final Object PAGE_LOCK = new Object();
    private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();
    private final Scriptable object;

    public JSObject(Scriptable object) {
        this.object = object;
    }

    public static void setWindow(Applet applet, JSObject window) {
        synchronized (PAGE_LOCK) {
            windows.put(applet, window);
        }
    }

    /**
     * An applet never passed to setWindow gives null here. The plug-in instead reaches the window
     * of the page hosting the applet.
     */
    public static JSObject getWindow(Applet applet) {
        synchronized (PAGE_LOCK) {
            return windows.get(applet);
        }
    }

    public Object eval(String script) {
        synchronized (PAGE_LOCK) {
            try (Context cx = Context.enter()) {
                return toJava(cx.evaluateString(object, script, "eval", 1, null));
            }
        }
    }

    public Object getMember(String name) {
        synchronized (PAGE_LOCK) {
            return toJava(ScriptableObject.getProperty(object, name));
        }
    }

    public Object call(String methodName, Object... args) {
        synchronized (PAGE_LOCK) {
            try (Context cx = Context.enter()) {
                Object[] scriptArgs = new Object[args == null ? 0 : args.length];
                for (int i = 0; i < scriptArgs.length; i++) {
                    scriptArgs[i] = Context.javaToJS(args[i], object);
                }
                return toJava(ScriptableObject.callMethod(cx, object, methodName, scriptArgs));
            }
        }
    }

    private static Object toJava(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Scriptable) {
            return new JSObject((Scriptable) value);
        }
        return value;
    }
}
