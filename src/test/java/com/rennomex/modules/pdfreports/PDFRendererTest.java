/*
 * Exercises PDFRenderer configured with a URL, page and width. It covers synchronous rendering
 * through getResult, running the renderer on its own thread with completion or failure reported to
 * listeners, and the static loadPDF cache, which keeps only the most recently loaded document,
 * keyed by URL string.
 */
package com.rennomex.modules.pdfreports;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.icepdf.core.pobjects.Document;
import org.junit.Test;

public class PDFRendererTest {

    private final URL sample = getClass().getResource("/sample.pdf");

    /**
     * Every renderer from this helper renders page 0.
     */
    private static PDFRenderer renderer(URL url, int width) {
        PDFRenderer renderer = new PDFRenderer();
        renderer.setPDFURL(url);
        renderer.setPage(0);
        renderer.setWidth(width);
        return renderer;
    }

    @Test
    public void rendersPageScaledToWidthWithItsColours() throws IOException {
        // A width of 306 is half the 612 that the applet test reports, so keeping the aspect ratio
        // gives 792 / 2 = 396 for the height.
        BufferedImage image = renderer(sample, 306).getResult();
        assertEquals(306, image.getWidth());
        assertEquals(396, image.getHeight());
        // On the middle row, the left quarter is opaque red and the right half is opaque white.
        assertEquals(0xFFFF0000, image.getRGB(76, 198));
        assertEquals(0xFFFFFFFF, image.getRGB(229, 198));
    }

    private static String runOnThread(final PDFRenderer renderer) throws InterruptedException {
        final StringBuilder events = new StringBuilder();
        // Each event also checks that it names this renderer, writing "other" if it does not.
        renderer.addPDFRendererListener(new PDFRendererAdapter() {
            public void renderComplete(PDFRendererEvent evt) {
                events.append(evt.getRenderer() == renderer ? "complete" : "other");
            }
            public void renderFailed(PDFRendererEvent evt) {
                events.append(evt.getRenderer() == renderer ? "failed" : "other");
            }
        });
        Thread thread = new Thread(renderer);
        thread.start();
        // The join waits at most 30 seconds, so if the thread hangs, events may still be empty
        // when they are read.
        thread.join(30000);
        return events.toString();
    }

    @Test
    public void runReportsCompleteOrFailedToListeners() throws Exception {
        PDFRenderer good = renderer(sample, 100);
        assertEquals("complete", runOnThread(good));
        assertEquals(100, good.getResult().getWidth());
        assertNull(good.getException());

        // No missing.pdf exists beside the sample, so loading fails.
        PDFRenderer bad = renderer(new URL(sample, "missing.pdf"), 100);
        assertEquals("failed", runOnThread(bad));
        assertTrue(bad.getException() instanceof FileNotFoundException);
    }

    @Test
    public void cacheHoldsOneDocument() throws IOException {
        Path copy = Files.createTempFile("other", ".pdf");
        try (InputStream in = sample.openStream()) {
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
            Document first = PDFRenderer.loadPDF(sample);
            // A second load of the same URL returns the cached instance instead of reading the
            // file again.
            assertSame(first, PDFRenderer.loadPDF(sample));

            // A different URL loads a new document and replaces the first in the cache.
            Document other = PDFRenderer.loadPDF(copy.toUri().toURL());
            assertNotSame(first, other);
            // A disposed document has closed its input and can no longer be written out.
            assertEquals(440, other.writeToOutputStream(new ByteArrayOutputStream()));
            assertThrows(NullPointerException.class, () -> first.writeToOutputStream(new ByteArrayOutputStream()));
            assertEquals(1, PDFRenderer.getCache().size());
            assertSame(other, PDFRenderer.getCache().get(copy.toUri().toURL().toString()));
        } finally {
            // The temporary copy is deleted even when an assertion fails.
            Files.delete(copy);
        }
    }
}
