/*
 * Opens the single-file viewers StorageHelp, StorageWebKit, PlayMedia and ViewImage with the
 * file's path in the ObjName extra. Each test checks what the viewer shows, or the toast it raises
 * when the file can't be opened. Files come from a TemporaryFolder that JUnit removes after each
 * test.
 */
package com.talnevan.net.android.storagereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Intent intent(Class<?> screen, String objName) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ObjName", objName);
	}

	/**
	 * StorageHelp takes a raw resource id in RID. Its R.id.webkit view is read as a TextView, and
	 * its text is returned.
	 */
	private static String helpText(int rid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageHelp.class)
				.putExtra("RID", rid);
		StorageHelp help = Robolectric.buildActivity(StorageHelp.class, intent).setup().get();
		return ((TextView) help.findViewById(R.id.webkit)).getText().toString();
	}

	@Test
	public void storageHelpShowsTheHelpAndTheDisclaimer() {
		// The help and disclaimer resources are told apart by how their text begins.
		assertTrue(helpText(R.raw.sdcardapp_help_txt).startsWith("Storage Report help"));
		assertTrue(helpText(R.raw.disclaimer_sdcard).startsWith("Disclaimer"));
		// A plain launch, with no extras at all, shows the help.
		StorageHelp plain = Robolectric.buildActivity(StorageHelp.class).setup().get();
		assertTrue(((TextView) plain.findViewById(R.id.webkit)).getText().toString().startsWith("Storage Report help"));
	}

	@Test
	public void storageWebKitLoadsTheHtmlFile() throws Exception {
		File page = tmp.newFile("my page.html");
		StorageWebKit screen = Robolectric.buildActivity(StorageWebKit.class,
				intent(StorageWebKit.class, page.getAbsolutePath())).setup().get();
		WebView browser = (WebView) screen.findViewById(R.id.webkit);
		assertEquals("file://" + page.getAbsolutePath().replaceAll(" ", "%20"),
				shadowOf(browser).getLastLoadedUrl());
	}

	@Test
	public void storageWebKitReportsAMissingFileName() {
		// A null ObjName ends in a toast starting Failed to view the file. rather than a crash.
		Robolectric.buildActivity(StorageWebKit.class, intent(StorageWebKit.class, null)).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to view the file."));
	}

	@Test
	public void playMediaHandsTheVideoToItsVideoView() throws Exception {
		File video = tmp.newFile("clip.mp4");
		PlayMedia screen = Robolectric.buildActivity(PlayMedia.class,
				intent(PlayMedia.class, video.getAbsolutePath())).setup().get();
		VideoView videoView = (VideoView) screen.findViewById(R.id.VideoView);
		assertEquals(video.getAbsolutePath(), shadowOf(videoView).getVideoPath());
		// The video view must hold the file's path and already be playing once setup ends.
		assertTrue(videoView.isPlaying());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewImageShowsTheImageAndReportsAnUnreadableOne() throws Exception {
		File image = tmp.newFile("photo.png");
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(image);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ViewImage screen = Robolectric.buildActivity(ViewImage.class,
				intent(ViewImage.class, image.getAbsolutePath())).setup().get();
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view))
				.getDrawable();
		assertNotNull(shown);
		assertEquals(40, shown.getBitmap().getWidth());

		// A path with no file behind it ends in a toast starting Failed to view the image.
		Robolectric.buildActivity(ViewImage.class,
				intent(ViewImage.class, tmp.getRoot() + "/none.png")).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to view the image"));
	}
}
