/*
 * Callbacks a PDFRenderer fires from run after rendering succeeds or fails.
 */
package com.rennomex.modules.pdfreports;

public interface PDFRendererListener {
    
    void renderComplete( PDFRendererEvent evt );
    
    void renderFailed( PDFRendererEvent evt );
}
