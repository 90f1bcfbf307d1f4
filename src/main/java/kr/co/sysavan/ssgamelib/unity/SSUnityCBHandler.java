package kr.co.sysavan.ssgamelib.unity;

/**
 * Unity 가 넘겨주는 콜백 핸들러. listener 오브젝트의 func 를 param 과 함께 호출한다.
 */
public interface SSUnityCBHandler
{
    /**
     * The handlers shown pass "" rather than null when there is no param.
     */
    void CallFunc(String listener, String func, String param);
}
