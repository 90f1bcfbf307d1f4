package kr.co.sysavan.ssiap.googlemarketv3;

/** Thrown by IabHelper's blocking calls; carries the failed IabResult. */
public class IabException extends Exception
{
    IabResult mResult;

    /**
     * The message becomes both the exception message and the carried result's message.
     */
    public IabException(int response, String message)
    {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult()
    {
        return mResult;
    }
}
