/*
 * Starts the activity through the inherited helper, logs the list contents, then renders its whole
 * window into an off-screen bitmap and saves it.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (mvn -B test -Dtest=StartApp): prints the songs the main
 * screen lists and its filter label, and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

	@Test
	public void startFromLauncher() throws Exception {
		HymnLyricsPlusCoreActivity main = start();
		for (int i = 0; i < list().getCount(); i++) {
			System.out.println(list().getHymn(i).getTitle());
		}
		System.out.println("Filter: " + filterLabel());

		// The decor view is the window's root, so drawing it captures the whole screen;
		// createBitmap rejects a zero width or height, so layout must already have run.
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory; quality 100 is ignored because
		// PNG is lossless.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}

}
