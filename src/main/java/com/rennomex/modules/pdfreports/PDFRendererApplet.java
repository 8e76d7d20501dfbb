package com.rennomex.modules.pdfreports;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64;

/**
 * This is a java applet that makes it possible to render pdf pages as images
 * with javascript.
 * <p>Requests are taken from a javascript queue.  Each request is a javascript
 * object with the following properties:
 * <ul>
 * <li>url: The url of the PDF to be rendered</li>
 * <li>page: The page number to render</li>
 * <li>width: The width of the output image</li>
 * <li>request: If set to "numPages", the number of pages and the page size are requested instead of an image.</li>
 * </ul>
 * This same object is used as the callback to receive the results
 * of the render operation.  It must contain the following property:
 * 
 * <ul>
 * <li>update: A function to invoke on the javascript object for a successful render</li>
 * </ul>
 */
public class PDFRendererApplet extends JApplet {
    
    
    boolean stopDispatcher = false;
    JSObject queue;
    boolean running = false;
    boolean dispatchAgain = false;
    
    /** Initializes the applet */
    public void init() {
        
    }
    
    /**
     * The page supplies, as parameters, a script expression naming the request queue and one that
     * starts dispatching.
     */
    public void start(){
        queue = (JSObject)JSObject.getWindow(this).eval(getParameter("queue"));
        JSObject.getWindow(this).eval(getParameter("startDispatch"));
        
    }
    
    /**
     * Runs the dispatcher with the applet's own permissions even when invoked from page script.
     */
    public synchronized void startDispatch(){
        AccessController.doPrivileged(
            new PrivilegedAction<String>() {
                public String run() {
                    int_startDispatch();
                    return "";
                }
            }
        );
        
    }
    
    
    
    public synchronized void int_startDispatch(){
        // Only one dispatcher thread at a time; a call after its last shift makes it start again when it ends.
        if ( running ){ dispatchAgain = true; return; }
        running = true;
        Thread dispatcher = new Thread(
            new Runnable(){

                
                
                public void run(){
                    // The loop exits on an empty queue, a failed shift or a request without a URL;
                    // the page must call startDispatch again for later requests.
                    while ( !stopDispatcher ){
                    
                        JSObject next = null;
                        try {
                            try {
                                // Calling shift removes the first request from the script array,
                                // so each request is handled once.
                                synchronized ( PDFRendererApplet.this ){ dispatchAgain = false; }
                                next = (JSObject)queue.call("shift", null);
                            } catch ( Exception ex){
                                break;
                            }
                            if ( next == null ) break;
                            String pdfURL = (String)next.getMember("url");
                            if ( pdfURL == null ) break;
                            
                            PDFRenderer renderer = new PDFRenderer();
                            URL baseURL = PDFRendererApplet.this.getDocumentBase();
                            String baseURLStr = baseURL.toString();
                            // The query string is dropped before resolution so that a '?' holding
                            // a slash cannot mislead the directory cut below.
                            int queryPos = baseURLStr.indexOf("?");
                            if ( queryPos >= 0 ){
                                baseURLStr = baseURLStr.substring(0, queryPos);
                            }
                            if ( !baseURLStr.endsWith("/") ){
                                int lastSlashPos = baseURLStr.lastIndexOf("/");
                                baseURLStr = baseURLStr.substring(0,lastSlashPos+1);
                            }
                            // No colon means a relative URL; a leading slash resolves against host
                            // and port, anything else against the page's directory.
                            if ( pdfURL.indexOf(":") < 0 ){
                                if ( pdfURL.indexOf("/") == 0 ){
                                    pdfURL = baseURL.getProtocol() + "://" + baseURL.getHost() + (baseURL.getPort()>0 ? (":"+baseURL.getPort()) : "") + pdfURL;
                                } else {
                                    pdfURL = baseURLStr + pdfURL;

                                }
                            }
                            
                            URL resolvedURL = new URL(pdfURL);
                            // Resolved URLs with another protocol, host or port are refused before
                            // any fetch.
                            if ( !isSameOrigin(resolvedURL, baseURL) ){
                                throw new SecurityException("PDF URL must share the origin of the document base: "+pdfURL);
                            }
                            renderer.setPDFURL(resolvedURL);
                            
                            String req = null;
                            try {
                                req = (String)next.getMember("request");
                            } catch ( Exception ex){}
                            // A missing or unreadable request member falls through to image
                            // rendering.
                            if ( "numPages".equals(req) ){
                                // Reports page count and the first page's width and height in one
                                // callback.
                                next.call("update", renderer.getNumPages(),
                                    renderer.getPageWidth(),
                                    renderer.getPageHeight()
                                    );
                                
                            } else {

                                int page = ((Number)next.getMember("page")).intValue();
                                int width = ((Number)next.getMember("width")).intValue();
                                renderer.setWidth(width);
                                renderer.setPage(page);

                                BufferedImage img = renderer.getResult();
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                ImageIO.write(img, "png", os);
                                os.flush();

                                // The PNG is handed to script as Base64 text because the callback
                                // takes a string.
                                String encodedImage = new Base64().encodeToString(os.toByteArray());
                                os.close();

                                img.flush();
                                // Memory is reclaimed before and after the callback, since each
                                // page image and its encoding can be large.
                                System.gc();
                                Runtime r = Runtime.getRuntime();
                                System.out.println("Memory Usage: "+r.totalMemory()+" of "+r.maxMemory()+".  "+r.freeMemory()+" free.");
                                next.call("update", encodedImage);
                                encodedImage = null;
                                img = null;
                                os = null;
                                r.runFinalization();
                                System.gc();
                            }
                         
                        } catch ( Exception ex){
                            // A failed request is logged and skipped; the loop carries on with the
                            // next one.
                            ex.printStackTrace(System.out);
                        }
                        
                    }
                    synchronized ( PDFRendererApplet.this ){
                        running = false;
                        // A request queued after the last shift came with a call that found this loop running.
                        if ( dispatchAgain ){ dispatchAgain = false; int_startDispatch(); }
                    }
                }
            }
        );
        dispatcher.start();
    }
    
    private static boolean isSameOrigin(URL url, URL base){
        int urlPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        int basePort = base.getPort() != -1 ? base.getPort() : base.getDefaultPort();
        return url.getProtocol().equalsIgnoreCase(base.getProtocol())
            && String.valueOf(url.getHost()).equalsIgnoreCase(String.valueOf(base.getHost()))
            && urlPort == basePort;
    }
    
    
       

}
