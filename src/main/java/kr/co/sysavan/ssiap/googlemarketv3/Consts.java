package kr.co.sysavan.ssiap.googlemarketv3;

public class Consts
{
    public enum PurchaseState
    {
        /** item was purchased **/
    	PURCHASED,
    	/** purchase was canceled **/
    	CANCELED,
        /** purchase was refunded **/
    	REFUNDED;
    	
    	// unknown ordinals are treated as canceled
    	public static PurchaseState valueOf( final int ord )
    	{
    		final PurchaseState[] states = PurchaseState.values();
    		if( ord >= 0 && ord < states.length )
    			return states[ ord ];
    		else
    			return CANCELED;
    	}
    }
}
