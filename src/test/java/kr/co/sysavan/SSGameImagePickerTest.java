package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric test of the image picker round trip. pickImageToFile starts an ACTION_PICK activity
 * that asks for a crop of the given size into a temp file under the temporary path. The activity
 * result handler then moves that file to the destination and reports its path to the shadowed
 * native callback. The GL queue runs each runnable at once, so results are visible right after
 * each call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.sysavan", shadows = {SSGameImagePickerTest.Native.class})
public class SSGameImagePickerTest {
	@Implements(SSGameImagePicker.class)
	public static class Native {
		static String result;

		@Implementation
		protected static void onSSGameImagePickerResult(String s) {
			result = s;
		}
	}

	@Test
	public void picksImageToFileAndHandlesCancelAndOtherCodes() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		// Registers a gallery that answers the pick intent, so the picker has an app to start.
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		File dir = Files.createTempDirectory("pick").toFile();
		SSGameImagePicker.setActivity(act);
		SSGameImagePicker.setTemporaryPath(new File(dir, "tmp").getPath());
		SSGameImagePicker.setQueueMessage(new CommonGLQueueMessage() {
			public void run(Runnable r) {
				r.run();
			}
		});
		File face = new File(dir, "face.jpg");

		// 256 is the requested output size and shows up as both outputX and outputY.
		SSGameImagePicker.pickImageToFile(face.getPath(), 256);
		shadowOf(Looper.getMainLooper()).idle();
		Intent in = shadowOf(act).getNextStartedActivityForResult().intent;
		int code = SSGameImagePicker.REQCODE_IMAGEPICKER;
		assertEquals(Intent.ACTION_PICK, in.getAction());
		assertEquals(256, in.getIntExtra("outputX", 0));
		assertEquals(256, in.getIntExtra("outputY", 0));
		// The crop output Uri must point into the tmp folder given to setTemporaryPath.
		File temp = new File(((Uri) in.getParcelableExtra("output")).getPath());
		assertEquals(new File(dir, "tmp"), temp.getParentFile());

		// the picker's crop
		Files.write(temp.toPath(), new byte[] {1, 2, 3});
		// A matching request code with RESULT_OK is consumed: the temp bytes move to face.jpg, the
		// temp file is gone, and native gets the destination path.
		assertTrue(SSGameImagePicker.onSSGameImagePickerActivityResult(code, Activity.RESULT_OK, null));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(face.toPath()));
		assertFalse(temp.exists());
		assertEquals(face.getPath(), Native.result);

		Native.result = null;
		// Any other request code, such as 7, returns false and reports nothing.
		assertFalse(SSGameImagePicker.onSSGameImagePickerActivityResult(7, Activity.RESULT_OK, null));
		assertNull(Native.result);

		// cancelled: the file already at dstPath stays as it was
		SSGameImagePicker.pickImageToFile(face.getPath(), 256);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancel reports an empty string to native.
		SSGameImagePicker.onSSGameImagePickerActivityResult(code, Activity.RESULT_CANCELED, null);
		assertEquals("", Native.result);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(face.toPath()));
	}
}
