/*
 * Starts the app from its launcher under Robolectric with native graphics. It prints the activity
 * and view name it reaches, with any fragments attached, and saves a PNG of the screen's decor
 * view under target.
 */
package com.pelnodor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dormedor.aam.services.manager.LIViewManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app from its launcher under
 * Robolectric, prints the screen it reaches and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = AppTestSupport.startApp();
		String view = screen.getIntent().getStringExtra(LIViewManager.VIEW_NAME);
		// Adds each attached fragment's class to the printed name.
		if (screen instanceof FragmentActivity) {
			for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
				view = view + " (fragment " + fragment.getClass().getName() + ")";
			}
		}
		View decor = screen.getWindow().getDecorView();
		// Sized from the decor view after layout; a view that hasn't been laid out would have zero
		// width or height here.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory the test runs in.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Reached activity " + screen.getClass().getName() + ", view " + view);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
