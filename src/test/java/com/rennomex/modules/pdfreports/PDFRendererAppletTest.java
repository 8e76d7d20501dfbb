/*
 * Drives PDFRendererApplet through a simulated page and checks what it answers. Each test builds a
 * page script with a request() helper and a queue array, opens the applet with parameters naming
 * that queue and a startDispatch expression, and waits for the applet's dispatch loop to stop. It
 * then reads the answers array the page has collected. The tests cover page count and size, a
 * base64 PNG rendering, URL resolution against the page, requests to other origins, a request
 * without url that ends the loop, and a startDispatch call that arrives just as the loop finds the
 * queue empty.
 */
package com.rennomex.modules.pdfreports;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import browser.AppletPage;
import netscape.javascript.JSObject;

public class PDFRendererAppletTest {

    /** Each request answers into the page's list as "tag:arguments". */
    private static final String PAGE =
        "var answers = [];\n"
        + "function request(tag, props) {\n"
        + "  props.update = function () { answers.push(tag + ':' + Array.prototype.join.call(arguments, ' ')); };\n"
        + "  return props;\n"
        + "}\n";

    private final URL sample = getClass().getResource("/sample.pdf");

    private PDFRendererApplet open(String documentBase, String queue) throws Exception {
        // Resolving documentBase against the sample puts the page beside sample.pdf, so a request
        // url of 'sample.pdf' reaches the resource. The queue text is spliced inside an array
        // literal, so it may hold several comma-separated requests or even close the literal, as
        // the last test does.
        PDFRendererApplet applet = AppletPage.open(new URL(sample, documentBase), PAGE + "var queue = [" + queue + "];",
            "queue=queue", "startDispatch=document.applets[0].startDispatch()");
        // Waiting here means every answer is in place before any assertion reads the page.
        awaitDispatch(applet);
        return applet;
    }

    private static void awaitDispatch(PDFRendererApplet applet) throws InterruptedException {
        // Up to 600 polls of 50 ms, about 30 seconds, ending early once running turns false.
        for (int i = 0; i < 600 && applet.running; i++) {
            Thread.sleep(50);
        }
        assertFalse("the dispatcher ended", applet.running);
    }

    private static Object eval(PDFRendererApplet applet, String script) {
        // Goes through the window that AppletPage registered for this applet, so the script runs
        // in that page's scope.
        return JSObject.getWindow(applet).eval(script);
    }

    @Test
    public void answersPageCountAndSize() throws Exception {
        PDFRendererApplet applet = open("page.js", "request('count', {url: 'sample.pdf', request: 'numPages'})");
        assertEquals("count:1 612 792", eval(applet, "answers.join(',')"));
    }

    @Test
    public void answersImageAsBase64Png() throws Exception {
        PDFRendererApplet applet = open("page.js", "request('png', {url: 'sample.pdf', page: 0, width: 153})");
        String answer = (String) eval(applet, "answers.join(',')");
        assertTrue(answer, answer.startsWith("png:"));
        // substring(4) drops the "png:" tag, leaving only the base64 text to decode.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(answer.substring(4))));
        assertEquals(153, image.getWidth());
    }

    @Test
    public void resolvesUrlsAgainstThePageAndRefusesOtherOrigins() throws Exception {
        // The query string contains a slash, yet the relative url must still resolve to the sample
        // beside the page.
        PDFRendererApplet applet = open("page.js?from=a/b",
            "request('relative', {url: 'sample.pdf', request: 'numPages'}),"
            + "request('rooted', {url: '" + sample.getPath() + "', request: 'numPages'}),"
            + "request('other origin', {url: 'http://other.example/sample.pdf', request: 'numPages'}),"
            + "request('next', {url: 'sample.pdf', request: 'numPages'})");
        // The other-origin request gets no answer, and 'next' is still answered, so that refusal
        // does not stop the loop.
        assertEquals("relative:1 612 792,rooted:1 612 792,next:1 612 792", eval(applet, "answers.join(',')"));
    }

    @Test
    public void requestWithoutUrlEndsDispatchUntilStartedAgain() throws Exception {
        PDFRendererApplet applet = open("page.js",
            "request('first', {url: 'sample.pdf', request: 'numPages'}), {}");
        assertEquals("first:1 612 792", eval(applet, "answers.join(',')"));

        eval(applet, "queue.push(request('later', {url: 'sample.pdf', request: 'numPages'}))");
        // Dispatch ended at {}, so the newly queued request is answered only after the loop is
        // started again.
        applet.startDispatch();
        awaitDispatch(applet);
        assertEquals("first:1 612 792,later:1 612 792", eval(applet, "answers.join(',')"));
    }

    @Test
    public void startDispatchAsTheLoopFindsTheQueueEmptyIsNotLost() throws Exception {
        // The page queues a request and calls startDispatch just after the loop's shift found nothing.
        // The text below closes the empty queue's literal and opens a spare one.
        PDFRendererApplet applet = open("page.js", "]; var raced = false;\n"
            + "queue.shift = function () {\n"
            + "  var next = Array.prototype.shift.call(queue);\n"
            + "  if (next === undefined && !raced) {\n"
            + "    raced = true;\n"
            + "    queue.push(request('late', {url: 'sample.pdf', request: 'numPages'}));\n"
            + "    document.applets[0].startDispatch();\n"
            + "  }\n"
            + "  return next;\n"
            + "}; [");
        // The request queued inside the racing shift must still be answered, which shows that
        // startDispatch was not dropped while the loop was ending.
        awaitDispatch(applet);
        assertEquals("late:1 612 792", eval(applet, "answers.join(',')"));
    }
}
