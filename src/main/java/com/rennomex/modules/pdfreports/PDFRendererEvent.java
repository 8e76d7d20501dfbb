/*
 * Event handed to listeners, carrying the PDFRenderer whose render completed or failed.
 */
package com.rennomex.modules.pdfreports;

import java.util.EventObject;

public class PDFRendererEvent extends EventObject{
    
    public PDFRendererEvent(PDFRenderer source){
        super(source);
        
    }
    
    public PDFRenderer getRenderer(){
        return (PDFRenderer)this.getSource();
    }
}
