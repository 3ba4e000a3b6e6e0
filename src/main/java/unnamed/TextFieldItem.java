/*
 * EditItem created with a label and initial text, plus fixed arguments 5 and 2.
 */
package unnamed;

public final class TextFieldItem extends EditItem
{
    public TextFieldItem( String label, String text )
    {
        super( label, text, 5, 2 );
    }
}
