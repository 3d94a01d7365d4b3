/*
 * Pairs a text string, empty by default, with an integer score.
 */
package unnamed;

public final class Label
{
    public String text   = "";
    public int score = 0;
}
