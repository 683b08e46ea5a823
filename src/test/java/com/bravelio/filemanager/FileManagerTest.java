/*
 * Walks the file browser through the download folder, first with the storage root deleted so the
 * folder can't exist, then opened from the main screen's browse button with a subfolder and an mp4
 * file present. Entries are read straight from the list adapter, and taps go through the list view
 * at the index of the entry's path, so the adapter items are expected to be path strings. It
 * checks that tapping a file toasts and fires a typed VIEW intent, that tapping a folder lists its
 * contents, and that Back finishes the browser.
 */
package com.bravelio.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import com.bravelio.download.downloadmanager.DownloadManagerTest;
import com.bravelio.download.downloadmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/** The listed entries, in list order. */
	private static List<Object> entries(FileManager browser) {
		ListAdapter adapter = browser.getListAdapter();
		List<Object> entries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) entries.add(adapter.getItem(i));
		return entries;
	}

	private static void tap(FileManager browser, File entry) {
		// indexOf gives -1 when the path is not listed; idling the looper runs whatever the click
		// posts.
		browser.getListView().performItemClick(null, entries(browser).indexOf(entry.getPath()), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesTheDownloadFolderAndOpensFilesByType() throws Exception {
		Activity main = DownloadManagerTest.launch(true, true);
		assertTrue(Environment.getExternalStorageDirectory().delete()); // so the folder can't be made
		// With the storage root gone, the browser must still come up, showing an empty list.
		assertEquals(List.of(), entries(Robolectric.buildActivity(FileManager.class).setup().get()));
		File folder = new File(Environment.getExternalStorageDirectory(), "URLVideodownload");
		// a.b.mp4 has two dots, so the type must come from the last extension only.
		File sub = new File(folder, "sub"), inner = new File(sub, "c.txt"), clip = new File(folder, "a.b.mp4");
		sub.mkdirs();
		inner.createNewFile();
		clip.createNewFile();

		main.findViewById(R.id.fiepo).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// The browse intent must resolve to a declared activity, not merely be recorded.
		assertNotNull(main.getPackageManager().resolveActivity(started, 0));
		FileManager browser = Robolectric.buildActivity(FileManager.class, started).setup().get();
		// The entries are compared as a set because the listing order is not asserted.
		assertEquals(Set.of(clip.getPath(), sub.getPath()), new HashSet<>(entries(browser)));

		tap(browser, clip);
		assertEquals(clip.getPath() + " selected", ShadowToast.getTextOfLatestToast());
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(clip), view.getData());
		assertEquals("video/mp4", view.getType());

		tap(browser, sub);
		// Tapping a folder must replace the listing with the folder's contents.
		assertEquals(List.of(inner.getPath()), entries(browser));

		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
