package unnamed;

import java.io.File;

public final class FileStorage implements Connection {
  private File file;

  public FileStorage(final String url) {
    String s = url;

    if (url.toLowerCase().startsWith("file://")) {
      s = url.substring(7);
    }

    file = new File(s);
  }

  public final boolean isWritable() {
    return file.canWrite();
  }
}
