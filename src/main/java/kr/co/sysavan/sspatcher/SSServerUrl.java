package kr.co.sysavan.sspatcher;

/**
 * 게임 서버 주소. 시스템 속성 "ssgamelib.server" (예: http://127.0.0.1:8080) 가 있으면
 * 코드에 적힌 호스트 대신 그 주소로 요청한다. 경로와 쿼리는 그대로 둔다.
 */
public class SSServerUrl
{
    public static final String PROPERTY = "ssgamelib.server";

    public static String resolve(String url)
    {
        String server = System.getProperty(PROPERTY);
        int hostStart = url.indexOf("://");
        // With no property, an empty property or no "://", the url is returned unchanged.
        if (server == null || server.isEmpty() || hostStart < 0)
        {
            return url;
        }
        // Adding 3 skips "://", so the first "/" after the host starts the path. A url with no
        // path returns the server value alone.
        int pathStart = url.indexOf('/', hostStart + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
