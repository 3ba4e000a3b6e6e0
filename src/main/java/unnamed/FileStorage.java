package unnamed;

import java.io.File;

public final class FileStorage implements Connection {
  private File file;

  public FileStorage(final String url) {
    String path = url;

    if (url.toLowerCase().startsWith("file://")) {
      path = url.substring(7);
    }

    file = new File(path);
  }

  public final boolean isWritable() {
    return file.canWrite();
  }
}
