/*
 * Holds one process-wide session key in a plain field; it is null until setSessionKey is called
 * and uses no synchronization.
 */
package kr.co.sysavan.sspatcher;

/**
 * 게임 로그인이 넘겨준 세션 키. 로그인 전에는 null.
 */
public class SessionInfo
{
    private static final SessionInfo gInst = new SessionInfo();

    private String mSessionKey = null;

    public static SessionInfo getInstance()
    {
        return gInst;
    }

    public String getSessionKey()
    {
        return mSessionKey;
    }

    public void setSessionKey(String sessionKey)
    {
        mSessionKey = sessionKey;
    }
}
