/*
 * Renders one PDF page to a BufferedImage scaled to a requested pixel width, using ICEpdf. Open
 * documents are held in a static cache keyed by URL and shared by all instances, with a FIFO queue
 * choosing which one to dispose when the cache is full. Callers set the URL, page and width, then
 * either call getResult directly or run the object on a thread. The thread reports success or
 * failure to the registered listeners and keeps any failure for getException.
 */
package com.rennomex.modules.pdfreports;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.util.GraphicsRenderingHints;

public class PDFRenderer implements Runnable {
    
    /**
     * Maximum number of open documents; with 1, loading a different URL disposes the previously
     * cached one.
     */
    private static int cacheSize = 1;
    /**
     * Keyed by URL.toString(); loadPDF keeps this map and the queue in step, adding to and
     * removing from both together.
     */
    private static Map<String,Document> cache = null;
    /**
     * Cached URLs in insertion order; the head is the next to be evicted.
     */
    private static Queue<String> cacheQueue = null;
    private URL pdfURL=null;
    private int page=0;
    private int width;
    /**
     * Set by render and returned by getResult until render runs again.
     */
    private BufferedImage result = null;
    private List<PDFRendererListener> listeners = null;
    /**
     * Last failure caught by run; null until one happens.
     */
    private Exception exception = null;
    
    
    protected static Map<String,Document> getCache(){
        if ( cache == null ){
            cache = new HashMap<String,Document>();
        }
        return cache;
    }
    
    protected static Queue<String> getCacheQueue(){
        if ( cacheQueue == null ){
            cacheQueue = new LinkedList<String>();
        }
        return cacheQueue;
    }
    
    public static Document loadPDF( URL url ) throws IOException {
        // Documents are cached by URL; the oldest one is disposed once the cache is full.
        String strUrl = url.toString();
        // A cache hit returns the same Document object to every caller asking for that URL.
        if ( getCache().containsKey(strUrl) ){
            return getCache().get(strUrl);
        }
        try {
           
            // size() > cacheSize-1 means the cache is full, so with cacheSize 1 any cached entry
            // is evicted. Eviction happens before the new load, so if the load below throws, the
            // old document is already disposed and removed.
            if ( getCache().size() > cacheSize-1 ){
                String rem = getCacheQueue().remove();
                getCache().get(rem).dispose();
                getCache().remove(rem);
            }
            
            Document doc = new Document();
            doc.setUrl(url);
            // The document is cached only after setUrl returns, so a document that failed to load
            // is never cached.
            getCache().put(url.toString(), doc);
            getCacheQueue().add(url.toString());
            return doc;
        } catch (PDFException ex) {
            Logger.getLogger(PDFRenderer.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
            
        } catch (PDFSecurityException ex) {
            Logger.getLogger(PDFRenderer.class.getName()).log(Level.SEVERE, null, ex);
            throw new IOException(ex);
        }
    }
    
    private List<PDFRendererListener> getListeners(){
        if ( listeners == null ){
            listeners = new ArrayList<PDFRendererListener>();
        }
        return listeners;
    }
    
    public void addPDFRendererListener(PDFRendererListener l){
        getListeners().add(l);
    }
    
    public void removePDFRendererListener(PDFRendererListener l){
        getListeners().remove(l);
    }
    
    protected void fireComplete(){
        PDFRendererEvent e = new PDFRendererEvent(this);
        for ( PDFRendererListener l : getListeners() ){
            l.renderComplete(e);
        }
    }
    
    protected void fireFailed(){
        PDFRendererEvent e = new PDFRendererEvent(this);
        for ( PDFRendererListener l : getListeners() ){
            l.renderFailed(e);
        }
    }
    
    public Exception getException(){
        return exception;
    }
    
    public synchronized void setPDFURL(URL pdfURL)
    {
        this.pdfURL = pdfURL;
    }
    public synchronized void setPage( int page )
    {
        this.page = page;
    }
    
    public synchronized void setWidth( int w )
    {
        this.width = w;
    }
    
    /**
     * Renders only when no result exists yet. The setters do not clear result, so later calls
     * return the first image until render is called again.
     */
    public BufferedImage getResult() throws IOException
    {
        if ( this.result == null ){
            this.render();
        }
        return this.result;
    }
    
    public synchronized void render() throws IOException{
        
        Document doc = loadPDF(pdfURL);
        // Page width at rotation 0 and zoom 1. For example, a 612-point page with width 306 gives
        // a scale of 0.5, so the image is 306 pixels wide and its height shrinks by the same
        // ratio.
        float inWidth = (float)doc.getPageDimension(page, 0, 1).getWidth();
        float outWidth = this.width;
        float scale = outWidth/inWidth;
        this.result = (BufferedImage)doc.getPageImage(page, GraphicsRenderingHints.SCREEN, Page.BOUNDARY_CROPBOX, 0,scale);
       
    }
    
    /**
     * Listeners are notified on the thread running this method. An exception from render or from a
     * listener's renderComplete is stored and reported through fireFailed.
     */
    public void run(){
        try {
            this.render();
            this.fireComplete();
        } catch ( Exception e){
            this.exception = e;
            this.fireFailed();
        }
        
        
    }
    
    int getNumPages() throws IOException{
        Document doc = loadPDF(pdfURL);
        return doc.getCatalog().getPageTree().getNumberOfPages();
    }
    
    /**
     * These helpers load the document or reuse the cached one; width and height are taken from
     * page 0 only.
     */
    float getPageWidth() throws IOException{
        Document doc = loadPDF(pdfURL);
        return (float)doc.getPageDimension(0,0).getWidth();
    }
    
    float getPageHeight() throws IOException{
        Document doc = loadPDF(pdfURL);
        return (float)doc.getPageDimension(0,0).getHeight();
    }
}
