/*
 * Keeps at most one non-cancelable spinner dialog for a store activity and remembers its message.
 * The message is written to the saved state, so handleOnCreate can show the dialog again after the
 * activity is recreated.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

class ProgressBarHelper
{
    /**
     * Message of the dialog currently shown, or null once it is hidden. It alone decides whether
     * the bar counts as shown, and it is what gets saved.
     */
    String mPbText;
    ProgressDialog mPbVerify;

    public void handleOnCreate(Activity activity, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mPbText= savedInstanceState.getString("mPbText");
            if (mPbText != null) 
            {
                handleShowProgressBar(activity, mPbText);
            }
        }
    }

    public void handleShowProgressBar(Activity activity, String text)
    {
        // Any existing dialog is dismissed first, so each helper holds at most one dialog.
        if (mPbVerify != null)
        {
            mPbVerify.dismiss();
            mPbVerify = null;
        }

        mPbText = text;
        mPbVerify = new ProgressDialog(activity);

        mPbVerify.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPbVerify.setCancelable(false);
        mPbVerify.setMessage(text);
        mPbVerify.show();
    }

    public void handleHideProgressBar()
    {
        // When no dialog exists, nothing changes, and mPbText keeps its value.
        if (mPbVerify != null)
        {
            mPbVerify.dismiss();
            mPbVerify = null;
            mPbText = null;
        }
    }

    public boolean handleIsShownProgressBar()
    {
        return mPbText != null;
    }


    protected void handleOnSaveInstanceState(Bundle outState)
    {
        outState.putString("mPbText", mPbText);
    }
}
