/*
 * No-op PDFRendererListener, so subclasses override only the callback they need.
 */
package com.rennomex.modules.pdfreports;

public class PDFRendererAdapter implements PDFRendererListener {
    public void renderComplete(PDFRendererEvent evt){
        
    }
    
    public void renderFailed( PDFRendererEvent evt){
        
    }
}
