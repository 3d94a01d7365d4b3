/*
 * Edits a short string one character at a time, taking characters and tap timing from a Blinker
 * and key states from the owning AppCanvas. start copies the given text into both the committed
 * text and the working buffer and switches the blinker on. handleKey then appends, replaces or
 * removes characters in buffer until an exit key or character copies buffer into committedText.
 * process drives the blinker's timing and ends input through stop once buffer reaches
 * GameState.maxNameLength. While input is inactive, process restarts editing from the current
 * buffer when key 3, 8 or 29 is pressed.
 */
package unnamed;

public class TextInput
{
    private Blinker blinker;

    private boolean active = false;
    private String committedText;
    private String buffer;

    /**
     * Set only by stop, which runs on the length-limit path in process. Nothing in this class
     * clears it, and the exits in handleKey leave it unchanged.
     */
    public boolean done;
    private AppCanvas owner;


    static
    {
        String[] charSets = new String[] { "abc", "Abc", "ABC" };
    }


    public TextInput( AppCanvas owner )
    {
        this.owner = owner;
        blinker = new Blinker( owner );
    } //constructor       


    public final void start( String text )
    {
        active = true;
        committedText = text;
        buffer = text;
        blinker.setActive( true );
    }


    private void stop()
    {
        committedText = buffer;
        active = false;
        blinker.setActive( false );
        done = true;
    }


    public final boolean isActive()
    {  return active;  }


    public final String getCommittedText()
    {  return committedText;  }


    public final String getBuffer()
    {  return buffer;  }


    //--------------------------------


    public final int process( int elapsed )
    {
        // While active, the return value is whatever blinker.process returns for elapsed; while
        // inactive, elapsed comes back unchanged.
        boolean exit = false;

        if ( active )
        {
            elapsed = blinker.process( elapsed );
            // When the buffer reaches GameState.maxNameLength characters, input ends once the
            // blinker's tap time runs out or the blinker reports done.
            if ( buffer.length() >= GameState.maxNameLength )
            {
                if ( blinker.tapTimeLeft <= 0 )
                    stop();
                else
                {
                    if ( blinker.done )
                    {
                        blinker.done = false;
                        stop();
                    }
                }
            }
        }
        else
        {
            exit = owner.isKeyPressed( (byte) 3 );
            if ( !exit )
            {
                exit = owner.isKeyPressed( (byte) 29 );
                exit |= owner.isKeyPressed( (byte) 8 );
            }

            // restart input
            if ( exit )
                start( buffer ); // no way out!
        }

        return elapsed;
    }


    public final boolean handleKey()
    {
        boolean processed = false;

        if ( active )
        {
            blinker.setFps( owner.getFrameTime() );
            char ch = blinker.nextChar();
            boolean exit = owner.isKeyPressed( (byte) 29 );

            // Every call made while active reports true, whether or not the buffer changed;
            // inactive calls return false without reading keys.
            processed = true;

            //Exit text input menu.
            if ( ch == '\n' ||
                 owner.isKeyPressed( (byte) 8 ) || exit ) // return
            {
                // exit
                committedText = buffer;
                active = false;
                blinker.setActive( false );
            }
            else if ( ch == '\b' ||
                      ch == '\u007f' ||
                      owner.isKeyPressed( (byte) 3 ) ) // backspace
            {
                // remove last char
                if ( buffer.length() > 0 )
                {
                    System.out.println();
                    buffer = buffer.substring( 0, buffer.length() - 1 );
                }
                else
                {
                    // nothing left to remove, exit
                    committedText = buffer;
                    // With nothing left to delete, a backspace ends input the same way as the exit
                    // branch, copying buffer into committedText.
                    active = false;
                    blinker.setActive( false );
                }
            }
            else if ( ch != ' ' && ch > ' ' )
            {
                // A repeated key within the tap window replaces the last character, so repeated
                // presses cycle through characters in place.
                if ( blinker.isRepeat() && buffer.length() > 0 )
                    buffer = buffer.substring( 0, buffer.length() - 1 );

                // add new char
                buffer += ch;
            }
        } // if (active)

        return processed;
    }
}//class TextInput
