/*
 * Downloads the patch list, works out which listed files need fetching, and fetches them one after
 * another into the private patch folder. initPatcher posts to the main looper; fetchList downloads
 * the list on the single background executor, hashes local copies there, then returns to the main
 * thread to store the result. checkNext either takes every due file or, in Unity mode, asks the
 * Unity handler about one file at a time and waits for resumeCheckToBeUpdatedFile. downloadNext
 * fetches, writes and verifies each taken file in turn and marks the install patched when all are
 * done. Any failure shows a blocking dialog whose Retry repeats that step.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.R;
import kr.co.sysavan.sspatcher.SSFileHelper;
import kr.co.sysavan.sspatcher.SSServerUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 패치 서버의 목록(JSON)을 받아 패치 폴더에 없거나 MD5 가 다른 파일만 내려받는다.
 * 목록: {"files":[{"name","md5","url"}...], "events":[{"message","link"}...]}
 * 상태는 메인 스레드에서만 바뀐다. 다이얼로그에는 setActivity 가 필요하다.
 */
public class SSGamePatcher {
	/**
	 * Filled with cmsId and appId, e.g. ("CMS", "APP") gives .../CMS/APP/list.json, then passed
	 * through SSServerUrl.resolve.
	 */
	static final String LIST_URL = "https://patch.gameservice.example/%s/%s/list.json";
	static final String PATCH_DIR = "sspatch";
	/**
	 * Stored as "1" once a full run has finished; any other value makes the next initPatcher
	 * report a first-time install.
	 */
	static final String KEY_PATCHED = "sspatcher_patched";

	static Activity mAct = null;
	static boolean mUnityMode = false;
	static SSGamePatcherUnityHandler mUnityHandler = null;

	public interface SSGamePatcherUnityHandler {
		void onUnityPatchComplete();

		void onUnityNotiDownloadStatus(int sent, int allcount);

		void onUnityFirstTimeAppInstall();

		void onUnityEventPopupClosed(boolean byLinkClicked);

		void onUnityCheckToBeUpdatedFileUnity(String fileName);
	}

	static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread, so list downloads, hashing and file downloads run strictly one after another.
	 */
	static Executor mExecutor = Executors.newSingleThreadExecutor();

	static String mListUrl = null;
	static String mListConfig = "";
	static JSONArray mEvents = new JSONArray();
	/**
	 * mDue holds the listed files whose local MD5 differs; mTaken holds the subset chosen for
	 * download, in list order.
	 */
	static List<JSONObject> mDue = new ArrayList<JSONObject>();		// 갱신 대상
	static List<JSONObject> mTaken = new ArrayList<JSONObject>();	// 받기로 한 파일
	/**
	 * Index into mDue of the file currently being asked about in Unity mode.
	 */
	static int mChecked = 0;
	/**
	 * Number of taken files downloaded and verified; also the index of the next one in mTaken.
	 */
	static int mDone = 0;

	public static void setActivity(Activity activity) {
		mAct = activity;
	}

	public static void setUnityMode(boolean flag) {
		mUnityMode = flag;
	}

	public static void setUnityHandler(SSGamePatcherUnityHandler handler) {
		mUnityHandler = handler;
	}

	public static void initPatcher(String cmsId, String appId) {
		// The URL is resolved on the caller's thread; the first-install check and the fetch run
		// later on the main thread.
		mListUrl = SSServerUrl.resolve(String.format(LIST_URL, cmsId, appId));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 이 설치에서 패치를 끝낸 적이 없으면 첫 설치
				if (!"1".equals(SSGameProperty.getString(KEY_PATCHED, "")) && mUnityHandler != null) {
					mUnityHandler.onUnityFirstTimeAppInstall();
				}
				fetchList();
			}
		});
	}

	static void fetchList() {
		final Runnable retry = new Runnable() {
			@Override
			public void run() {
				fetchList();
			}
		};
		// A new manager per attempt, so Retry starts a fresh download.
		final LiteFileDownloadManager dm = new LiteFileDownloadManager(mListUrl);
		dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
			@Override
			public void onComplete(int resultCode, Boolean completed, Boolean timeout) {
				if (!completed) {
					showFatal(timeout ? R.string.sspatcher_network_timeout : R.string.sspatcher_fatal_failed_to_connect_to_server, retry);
					return;
				}
				final String text = dm.getHttpText();
				// MD5 계산은 파일이 클 수 있으므로 백그라운드에서
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						final List<JSONObject> due = new ArrayList<JSONObject>();
						JSONObject list;
						try {
							list = new JSONObject(text);
							JSONArray files = list.optJSONArray("files");
							for (int i = 0; files != null && i < files.length(); i++) {
								JSONObject file = files.getJSONObject(i);
								// A missing local file hashes to "", so it never matches a listed
								// md5 and is always due; the comparison ignores case.
								if (!file.optString("md5").equalsIgnoreCase(calcMD5(getPatchFilePath(file.optString("name"))))) {
									due.add(file);
								}
							}
						} catch (JSONException e) {
							// Malformed JSON discards any partial due list and leads to the "file
							// invalid" dialog, whose Retry fetches the list again.
							list = null;
						}
						final JSONObject result = list;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (result == null) {
									showFatal(R.string.sspatcher_network_file_invalid, retry);
									return;
								}
								// Stored only on the main thread; resetting mTaken and mChecked
								// makes a retry or a second initPatcher choose files from scratch.
								mListConfig = text;
								// A list without "events" leaves an empty array, so showEvents
								// then shows nothing.
								mEvents = result.optJSONArray("events") != null ? result.optJSONArray("events") : new JSONArray();
								mDue = due;
								mTaken = new ArrayList<JSONObject>();
								mChecked = 0;
								checkNext();
							}
						});
					}
				});
			}
		});
		dm.execute(mExecutor);
	}

	/** Unity 모드에서는 파일마다 묻고 resumeCheckToBeUpdatedFile 을 기다린다. */
	static void checkNext() {
		if (!mUnityMode) {
			mTaken.addAll(mDue);
		} else if (mChecked < mDue.size()) {
			mUnityHandler.onUnityCheckToBeUpdatedFileUnity(mDue.get(mChecked).optString("name"));
			return;
		}
		mDone = 0;
		downloadNext();
	}

	/** param: "1" 또는 "true" 면 물어본 파일을 받는다. */
	public static void resumeCheckToBeUpdatedFile(final String param) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Answers after every due file has been asked about are ignored.
				if (mChecked >= mDue.size()) {
					return;
				}
				// Any other value, such as "0" or "", skips the file.
				if ("1".equals(param) || "true".equalsIgnoreCase(param)) {
					mTaken.add(mDue.get(mChecked));
				}
				mChecked++;
				checkNext();
			}
		});
	}

	static void downloadNext() {
		// Also true when nothing was taken, so an up-to-date install still gets marked patched and
		// reports completion.
		if (mDone >= mTaken.size()) {
			SSGameProperty.setString(KEY_PATCHED, "1");
			if (mUnityHandler != null) {
				mUnityHandler.onUnityPatchComplete();
			}
			return;
		}
		final Runnable retry = new Runnable() {
			@Override
			public void run() {
				downloadNext();
			}
		};
		final JSONObject file = mTaken.get(mDone);
		final LiteFileDownloadManager dm = new LiteFileDownloadManager(SSServerUrl.resolve(file.optString("url")));
		dm.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
			@Override
			public void onComplete(int resultCode, Boolean completed, Boolean timeout) {
				if (!completed) {
					showFatal(timeout ? R.string.sspatcher_network_timeout : R.string.sspatcher_network_file_not_downloaded, retry);
					return;
				}
				File target = new File(getPatchFilePath(file.optString("name")));
				if (!SSFileHelper.writeBytesToFile(target, dm.getHttpByte())) {
					showFatal(R.string.sspatcher_network_file_not_downloaded, retry);
					return;
				}
				// A mismatched file is deleted before the dialog, and Retry downloads the same
				// index again.
				if (!file.optString("md5").equalsIgnoreCase(calcMD5(target.getPath()))) {
					target.delete();
					showFatal(R.string.sspatcher_network_file_invalid, retry);
					return;
				}
				// Progress is reported only after verification, e.g. two files give (1, 2) then
				// (2, 2), then completion.
				mDone++;
				if (mUnityHandler != null) {
					mUnityHandler.onUnityNotiDownloadStatus(mDone, mTaken.size());
				}
				downloadNext();
			}
		});
		dm.execute(mExecutor);
	}

	/** Retry 는 그 단계를 다시, Exit 는 액티비티를 끝낸다. */
	static void showFatal(int messageId, final Runnable retry) {
		// Needs mAct set; not cancelable, so only Retry or Exit dismisses it.
		new AlertDialog.Builder(mAct)
		.setTitle(R.string.sspatcher_fatal_dlg_title)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(R.string.sspatcher_dlg_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retry.run();
			}
		})
		.setNegativeButton(R.string.sspatcher_dlg_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAct.finish();
			}
		})
		.show();
	}

	public static String getListConfig() {
		return mListConfig;
	}

	public static String getPatchFilePath(String name) {
		// The name is joined under sspatch by SSFileHelper.safeMergePath and placed in the private
		// storage given by getPrivateLocalFile.
		return SSFileHelper.getPrivateLocalFile(SSFileHelper.safeMergePath(PATCH_DIR, name)).getAbsolutePath();
	}

	public static boolean isPatchFileExist(String name) {
		return new File(getPatchFilePath(name)).exists();
	}

	/** 그 URL 의 텍스트. 받을 수 없으면 "". 호출한 스레드에서 받으므로 UI 스레드에서 부르지 말 것. */
	public static String getTextDataFromUrl(String url) {
		LiteFileDownloadManager dm = new LiteFileDownloadManager(url);
		// An executor that runs the task inline makes execute return only after the download, so
		// getHttpText has the result.
		dm.execute(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		return dm.getHttpText();
	}

	/** 소문자 16진수 MD5, 읽을 수 없으면 "". */
	public static String calcMD5(String path) {
		String md5 = SSFileHelper.getMD5(new File(path));
		return md5 == null ? "" : md5;
	}

	/** 목록의 공지를 차례로 띄운다. 닫을 때마다 onUnityEventPopupClosed(링크로 닫았는지). */
	public static void showEvents() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showEvent(0);
			}
		});
	}

	static void showEvent(final int index) {
		JSONObject event = mEvents.optJSONObject(index);
		// An index past the end yields null, which ends the chain.
		if (event == null) {
			return;
		}
		final String link = event.optString("link", "");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the neutral button is the link; the positive confirm button closes without
				// opening anything.
				boolean byLink = which == DialogInterface.BUTTON_NEUTRAL;
				if (byLink) {
					mAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				}
				if (mUnityHandler != null) {
					mUnityHandler.onUnityEventPopupClosed(byLink);
				}
				// Each close shows the next event, so events appear one at a time in list order.
				showEvent(index + 1);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct)
		.setTitle(R.string.sspatcher_notice_dlg_title)
		.setMessage(event.optString("message"))
		.setCancelable(false)
		.setPositiveButton(R.string.sspatcher_dlg_confirm, listener);
		// An empty or missing link leaves only the confirm button.
		if (link.length() > 0) {
			builder.setNeutralButton(kr.co.sysavan.R.string.patcher_notice_open_link, listener);
		}
		builder.show();
	}
}
