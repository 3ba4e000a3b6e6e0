/*
 * Holds a domain, a key set later through setKey, a version fixed at 1, and a seed picked in the
 * constructor.
 */
package unnamed;

import java.util.Random;

public final class LicenseCheck {
  private String key;
  private String domain;
  private int version;

  private int seed;

  public LicenseCheck(final String domain) {
    this.domain = domain;

    version = 1;
    // Two listed domains each get a fixed seed when the version matches; any other case draws a
    // fresh random int.
    if (this.domain.equals("vendor-one.example") && (version == 1)) {
      seed = 475;

    } else if (this.domain.equals("vendor-two.example") && (version == 2)) {
      seed = 233;

    } else {
      seed = new Random().nextInt();
    }
  }

  public final int getVersion() {
    return version;
  }

  public final void setKey(final String key) {
    this.key = key;
  }

  public final String getDomain() {
    return domain;
  }

  public final String getKey() {
    return key;
  }

  public final int getSeed() {
    return seed;
  }
}
