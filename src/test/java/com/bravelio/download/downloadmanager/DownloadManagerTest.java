/*
 * Drives the app's launcher activity under Robolectric against a local HTTP server, checking the
 * main screen, downloads into the URLVideodownload folder on external storage, failure reporting,
 * permission requests, the browse button and the exit dialog's buttons. Each test gets a fresh
 * server from serve(), which stop() shuts down, and requests counts the hits on its /files/
 * context. The helpers build on each other: launch() builds the activity, start() fills both
 * fields and clicks Download with a chosen executor, and download() runs that on one background
 * thread, waits for it, then drains the main looper so results posted back can be read.
 */
package com.bravelio.download.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravelio.filemanager.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Every response sends these 3000 bytes, whose values wrap every 256 (index 256 is 0 again),
	 * so a truncated or shifted copy fails the array comparison.
	 */
	private static final byte[] BODY = new byte[3000];
	static {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
	}
	private HttpServer server;
	/**
	 * The server's handler thread writes it and the test thread reads it, hence volatile; tests
	 * that expect no network traffic assert it is still 0.
	 */
	private volatile int requests;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back through getAddress(); a
		// backlog of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path under /files/ gets the same 200 reply with BODY, whatever the final name.
		server.createContext("/files/", exchange -> {
			requests++;
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once instead of waiting for open exchanges.
		server.stop(0);
	}

	/** Starts the manifest's launcher activity as the system does, with storage mounted or not. */
	public static Activity launch(boolean mounted, boolean granted) throws Exception {
		// The storage state is set before the activity is built because the no-sdcard toast is
		// checked right after setup().
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		// Permissions are only ever added here, so a grant made earlier in a test still holds for
		// later launches in that test.
		if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		// Resolving the launcher intent against the manifest, instead of naming a class, follows
		// whichever activity the manifest marks as the entry point; setup() takes it through
		// create, start and resume and makes it visible.
		return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
	}

	private String url() {
		return "127.0.0.1:" + server.getAddress().getPort() + "/files/clip.bin";
	}

	/** Types into the main screen and taps Download, with downloads run by the given executor. */
	private DownloadManager start(String url, String saveAs, boolean granted, Executor executor) throws Exception {
		// The executor must be in place before the click, because the task is handed to it when
		// Download is pressed; the executor decides whether the download runs now, later or not at
		// all.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		DownloadManager activity = (DownloadManager) launch(true, granted);
		((EditText) activity.findViewById(R.id.url_field)).setText(url);
		((EditText) activity.findViewById(R.id.save_as_field)).setText(saveAs);
		downloadButton(activity).performClick();
		return activity;
	}

	private static View downloadButton(Activity activity) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, "Download", View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text contains Download; get(0) throws if no such view exists.
		return found.get(0);
	}

	private DownloadManager download(String url, String saveAs, boolean granted) throws Exception {
		ExecutorService background = Executors.newSingleThreadExecutor();
		DownloadManager activity = start(url, saveAs, granted, background);
		// shutdown() followed by awaitTermination() waits up to 10 seconds for the queued download
		// to end.
		background.shutdown();
		background.awaitTermination(10, TimeUnit.SECONDS);
		// Idling the main looper afterwards runs the progress and completion callbacks the task
		// posted, which the assertions then read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "URLVideodownload");
	}

	@Test
	public void startShowsTheMainScreen_orNoSdcard() throws Exception {
		Activity activity = launch(true, false);
		// Each of the five views must be on screen after a mounted launch.
		for (int id : new int[] { R.id.url_field, R.id.save_as_field, R.id.fiepo, R.id.progress_bar, R.id.textView1 })
			assertTrue(activity.findViewById(id).isShown());
		assertTrue(downloadButton(activity).isShown());
		assertNull(ShadowToast.getTextOfLatestToast());

		// The second launch has storage removed and must toast instead.
		launch(false, false);
		assertEquals("No sdcard available!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsTypedUrlIntoTheFolder() throws Exception {
		DownloadManager activity = download(url(), "", true);

		assertArrayEquals(BODY, Files.readAllBytes(new File(folder(), "clip.bin").toPath()));
		// Mirrors the app's megabyte figure: 3000 / 1048576 as a float is about 0.00286, and
		// string concatenation must yield the exact same float text for both done and total.
		float mb = BODY.length / 1.048576E+06F;
		assertEquals(mb + " / " + mb + "MB's\nDownload complete!", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
		// The pattern accepts one or more slashes before the name, so either way of joining the
		// path passes.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved .*URLVideodownload/+clip.bin"));
		assertFalse(activity.downloading);
	}

	@Test
	public void httpsAddressIsKeptAsTyped() throws Exception {
		// A plain socket that accepts one connection and reads its first byte shows whether the
		// client began TLS, which proves the https scheme was kept; the result of the download
		// itself is not checked.
		try (ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<Integer> first = Executors.newSingleThreadExecutor().submit(() -> {
				try (Socket peer = tls.accept()) { return peer.getInputStream().read(); }
			});
			download("https://127.0.0.1:" + tls.getLocalPort() + "/files/clip.bin", "", true);
			assertEquals(0x16, (int) first.get(10, TimeUnit.SECONDS)); // a TLS handshake record
		}
	}

	/**
	 * Shared failure check: a toast prefixed with the error, a status text ending in the failure
	 * line, and the downloading flag cleared.
	 */
	private static void assertFailed(DownloadManager activity) {
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
		assertTrue(((TextView) activity.findViewById(R.id.textView1)).getText().toString().endsWith("\nDownload failed!"));
		assertFalse(activity.downloading);
	}

	@Test
	public void saveAsNameIsUsedInsideTheFolderOnly() throws Exception {
		download("http://" + url(), "mine.bin", true);
		assertArrayEquals(BODY, Files.readAllBytes(new File(folder(), "mine.bin").toPath()));

		// A save-as name containing ../ must fail instead of writing next to the folder, and the
		// failed attempt must not fall back to the file name from the URL.
		assertFailed(download("http://" + url(), "../x", true));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "x").exists());
		assertFalse(new File(folder(), "clip.bin").exists());
	}

	@Test
	public void malformedAddressOrServerErrorIsReportedAndLeavesNoFile() throws Exception {
		// "port" is not a number, so the address is malformed; /missing lies outside the /files/
		// context, so the server answers it with a 404.
		assertFailed(download("127.0.0.1:port/files/clip.bin", "", true));
		assertFailed(download("127.0.0.1:" + server.getAddress().getPort() + "/missing", "", true));
		assertFalse(new File(folder(), "missing").exists());
	}

	@Test
	public void emptyUrlIsRefused() throws Exception {
		DownloadManager activity = download("", "", true);
		assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
		// A count of 0 shows the URL is checked before any connection is made.
		assertEquals(0, requests);
		assertFalse(activity.downloading);
	}

	@Test
	public void withoutPermissionDownloadOnlyAsksForIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE); // reading alone can't save
		DownloadManager activity = download(url(), "", false);
		// The request must name both permissions even though read was already granted.
		assertArrayEquals(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(0, requests);
	}

	@Test
	public void browseButtonOpensTheFileManagerOnceStorageMayBeRead() throws Exception {
		Activity activity = launch(true, false);
		activity.findViewById(R.id.fiepo).performClick();
		assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity).getNextStartedActivity(); // the permission request itself
		// With that entry discarded, no other activity may have been started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		activity.findViewById(R.id.fiepo).performClick();
		assertEquals(FileManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitDuringDownloadPostsNotificationThatReopensTheApp() throws Exception {
		ArrayList<Runnable> held = new ArrayList<>(); // holds the download, so it is still running
		// held::add queues the task without running it, so the download is still pending when Back
		// is pressed.
		DownloadManager activity = start(url(), "", true, held::add);
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit Application", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.isFinishing());
		// The exit path is expected to post under id 0, and its content intent must reopen
		// DownloadManager.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("URL Download Manager", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Download Processing...", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(DownloadManager.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void rateUsOpensTheMarket_orThePlayPage_andNoStays() throws Exception {
		Activity activity = launch(true, false);
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric checks no targets by default, so the market: intent is started directly.
		assertEquals(Uri.parse("market://details?id=com.bravelio.download.downloadmanager"), shadowOf(activity).getNextStartedActivity().getData());

		Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bravelio.download.downloadmanager"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(play, new ResolveInfo());
		// With only the Play page registered and activity checking on, the market: intent has no
		// target, so this exercises the neutral button's fallback to the web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(play.getData(), shadowOf(activity).getNextStartedActivity().getData());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button must leave the activity open.
		assertFalse(activity.isFinishing());
	}
}
