/*
 * Forwards the board view's close to Unity as onSSGameBoardViewClose with an empty parameter,
 * through the board's callback handler and listener name.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

/** Passes the board page's close on to Unity. */
class BoardUnityHandler implements SSGameBoard.SSGameBoardUnityHandler
{
    private SSUnityGameBoard mBoard;

    BoardUnityHandler(SSUnityGameBoard board)
    {
        mBoard = board;
    }

    @Override
    public void onClosed()
    {
        // The board's handler and listener fields are read at each call, and nothing is sent while
        // no handler is set.
        if (mBoard.mUnityCBHandler != null) mBoard.mUnityCBHandler.CallFunc(mBoard.mUnityListener, "onSSGameBoardViewClose", "");
    }
}
