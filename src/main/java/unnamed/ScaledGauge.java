/*
 * A slider with steps positions that stand for values from minValue to maxValue. stepSize is the
 * range per step times 100, to keep precision in integer maths. toStep rounds a value to the
 * nearest step, and getValue maps a step back with rounding. setValue takes a raw step index,
 * while setStep takes a value in the range. For example, 5 steps over 0..10 give stepSize 250, so
 * value 6 becomes (600+125)/250 = 2, and step 2 reads back as (500+50)/100 = 5.
 */
package unnamed;

public final class ScaledGauge extends SliderItem
{
    private static int SCALE = 100;
    private int steps;
    private int minValue;
    private int maxValue;
    private int stepSize;

    public ScaledGauge( String label, int steps, int value, int minValue, int maxValue )
    {
        super( label, true, steps - 1, 0 );
        this.steps = steps;
        this.minValue = minValue;
        this.maxValue = maxValue;
        stepSize = ( maxValue - minValue ) * SCALE / ( steps - 1 );
        super.setValue( toStep( value ) );
    }

    private int toStep( int value )
    {
        try
        {
            value = ( ( value - minValue ) * SCALE + ( stepSize >> 1 ) ) / stepSize;
        }
        catch( ArithmeticException e )
        {
        }
        return value;
    }

    @Override
    public final Integer getValue()
    {
        return ( super.getValue() * stepSize + ( SCALE >> 1 ) ) / SCALE + minValue;
    }

    @Override
    public final void setValue( int value )
    {
        super.setValue( value );
    }

    public final void setStep( int value )
    {
        super.setValue( toStep( value ) );
    }

    @Override
    public final Object clone()
    {
        // The clone is rebuilt from the current mapped value, so it rounds again through toStep.
        return new ScaledGauge( getLabel(), steps, ( super.getValue() * stepSize + ( SCALE >> 1 ) ) / SCALE + minValue, minValue, maxValue );
    }
}
