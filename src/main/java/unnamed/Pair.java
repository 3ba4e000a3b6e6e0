/*
 * A mutable holder for two int values, read and written directly.
 */
package unnamed;

final class Pair {
  int first;
  int second;

  Pair(final int first, final int second) {
    this.first = first;
    this.second = second;
  }
}
