package kr.co.sysavan.sspush;

/**
 * registerWithCallback 에 넘기는 콜백. (호출되는 멤버는 없다)
 */
public interface RegistrationCallback
{
}
