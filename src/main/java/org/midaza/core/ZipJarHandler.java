package org.midaza.core;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The zipjar URL protocol: "zipjar:file:/m/a.zip?/lib/x.jar" opens entry lib/x.jar of /m/a.zip, so
 * that "jar:zipjar:file:/m/a.zip?/lib/x.jar!/" reaches the classes of a JAR inside a zip module.
 */
public class ZipJarHandler extends URLStreamHandler {

  @Override
  protected URLConnection openConnection(URL url) {
    return new URLConnection(url) {
      private ZipFile zip;
      private ZipEntry entry;

      @Override
      public void connect() throws IOException {
        if (connected) {
          return;
        }
        // the zip's URI is the path, the entry is the query; a reference such as #runtime is left out
        if (url.getQuery() == null || !url.getQuery().startsWith("/")) {
          throw new IOException("No entry in " + url);
        }
        try {
          zip = new ZipFile(new File(new URI(url.getPath())));
        } catch (URISyntaxException | IllegalArgumentException e) {
          throw new IOException("Incorrect zip location in " + url, e);
        }
        entry = zip.getEntry(url.getQuery().substring(1));
        if (entry == null) {
          zip.close();
          throw new IOException("Entry not found: " + url);
        }
        connected = true;
      }

      @Override
      public InputStream getInputStream() throws IOException {
        connect();
        return new FilterInputStream(zip.getInputStream(entry)) {
          @Override
          public void close() throws IOException {
            super.close();
            zip.close();
          }
        };
      }
    };
  }
}
