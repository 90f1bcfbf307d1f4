/*
 * Robolectric test that shadows SSGameCoupon's native register callback to record its arguments.
 * It checks that, with no Unity handler set, CouponListenerImpl defers the native call to the GL
 * queue instead of making it at once.
 */
package kr.co.sysavan;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.sysavan", shadows = CouponListenerImplTest.Native.class)
public class CouponListenerImplTest
{
	static List<String> got = new ArrayList<String>();

	@Implements(SSGameCoupon.class)
	public static class Native {
		@Implementation
		protected static void onSSGameCouponRegister(boolean success, String message) {
			// Records success and message joined, so true with "gold100" becomes "truegold100".
			got.add(success + message);
		}
	}

	@Test
	public void withoutUnityTheNativeCallGoesThroughTheGLQueue() {
		final List<Runnable> queue = new ArrayList<Runnable>();
		SSGameCoupon.setUnityHandler(null);
		SSGameCoupon.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) {
				queue.add(r);
			}
		});
		new CouponListenerImpl().onRegisterResult(true, "gold100");
		new CouponListenerImpl().onClose();
		assertEquals(0, got.size());
		queue.get(0).run();
		assertEquals("[truegold100]", got.toString());
		// onClose added nothing to the queue here, so only the register runnable is in it.
		assertEquals(1, queue.size());
	}
}
