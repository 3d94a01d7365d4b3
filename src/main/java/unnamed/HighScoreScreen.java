/*
 * Keeps a table of up to eight named scores that persists through AppCanvas records. The
 * constructor loads the unlocked-level count and name/score pairs through AppCanvas's static read
 * cursor, addEntry inserts or updates a name, sorts the table highest first and writes it back
 * with saveEntries, and paintHighScores draws it as a two-column list. The code shares static
 * state with AppCanvas (read and write buffers and positions) and GameState.unlockedLevels, and it
 * sets game.gameBoard.state to 10 when the table changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends TextInput
{
    /**
     * Sets the array size, so it also fixes how many pairs the constructor tries to read.
     */
    private int capacity = 8;

    private Label[] entries;
    int newScore = 0;
    MainScreen     game;
    String          playerName;
    SpriteFrame[] buttonSprites;

    long             blinkStart;
    boolean          cursorVisible;

    int cursorPos = 0;

    /**
     * The record layout is the unlocked-level count int, then pairs of a name string and a score int. An
     * empty name is skipped without reading a score after it.
     */
    public HighScoreScreen(MainScreen screen)
    {
         super(screen);

        game = screen;

        entries = new Label[capacity];
        // The read cursor is static and shared, so it is rewound before the loaded buffer is
        // parsed.
        AppCanvas.readPos = 0;
        if ((AppCanvas.readBuffer = AppCanvas.loadRecords()) != null)
        {
            GameState.unlockedLevels = AppCanvas.readInt();
            for (int i = 0; i < entries.length; i++)
            {
                String name = AppCanvas.readString();
                // A slot whose stored name is empty stays null, and paintHighScores leaves its row
                // blank.
                if ((name.equals("")) || (entries[i] != null))
                    continue;
                entries[i] = new Label();
                entries[i].text = name;
                entries[i].score = AppCanvas.readInt();
            }
        }
        else
        {
            for (int i = 0; i < entries.length; i++)
                if (entries[i] != null)
                {
                    entries[i].text = null;
                    entries[i].score = 0;
                }
        }
    }

    /**
     * Loads the button sprites that paintHighScores needs, starts the blink timer and stores the
     * pending score before TextInput.start opens with empty text.
     */
    public final void beginSession(int score)
    {
        ensureButtons();
        blinkStart = System.currentTimeMillis();
        done = true;
        newScore = score;
        start("");
    }

    /**
     * Scans the slots in order. The first empty slot takes the entry. A slot with the same name is
     * overwritten only when the new score is equal or higher. When every slot holds a different
     * name, the last slot is replaced only by a higher score: with the last at 50, a score of 60
     * replaces it and the sort then moves it up.
     */
    public final void addEntry(String name, int score)
    {
         boolean    updated = false;

         for (int i = 0; i < entries.length; i++)
        {
            if (entries[i] == null)
            {
                 entries[i] = new Label();
                 entries[i].text = name;
                 entries[i].score = score;
                 updated = true;

                 ensureButtons();
                 game.gameBoard.state = 10;

                 break;
            }
            else if (!entries[i].text.equals(name))
            {
                // the last slot is replaced only by a higher score
                if (i == entries.length - 1)
                {
                    if (entries[i].score < score)
                    {
                         entries[i].text = name;
                         entries[i].score = score;
                    }
                    // The table counts as updated even when the lower score was rejected, so it is
                    // still saved and the board still switches to state 10.
                    updated = true;
                    ensureButtons();
                    game.gameBoard.state = 10;

                }
                continue;
            }
            else
            {
                ensureButtons();
                if (entries[i].score <= score)
                {
                    entries[i].text = name;
                    entries[i].score = score;
                }
                updated = true;
                game.gameBoard.state = 10;
                break;
            }
        }

         // sort by score, highest first
         for (int j = 0; j < entries.length; j++)
            for (int k = j + 1; k < entries.length; k++)
                if ((entries[j] != null) && (entries[k] != null) && (entries[j].score < entries[k].score))
                {
                    Label swap = entries[j];
                    entries[j] = entries[k];
                    entries[k] = swap;
                }
         if(updated)
         {
             saveEntries();
         }
    }

    public final void paintHighScores(Graphics g)
    {
        game.gameBoard.drawTextBox(g, 13, MainScreen.centerX, 10);
        game.setGlyphs(GameState.pageFont);
         int  lineHeight = game.getTextHeight();

         // Everything is laid out relative to the first button sprite, which is centred on the
         // screen, with 20-pixel insets for the two columns.
         buttonSprites[0].draw(g, MainScreen.centerX - (buttonSprites[0].getTransformedWidth(0) >> 1), MainScreen.centerY - (buttonSprites[0].getTransformedHeight(0) >> 1), 0);
         int  columnX = MainScreen.centerX - (buttonSprites[0].getTransformedWidth(0) >> 1);
         int  rowY = MainScreen.centerY - (buttonSprites[0].getTransformedHeight(0) >> 1) + 4;
        game.drawText(g, game.getString(23), columnX + 20, rowY, MainScreen.anchorTopLeft);
         int  rightX = MainScreen.centerX + (buttonSprites[0].getTransformedWidth(0) >> 1);
         String  keyString = game.getString(24);

        // The header drops the last three characters of string 24, so that string must have at
        // least three characters or substring throws.
        game.drawText(g, game.getString(24).substring(0, keyString.length() - 3).toUpperCase(), rightX - 20, rowY, MainScreen.anchorTopRight);
        int  listY = rowY + (lineHeight + 8);
         if (entries[0] != null)
        {
            for (int i = 0; i < entries.length; i++)
                if (entries[i] != null)
                {
                    columnX = MainScreen.centerX - (buttonSprites[0].getTransformedWidth(0) >> 1);
                    // Rows are placed by slot index, so a null slot in the middle leaves a blank
                    // line.
                    game.drawText(g, entries[i].text, columnX + 20, listY + lineHeight * i, MainScreen.anchorTopLeft);
                    columnX = MainScreen.centerX + (buttonSprites[0].getTransformedWidth(0) >> 1);
					game.drawText(g, new StringBuffer().append(entries[i].score).toString(), columnX - 20, listY + lineHeight * i, MainScreen.anchorTopRight);
                }
        }
        else
            game.drawText(g, game.getString(65), MainScreen.centerX, MainScreen.centerY - lineHeight, MainScreen.anchorTopCenter);

        if (game.gameBoard.fromGame)
            game.gameBoard.drawBottomLabels(g, 70, 5);
        else
            game.gameBoard.drawBottomLabels(g, 70, 6);
    }

    /**
     * Writes in the same order the constructor reads: the level count first, then a name and score
     * for each filled slot. Null slots are skipped, so a reload packs the entries into the front
     * slots.
     */
    public final void saveEntries()
    {
        AppCanvas.writePos = 0;
        AppCanvas.writeBuffer = new byte[512];
        AppCanvas.writeInt(GameState.unlockedLevels);
        for (int i = 0; i < entries.length; i++)
            if (entries[i] != null)
            {
                AppCanvas.writeString(entries[i].text);
                AppCanvas.writeInt(entries[i].score);
            }
        AppCanvas.saveRecords(AppCanvas.writeBuffer);
    }

    /**
     * Sprites load only once, but ResourceLoader.release runs on every call.
     */
    public final void ensureButtons()
    {
        if (buttonSprites == null)
            buttonSprites = ResourceLoader.loadSprites(6144);
        ResourceLoader.release();
    }
}
