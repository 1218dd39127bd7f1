/*
 * A bitmap stands in for the view's surface: create sizes it and tells the callbacks, each
 * lockCanvas draws into a new bitmap, and posting shows that bitmap.
 */
package com.cyvotor.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part: the surface of a SurfaceView is a picture that the app draws into and posts,
 * as a device's display shows it; Robolectric's surface cannot be drawn on.
 */
@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
	private final Screen screen = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		return screen;
	}

	public Screen screen() {
		return screen;
	}

	/** The surface: what was posted to it last. */
	public static final class Screen implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
		private Surface surface;
		private int width, height;
		private Bitmap drawing, shown;

		/** The device gives the view a surface of this size. */
		public void create(int width, int height) {
			synchronized (this) {
				this.width = width;
				this.height = height;
				surface = new Surface() {
					@Override
					public boolean isValid() {
						return true;
					}
				};
			}
			for (Callback callback : callbacks) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		public synchronized Bitmap shown() {
			return shown;
		}

		@Override
		public synchronized Canvas lockCanvas() {
			if (surface == null)
				return null;
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
		}

		@Override
		public synchronized Surface getSurface() {
			return surface;
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return new Rect(0, 0, width, height);
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		/**
		 * The size is ignored here, unlike Android, where a fixed size resizes the surface.
		 */
		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
