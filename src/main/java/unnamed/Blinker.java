package unnamed;

/**
 * Multi-tap letter entry for TextInput. A press of keys 2 to 9 gives the first letter of that
 * key; another press of the same key before the tap window runs out gives the next letter,
 * which replaces the one before it.
 */
final class Blinker
{
    /**
     * Letter sets for keys 2 to 9 in order, so a key's set is letters[key - 2]; keys 0 and 1 give
     * no letter.
     */
    private static final String[] letters = { "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

    /** Milliseconds left before the letter of the last key press is final. */
    public int tapTimeLeft;
    /**
     * Set when the letter of the last key press has become final while its tap window was still
     * open, because another key was pressed; that key's letter comes on the next nextChar.
     */
    public boolean done;

    private AppCanvas owner;
    private boolean active;
    /**
     * -1 means no key; a press of the same key counts as a repeat only while lastKey holds it.
     */
    private int lastKey = -1;
    /**
     * A key kept from the call that made the open letter final, handled before the keys are read
     * again.
     */
    private int pendingKey = -1;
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
        pendingKey = -1;
        tapTimeLeft = 0;
        done = false;
    }


    /**
     * TextInput passes the frame time before each nextChar; the tap window runs on the time
     * process is given, so nothing is kept.
     */
    public final void setFps( int fps )
    {
    }


    /** Counts the tap window down by the elapsed milliseconds. */
    public final int process( int elapsed )
    {
        if ( tapTimeLeft > 0 )
        {
            tapTimeLeft -= elapsed;
            // When the window runs out the letter is final: the next press of the same key starts
            // a new letter instead of cycling.
            if ( tapTimeLeft <= 0 )
                lastKey = -1;
        }
        return elapsed;
    }


    /**
     * Returns the letter of the digit key pressed this frame, or 0 when there is none.
     */
    public final char nextChar()
    {
        // Reset on every call, so isRepeat only speaks for the letter this call returns.
        repeat = false;
        // '#' is TextInput's backspace: the next letter must not replace the one before it
        if ( owner.isKeyPressed( (byte) 3 ) )
        {
            lastKey = -1;
            tapTimeLeft = 0;
        }
        // The backspace check comes first so that it clears the open letter even while entry is
        // not active.
        if ( !active )
            return 0;
        int key = pendingKey;
        pendingKey = -1;
        // keys 16 to 25 of the canvas are the digits 0 to 9
        for ( int k = 2; key < 0 && k <= 9; k++ )
            if ( owner.isKeyPressed( (byte) ( 16 + k ) ) )
                key = k;
        if ( key < 0 )
            return 0;
        if ( lastKey >= 0 && key != lastKey )
        {
            // another key makes the open letter final first (TextInput.process may end the input
            // here); its own letter follows on the next call
            done = true;
            lastKey = -1;
            pendingKey = key;
            return 0;
        }
        String set = letters[key - 2];
        repeat = key == lastKey;
        // taps counts presses of the same key from 0; e.g. key 7 pressed five times gives taps 4,
        // and 4 % 4 picks 'P' again.
        taps = repeat ? taps + 1 : 0;
        lastKey = key;
        // Every letter opens a fresh window of 1000 ms.
        tapTimeLeft = 1000;
        done = false;
        return set.charAt( taps % set.length() );
    }


    /**
     * True when the last letter from nextChar came from the same key within the tap window, so it
     * takes the place of the letter before it.
     */
    public final boolean isRepeat()
    {
        return repeat;
    }
}
