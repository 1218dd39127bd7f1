package com.cyvotor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotor.igo.javaclient.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start (mvn -Pstart test): Robolectric launches MainActivity as a device's launcher
 * would and runs until the engine has started and the map view is the content view; then it prints
 * the engine's status and the content view's class and writes a PNG of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		final MainActivity activity = Device.start();
		final View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("engine status: " + Device.engineStatus());
		System.out.println("content view: " + content.getClass().getName());

		// the window, with what the map view's surface shows where the view is
		final View window = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		final int[] at = new int[2];
		content.getLocationInWindow(at);
		if (Device.mapShown() != null)
			canvas.drawBitmap(Device.mapShown(), at[0], at[1], null);
		final File png = new File("target/start-window.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png.getAbsolutePath());
	}
}
