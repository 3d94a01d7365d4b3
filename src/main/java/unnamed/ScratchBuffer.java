/*
 * A single static byte array shared by the whole program, null until some caller assigns it.
 */
package unnamed;

public final class ScratchBuffer
{
    public static byte[] data;

}
