/*
 * Holds a row's text and image, both set once in the constructor and never changed.
 */
package unnamed;

/**
 * One row of a ChoiceAdapter: its text and an optional image.
 */
final class ListElement {
    final String text;
    final BitmapImage image;

    ListElement(String text, BitmapImage image) {
        this.text = text;
        this.image = image;
    }
}
