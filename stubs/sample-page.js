// Sample page script for browser.AppletPage: the page's queue of requests to PDFRendererApplet.
var pageFolder = new java.io.File(new java.net.URI(document.URL)).getParentFile();
var queue = [
    { url: "../src/test/resources/sample.pdf", request: "numPages",
      update: function (numPages, width, height) {
          java.lang.System.out.println("pages: " + numPages + ", page size: " + width + " x " + height);
      } },
    { url: "../src/test/resources/sample.pdf", page: 0, width: 306,
      update: function (png) {
          var file = new java.io.File(pageFolder, "sample-page-0.png");
          java.nio.file.Files.write(file.toPath(), java.util.Base64.getDecoder().decode(png));
          java.lang.System.out.println("page image: " + file);
      } }
];
