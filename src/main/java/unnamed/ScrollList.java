package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList
{
    SpriteFrame[] items;
    int     cellCount = 0; //Number of bar cells that fit into a row
    MainScreen         screen;
    int          filledCells = 0;
    boolean expanding = true, collapsing = false;
    boolean movingUp = false;


    // Menu class constructor
    public ScrollList( MainScreen display )
    {
        screen = display;
        GameState.menuFont = ResourceLoader.loadSprites( 3072 ); //Menu font
        screen.setGlyphs( GameState.menuFont ); // Set menu text
        items = ResourceLoader.loadSprites( 3073 );    //Scroll list bar sprites
        // Calculate cell count,
        // (BarWidth - 2 * Button.Width) / Cell.Width
        cellCount =
            ( MainScreen.screenWidth -
              ( display.gameBoard.menuX << 1 ) -
              ( items[0].getTransformedWidth( 0 ) << 1 ) ) /
              items[1].getTransformedWidth( 0 );
        // This centres the list vertically, 5 pixels for each text line.
        display.gameBoard.rowY =
            MainScreen.centerY - display.getTextHeight() * 5;

        // Sprites are loaded before ResourceLoader.release; items keeps its own reference.
        ResourceLoader.release();
    }//Menu class constructor


    // Scroll list change
    public final void toggle()
    {
        // The flag only toggles while the bar is full.
        if ( filledCells == cellCount )
        {
            expanding = !expanding;
            collapsing = true;
        }
    }


    // Menu paint rows
    final void paintRows( Graphics g, int row )
    {
        screen.setGlyphs( GameState.menuFont );
        // List rows start at text index 11. A row below 11 draws nothing.
        for ( int i = 11, line = 0; i <= row; ++i, ++line )
        {
            int  y = (screen.gameBoard.rowGap +
                       items[0].getTransformedHeight( 0 )) * line;
            int  x = screen.gameBoard.menuX +
                    items[0].getTransformedWidth( 0 );

            // Draw list track
            items[0].draw( g, screen.gameBoard.menuX, screen.gameBoard.rowY + y, 0 );

            if ( screen.gameBoard.selection == i )
            {
                // Focused row: draw the filled cells
                int col = 0;
                // This draws filledCells + 1 cells, and the end cap goes right after the last one.
                for ( ; col <= filledCells; ++col )
                {
                    x = screen.gameBoard.menuX +
                        items[0].getTransformedWidth( 0 ) +
                        items[1].getTransformedWidth( 0 ) * col;
                    items[1].draw( g, x, screen.gameBoard.rowY + y, 0 );
                }

                items[2].draw( g,
                    x + items[1].getTransformedWidth( 0 ),
                    screen.gameBoard.rowY + y, 0 );
            }
            else
            {
                // Unfocused row
                items[2].draw( g, x, screen.gameBoard.rowY + y, 0 );
            }//if ( screen.gameBoard.selection == i ){ }

            // Draw item text
            y = screen.gameBoard.rowY +
                 ( ( ( screen.getTextHeight() - 4 ) >> 1 ) +
                 ( screen.gameBoard.rowGap +
                 items[0].getTransformedHeight( 0 ) ) * line );
            // Row 12 also shows the sound flag
            if ( i == 12 )
            {
                String info = screen.getString( i );
                x = screen.gameBoard.menuX + items[0].getTransformedWidth( 0 );
                screen.drawText(
                                        g,
                                        info,
                                        x,
                                        y,
                                        MainScreen.anchorTopLeft );
                // Draw audio flag
                if ( MainScreen.soundEnabled )
                     items[4].draw( g,
                                    x + 5 + screen.measureText( info ),
                                    y - 1, 0 );
                else items[5].draw( g,
                                    x + 5 + screen.measureText( info ),
                                    y - 1, 0 );

            }
            else
            {
                screen.drawText(
                                g,
                                screen.getString( i ),
                                screen.gameBoard.menuX +
                                items[0].getTransformedWidth( 0 ),
                                y,
                                MainScreen.anchorTopLeft );
            }
        } //for ( int i = 11, line = 0; i <= row; ++i, ++line )
    }//final void paintRows( Graphics g, int row )
}
