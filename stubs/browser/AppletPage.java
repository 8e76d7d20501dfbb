/*
 * Stand-in for the web page that hosts the applet, in place of a browser and its Java plug-in:
 * it evaluates the page script in a Rhino scope (the page's window, with document.URL and
 * document.applets), gives PDFRendererApplet a stub with the page's URL as document base and the
 * command line's name=value pairs as parameters, and calls init() and start(), as a browser does.
 * Usage: AppletPage page.js [name=value ...]
 */
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import com.rennomex.modules.pdfreports.PDFRendererApplet;

import netscape.javascript.JSObject;

public class AppletPage {

    public static void main(String[] args) throws Exception {
        File script = new File(args[0]);
        open(script.toURI().toURL(), new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8),
            Arrays.copyOfRange(args, 1, args.length));
    }

    public static PDFRendererApplet open(final URL documentBase, String script, String... params) {
        PDFRendererApplet applet = new PDFRendererApplet();
        JSObject window;
        try (Context cx = Context.enter()) {
            Scriptable scope = cx.initStandardObjects();
            Scriptable document = cx.newObject(scope);
            document.put("URL", document, documentBase.toString());
            document.put("applets", document, cx.newArray(scope, new Object[] { Context.javaToJS(applet, scope) }));
            scope.put("document", scope, document);
            window = new JSObject(scope);
        }
        window.eval(script);
        JSObject.setWindow(applet, window);

        final Map<String, String> parameters = new HashMap<String, String>();
        for (String param : params) {
            int eq = param.indexOf('=');
            parameters.put(param.substring(0, eq), param.substring(eq + 1));
        }
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return documentBase; }
            public URL getCodeBase() { return documentBase; }
            public String getParameter(String name) { return parameters.get(name); }
            // Returns null here, unlike a browser plug-in's stub, which gives the page's applet
            // context.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        return applet;
    }
}
