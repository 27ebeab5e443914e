/*
 * Turns Batik's asynchronous SVG loading into a blocking call. loadDocument registers this object
 * as a listener, starts the load and waits on this object's monitor. A completed, cancelled or
 * failed event calls doneLoading, which clears the flag and wakes the waiter, and the listener is
 * then removed. Both methods synchronize on the same instance, and wait releases that lock so the
 * loader's callback can enter doneLoading.
 */
package com.welridor.creatr.ui;

import java.io.File;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;
import org.apache.batik.swing.svg.SVGDocumentLoaderListener;
import org.apache.log4j.Logger;

public class SVGLoader implements SVGDocumentLoaderListener {
    
    private boolean loading = true;
    
    private Logger logger = Logger.getLogger(SVGLoader.class);

    public synchronized void loadDocument(JSVGCanvas canvas,String file) {
        canvas.addSVGDocumentLoaderListener(this);
        // Reset on each call so one instance can load several documents in turn.
        loading = true;
        canvas.loadSVGDocument(new File(file).toURI().toString());
        try {
            // The loop re-checks the flag after every wakeup. If the thread is interrupted, the
            // error is logged and the listener is still removed below.
            while (loading)
                wait();
        } catch (InterruptedException e) {
            logger.error("Failed to load document: "+file,e);
        }
        canvas.removeSVGDocumentLoaderListener(this);
    }

    private synchronized void doneLoading() {
        loading = false;
        notifyAll();
    }

    @Override
    public void documentLoadingCancelled(SVGDocumentLoaderEvent event) {
        doneLoading();
    }

    @Override
    public void documentLoadingCompleted(SVGDocumentLoaderEvent event) {
        doneLoading();
    }

    @Override
    public void documentLoadingFailed(SVGDocumentLoaderEvent event) {
        doneLoading();
    }

    @Override
    public void documentLoadingStarted(SVGDocumentLoaderEvent event) {
        
    }

}
