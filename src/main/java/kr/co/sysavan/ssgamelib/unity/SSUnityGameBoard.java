/*
 * Lets a Unity host open the game board page through one shared object. The first sharedInstance
 * call creates it and registers a BoardUnityHandler wrapping it with SSGameBoard. The listener
 * name and callback handler set afterwards live on that same instance, and showBoardPage hands its
 * eight arguments to SSGameBoard in the same order.
 */
package kr.co.sysavan.ssgamelib.unity;

import kr.co.sysavan.SSGameBoard;

/**
 * <P>Unity3D 플랫폼에서 게시판 페이지를 사용할 수 있도록 지원하는 Wrapper Class 입니다.</P>
 */
public class SSUnityGameBoard
{
    private static SSUnityGameBoard mInst = null;
    public static SSUnityGameBoard sharedInstance()
    {
        if(mInst == null)
        {
            mInst = new SSUnityGameBoard();
            // Registration runs only when the instance is first built, so repeated sharedInstance
            // calls never register a second handler.
            mInst.initHandler();
        }

        return mInst;
    }

    String mUnityListener = null;
    SSUnityCBHandler mUnityCBHandler = null;

    void initHandler()
    {
        SSGameBoard.setUnityHandler(new BoardUnityHandler(this));
    }

    public void setUnityCBHandler(SSUnityCBHandler handler)
    {
        mUnityCBHandler = handler;
    }

    public void setUnityListener(String listener)
    {
        mUnityListener = listener;
    }

    /**
     * <P>게시판 페이지를 보여줍니다.</P>
     */
    public void showBoardPage(
            final String title,
            final String boardId,
            final String userAgent,
            final String filter,
            final boolean useHeader,
            final String category,
            final String sort,
            final String keyword
    )
    {
        SSGameBoard.showBoardPage(
                title,
                boardId,
                userAgent,
                filter,
                useHeader,
                category,
                sort,
                keyword
        );
    }
}
