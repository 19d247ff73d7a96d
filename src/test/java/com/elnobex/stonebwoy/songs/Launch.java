/*
 * Runs the app once against device state kept between runs, so a sequence of mvn calls acts like
 * one device. The saved files folder is copied into the app before the activity is set up. After
 * setup, at most one step is done and the results are printed. The activity is then torn down and
 * the files are copied back out. Reversing either copy would lose or hide state across runs.
 */
package com.elnobex.stonebwoy.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host, with the device's storage kept in target/device between
 * runs: mvn -q test -Dtest=Launch [-Ddo=download:N|delete:N|tap:N]. It prints the list's rows,
 * what a tap shows, and writes target/screen.png. The songs come from the song server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void run() throws IOException {
		File device = new File("target/device");
		// Set before the activity is built, so its external storage calls land under
		// target/device/sdcard.
		ShadowEnvironment.setExternalStorageDirectory(new File(device, "sdcard").toPath());
		Host host = new Host();
		// Done before setup so the activity reads what the previous run left behind.
		copy(new File(device, "files"), host.app.getFilesDir());
		ActivityController<Audio271328> controller = Robolectric.buildActivity(Audio271328.class).setup();
		host.run();
		ListView list = controller.get().findViewById(R.id.list);
		// -Ddo=delete:3 splits to ["delete","3"]. Without the property "" splits to [""], length
		// 1, so no step is taken.
		String[] step = System.getProperty("do", "").split(":");
		if (step.length == 2) {
			int row = Integer.parseInt(step[1]);
			if (step[0].equals("tap")) {
				host.tap(list, row);
			} else {
				// Only "download" passes 0. "delete" and any other word pass 1.
				host.longPress(list, row, step[0].equals("download") ? 0 : 1);
			}
		}
		for (int row = 0; row < list.getCount(); row++) {
			System.out.println(row + ": " + list.getItemAtPosition(row));
		}
		// getLatestDialog may be null, and instanceof is false on null, so this one check also
		// skips the no-dialog case.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		View root = controller.get().getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size. GraphicsMode NATIVE makes draw produce
		// real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Teardown comes before the copy back so files written while pausing or stopping are kept
		// for the next run.
		controller.pause().stop().destroy();
		host.run();
		host.destroy();
		copy(host.app.getFilesDir(), new File(device, "files"));
	}

	/**
	 * Copies only the direct entries of from. If from is missing, listFiles returns null and
	 * nothing is copied, so a first run starts empty. Existing targets are replaced, and extra
	 * files in to stay.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		File[] files = from.listFiles();
		for (File file : (files != null ? files : new File[0])) {
			Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
