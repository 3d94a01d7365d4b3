package unnamed;

/**
 * Multi-tap letter entry for TextInput. A press of keys 2 to 9 gives the first letter of that
 * key; another press of the same key before the tap window runs out gives the next letter,
 * which replaces the one before it.
 */
final class Blinker
{
    private static final String[] letters = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

    /** Milliseconds left before the letter of the last key press is final. */
    public int count;
    /** Set when the letter of the last key press has become final. */
    public boolean done;

    private AppCanvas owner;
    private boolean active;
    private int frameTime;
    private int lastKey = -1;
    private int taps;
    private boolean repeat;


    Blinker( AppCanvas owner )
    {
        this.owner = owner;
    }


    public final void setActive( boolean on )
    {
        active = on;
        lastKey = -1;
        count = 0;
    }


    /**
     * AppCanvas.getFps gives the delay of one frame in milliseconds; nextChar runs once a frame.
     */
    public final void setFps( int fps )
    {
        frameTime = fps;
    }


    public final int process( int elapsed )
    {
        if ( count > 0 )
        {
            count -= elapsed;
            if ( count <= 0 )
            {
                lastKey = -1;
                done = true;
            }
        }
        return elapsed;
    }


    /**
     * Returns the letter of the digit key pressed this frame, or 0 when there is none.
     */
    public final char nextChar()
    {
        process( frameTime );
        repeat = false;
        // '#' is TextInput's backspace: the next letter must not replace the one before it
        if ( owner.isKeyPressed( (byte) 3 ) )
            lastKey = -1;
        if ( active )
        {
            for ( int key = 2; key <= 9; key++ )
            {
                // keys 16 to 25 of the canvas are the digits 0 to 9
                if ( owner.isKeyPressed( (byte) ( 16 + key ) ) )
                {
                    String set = letters[key - 2];
                    repeat = key == lastKey;
                    taps = repeat ? taps + 1 : 0;
                    lastKey = key;
                    count = 1000;
                    return set.charAt( taps % set.length() );
                }
            }
        }
        return 0;
    }


    /**
     * True when the last letter from nextChar came from the same key within the tap window, so it
     * takes the place of the letter before it.
     */
    public final boolean isExpired()
    {
        return repeat;
    }
}
