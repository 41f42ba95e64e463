/*
 * Starts GridMain and StorageReport under Robolectric with native graphics. First it gives the
 * mounted storage directory the host disk's real size and points the Drive screens at a local
 * server rooted in target/drive. show lays each screen out at 480x800, prints every non-empty text
 * in its view tree and saves a PNG screenshot to target.
 */
package com.talnevan.net.android.storagereport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.DriveServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the manifest's launcher activities the way Android does,
 * under Robolectric with the stand-ins from stubs/, prints the texts on each screen and writes a
 * screenshot of each to target/. Run with mvn -q test -Dtest=StartApp; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		File host = new File(System.getProperty("user.dir"));
		// The host's total and usable bytes become 4096-byte block counts for StatFs; a 100 GiB
		// disk, for example, gives 107374182400 / 4096 = 26,214,400 blocks.
		long total = host.getTotalSpace(), free = host.getUsableSpace();
		ShadowStatFs.registerStats(sd, (int) (total / 4096), (int) (free / 4096),
				(int) (free / 4096));
		File drive = new File("target", "drive");
		drive.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(GDriveScreens.ROOT_URL, DriveServer.start(drive, 100)).commit();
		show(Robolectric.buildActivity(GridMain.class).setup().get(), "GridMain");
		show(Robolectric.buildActivity(StorageReport.class).setup().get(), "StorageReport");
	}

	private static void show(Activity screen, String name) throws Exception {
		// Runs posted work first, so the screen's texts are in place before they are printed and
		// drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// Exact specs force every screen to 480x800, so each screenshot has the same size. Layout
		// has to come before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + name);
		print(root);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth first and prints each TextView that has text, buttons included as
	 * TextView subclasses. Empty TextViews and other leaf views print nothing.
	 */
	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
