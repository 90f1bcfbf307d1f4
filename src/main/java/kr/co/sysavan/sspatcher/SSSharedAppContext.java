package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 라이브러리 전체가 공유하는 Application Context.
 * sharedInstance() 는 항상 같은 인스턴스를 돌려주고, initialize 에서 Application Context 가 붙는다.
 */
public class SSSharedAppContext extends ContextWrapper
{
    private static final SSSharedAppContext gInst = new SSSharedAppContext();

    private SSSharedAppContext()
    {
        // Starts with no base context. Methods that delegate to it have nothing to use until
        // initialize attaches one.
        super(null);
    }

    public static SSSharedAppContext sharedInstance()
    {
        return gInst;
    }

    /** 처음 한 번만 붙는다. (프로세스에 Application 은 하나) */
    public static synchronized void initialize(Context context)
    {
        if (context != null && gInst.getBaseContext() == null)
        {
            // Attaches the application context, not the passed one, so an Activity is not kept
            // alive. A null context or any later call is ignored.
            gInst.attachBaseContext(context.getApplicationContext());
        }
    }
}
