/*
 * Holds three floats compared by value, so a triple can serve as a hash key.
 */
package com.wellelor;

public class FloatTriple
{
    private float first;
    private float second;
    private float third;

    public FloatTriple(float first, float second, float third)
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public float getThird()
    {
        return third;
    }


    public float getFirst()
    {
        return first;
    }

    public float getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FloatTriple))
        {
            return false;
        }

        FloatTriple triple = (FloatTriple)o;

        return first == triple.getFirst() && second == triple.getSecond() && third == triple.getThird();
    }

    @Override
    public int hashCode()
    {
        int result = floatHash(first);
        result = 31 * result + floatHash(second);
        result = 31 * result + floatHash(third);
        return result;
    }

    /**
     * equals uses ==, under which 0.0f and -0.0f are equal although Float.floatToIntBits gives
     * them different bits. Mapping any zero to 0 keeps equal triples hashing alike, for example
     * (0, 1, 2) and (-0, 1, 2).
     */
    private static int floatHash(float value)
    {
        return value == 0.0f ? 0 : Float.floatToIntBits(value);
    }
}
