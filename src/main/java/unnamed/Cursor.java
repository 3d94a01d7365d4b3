package unnamed;

import javax.microedition.lcdui.Graphics;

// Cursor class
public final class Cursor extends Drawable
{
    public SpriteSheet sheet;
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
    public Cursor( SpriteSheet spriteSheet )
    {
        sheet = spriteSheet;
    }


    // Select sprite sequence
    public final void select( int idx )
    {
        int frameCode = sheet.frameCodes[idx];
        index    = (short)idx;
        step     = 0;
        // Bits 10..15 of the frame word, sign-extended, give a cycle count from -32 to 31.
        count    = (byte)( frameCode << 16 >> 26 ); //Amount of cycles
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
        int dist = (pos & 0xFFFF) + steps;
        // The frame word holds the stream start index in its high 16 bits and the step count in
        // its low 10 bits.
        int frameCode = sheet.frameCodes[index];
        int streamStart = frameCode >>> 16;
        int stepsCount = frameCode & 1023;

        // Skip empty sequence
        if ( stepsCount == 0 )
            return false;

        int stepY, stepX, tmpStep, len;
        short deltaX, deltaY;
        short bestStep = this.step;
        // Priority sits in bits 6..7 of each stream byte. Right after select (step == prevStep ==
        // 0) no step is skipped.
        int bestPriority = this.step == prevStep ?
                               0 : ( sheet.frameIds[streamStart + bestStep] >> 6 ) & 3;

        for ( ;; )
        {
            len = sheet.durations[sheet.frameIds[streamStart + this.step] & 0x3F];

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
                tmpStep = sheet.frameExtras[streamStart + stepsCount - 1];
                // Bits 12..21 and bits 2..11 of a values entry are signed 10-bit X and Y offsets.
                // Taking the last step's offset off keeps looping motion continuous.
                offX -= tmpStep << 10 >> 22;
                offY -= tmpStep << 20 >> 22;
            }

            // Sprite priority processing:
            // steps with a lower priority than the current one are skipped
            tmpStep = ( sheet.frameIds[streamStart + this.step] >> 6 ) & 3;

            if ( tmpStep < bestPriority ) continue;

            bestPriority = tmpStep;
            bestStep = this.step;

            // Priority 3 is the highest, so the scan for later steps stops here.
            if ( tmpStep == 3 ) break;
            // Highest priority reached, stop here
        }

        // Translation of the current step
        tmpStep = sheet.frameExtras[streamStart  + this.step];
        stepX = tmpStep << 10 >> 22;
        stepY = tmpStep << 20 >> 22;

        // The low 2 bits of values mark a step that blends toward the next one.
        if ( ( tmpStep & 3 ) > 0 && count != 0 &&
            ( this.step + 1 != stepsCount || count != 1 ) ) //Condition of sprite cycle
        {
            // If reach cycle end, then next call will be to another single sprite
            if ( this.step + 1 == stepsCount )
            {
                tmpStep = sheet.frameExtras[streamStart + this.step];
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
            tmpStep = sheet.frameExtras[streamStart + tmpStep];
            deltaX += tmpStep << 10 >> 22;
            deltaY += tmpStep << 20 >> 22;

            // Inter-frame translation amount, STEP: 1 / len
            // (dist << 12 / len) native: dist / len * 4096(1 << 12)
            tmpStep = (dist << 12) / len;
            // This is linear interpolation with 12 fractional bits: when dist is half of len,
            // tmpStep is 2048 and the position moves half way.
            stepX += ( deltaX - stepX ) * tmpStep >> 12;
            stepY += ( deltaY - stepY ) * tmpStep >> 12;
        }

        // Calculate the relative transsition value,
        // and update the current object's status.
        deltaX = (short)( stepX - offX );
        deltaY = (short)( stepY - offY );
        this.pos = (short)dist;
        this.offX = (short)stepX;
        this.offY = (short)stepY;
        this.prevStep = bestStep;
        accX += SpriteSheet.keepX( deltaX );
        accY += SpriteSheet.keepY( deltaY );

        // Callers can check result to draw the scene.
        return count != 0;
    }


    // Cursor paint method
    public final void paint( Graphics g )
    {
        // Nothing is drawn when the sequence flags are zero; the frame is given by bits 22..31 of
        // the step value.
        if ( sheet.getFrameCode( index ) == 0 )  return;

        sheet.paint(
            g,
            sheet.frameExtras[( sheet.frameCodes[index] >>> 16 ) + prevStep] >>> 22,
            accX,
            accY );
    }
}//public final class Cursor extends Drawable
