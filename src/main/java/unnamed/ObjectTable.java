package unnamed;

public final class ObjectTable
{
    public ListNode  buckets[]; //Hashtable buckets
    public int        size; //Elements count
    /**
     * Bucket count 64 gives a threshold of 48.
     */
    public int        threshold; //Three quarters of the bucket count


    public ObjectTable()
    {
        int capacity = Math.max( 1, 64 );
        buckets = new ListNode[capacity];
        threshold = ( capacity * 3 ) >> 2;
    }


    /**
     * dst must have room for size entries or it throws ArrayIndexOutOfBoundsException. Order
     * follows the buckets from last to first.
     */
    public final void copyTo( Object[] dst )
    {
        int n = 0;

        for ( int i = buckets.length; i-- > 0; )
            for ( ListNode node = buckets[i]; node != null; node = node.next ) 
                dst[n++] = node.payload;
    }
}//final class ObjectTable
