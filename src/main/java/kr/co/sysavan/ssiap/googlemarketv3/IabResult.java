package kr.co.sysavan.ssiap.googlemarketv3;

/**
 * The outcome of one billing operation: the billing service's response code (0 is success) or
 * one of IabHelper's own negative codes, with a message.
 */
public class IabResult
{
    /**
     * Zero means success. Every other code, including IabHelper's negative ones, counts as
     * failure.
     */
    int mResponse;
    String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    /**
     * Any nonzero code fails this check, so isFailure is true for negative codes as well.
     */
    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String toString()
    {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
