package com.talnolio.jrebel.remoting.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the project: its path on the remote server and its local source.
 */
public class RebelFile {
  private final String path;
  private final File localFile;

  public RebelFile(String path, File localFile) {
    this.path = path;
    this.localFile = localFile;
  }

  public String getPath() {
    return path;
  }

  public Source getSource() {
    return () -> new FileInputStream(localFile);
  }

  public interface Source {
    InputStream getInputStream() throws IOException;
  }
}
