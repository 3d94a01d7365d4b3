package unnamed;

import javax.microedition.lcdui.Graphics;

// Cursor class
public final class Cursor extends Drawable
{
    public SpriteSheet font;
    public short index; //Sprite data index 
    /**
     * A negative count means the sequence loops forever, and getCount reports it as -1.
     */
    private byte count; //Sprite amount cycle counting down
    private short step; //Current sprite step position
    private short  pos; //Elapsed time within the current step
    private short   offX;
    private short   offY;
    private short   accX;
    private short   accY;
    private short   prevStep;


    public Cursor()
    {}


    // Cursor class constructor
    public Cursor( SpriteSheet f )
    {
        font = f;
    }


    // Select sprite sequence
    public final void select( int idx )
    {
        int offset = font.frameCodes[idx];
        index    = (short)idx;
        step     = 0;
        // Bits 10..15 of the frame word, sign-extended, give a cycle count from -32 to 31.
        count    = (byte)( offset << 16 >> 26 ); //Amount of cycles
        pos      = 0;
        offX     = 0;
        offY     = 0;
        prevStep = 0;
    }


    // Get cursor sprite count
    public final int getCount()
    {
        return count < 0 ? -1 : count;
    }


    // Cursor advance method
    public final boolean advance( int steps )
    {
        if ( count == 0 ) //Current cycle finished, no more advance
            return false;

        // Skip previous passed sprites
        int startfrom = pos & 0xFFFF;
        int dist = startfrom + steps;
        // The frame word holds the stream start index in its high 16 bits and the step count in
        // its low 10 bits.
        int frameDataInt = font.frameCodes[index];
        int tmpIndex = frameDataInt >>> 16;
        int stepsCount = frameDataInt & 1023;

        // Skip empty sequence
        if ( stepsCount == 0 )
            return false;

        int centerY, centerX, tmpStep, len;
        short deltaX, deltaY;
        short maxPriority = this.step;
        // Priority sits in bits 6..7 of each stream byte. Right after select (step == prevStep ==
        // 0) no step is skipped.
        int lowPriority = this.step == prevStep ?
                               0 : ( font.frameIds[tmpIndex + maxPriority] >> 6 ) & 3;

        for ( ;; )
        {
            len = font.strings[font.frameIds[tmpIndex + this.step] & 0x3F];

            if ( dist < len )  break;

            dist -= len;
            if ( ++this.step == stepsCount )
            {
                if ( count > 0 )  // Don't count down for cycled sprites
                {
                    if ( --count == 0 )
                    {
                        // On the last cycle the cursor stays on the final step with dist at its
                        // full length, so the pan below does not run.
                        this.step--;
                        dist = len;
                        break;
                    }
                }
                this.step = 0;

                // Perform sprite relative translation
                tmpStep = font.frameExtras[tmpIndex + stepsCount - 1];
                // Bits 12..21 and bits 2..11 of a values entry are signed 10-bit X and Y offsets.
                // Taking the last step's offset off keeps looping motion continuous.
                offX -= tmpStep << 10 >> 22;
                offY -= tmpStep << 20 >> 22;
            }

            // Sprite priority processing:
            // steps with a lower priority than the current one are skipped
            tmpStep = ( font.frameIds[tmpIndex + this.step] >> 6 ) & 3;

            if ( tmpStep < lowPriority ) continue;

            lowPriority = tmpStep;
            maxPriority = this.step;

            // Priority 3 is the highest, so the scan for later steps stops here.
            if ( tmpStep == 3 ) break;
            // Highest priority reached, stop here
        }

        // Translation of the current step
        tmpStep = font.frameExtras[tmpIndex  + this.step];
        centerX = tmpStep << 10 >> 22;
        centerY = tmpStep << 20 >> 22;

        // The low 2 bits of values mark a step that blends toward the next one.
        if ( ( tmpStep & 3 ) > 0 && count != 0 &&
            ( this.step + 1 != stepsCount || count != 1 ) ) //Condition of sprite cycle
        {
            // If reach cycle end, then next call will be to another single sprite
            if ( this.step + 1 == stepsCount )
            {
                tmpStep = font.frameExtras[tmpIndex + this.step];
                deltaX = (short)( tmpStep << 10 >> 22 );
                deltaY = (short)( tmpStep << 20 >> 22 );
                tmpStep = 0;
            }
            else
            {
                deltaX = deltaY = 0;
                tmpStep = this.step + 1;
            }

            // Smoothly pan to next sprite
            tmpStep = font.frameExtras[tmpIndex + tmpStep];
            deltaX += tmpStep << 10 >> 22;
            deltaY += tmpStep << 20 >> 22;

            // Inter-frame translation amount, STEP: 1 / len
            // (dist << 12 / len) native: dist / len * 4096(1 << 12)
            tmpStep = (dist << 12) / len;
            // This is linear interpolation with 12 fractional bits: when dist is half of len,
            // tmpStep is 2048 and the position moves half way.
            centerX += ( deltaX - centerX ) * tmpStep >> 12;
            centerY += ( deltaY - centerY ) * tmpStep >> 12;
        }

        // Calculate the relative transsition value,
        // and update the current object's status.
        deltaX = (short)( centerX - offX );
        deltaY = (short)( centerY - offY );
        this.pos = (short)dist;
        this.offX = (short)centerX;
        this.offY = (short)centerY;
        this.prevStep = maxPriority;
        accX += SpriteSheet.keepValue( deltaX );
        accY += SpriteSheet.keepIndex( deltaY );

        // Callers can check result to draw the scene.
        return count != 0;
    }


    // Cursor paint method
    public final void paint( Graphics g )
    {
        // Nothing is drawn when the sequence flags are zero; the frame is given by bits 22..31 of
        // the step value.
        if ( font.getFrameCode( index ) == 0 )  return;

        font.paint(
            g,
            font.frameExtras[( font.frameCodes[index] >>> 16 ) + prevStep] >>> 22,
            accX,
            accY );
    }
}//public final class Cursor extends Drawable
