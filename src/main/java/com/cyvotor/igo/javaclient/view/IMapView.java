/*
 * Contract through which shared map code drives a view: painting, GL buffer creation and teardown,
 * default key handling, size queries and touch mapping.
 */
package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

public interface IMapView 
{
	public boolean BeginPaint();
	
	public void EndPaint(int width,int height);
	
	public void onPause();
	
	public void onResume();

	public void onPaintCallback(int buffer_width ,int buffer_height,int invalid_x,int invalid_y,int invalid_width,int invalid_height);
	
	public boolean superonKeyDown(int keyCode, KeyEvent msg);

	public boolean superonKeyUp(int keyCode, KeyEvent msg);
	
	public boolean OpenGL_CreateBuffers();
	
	public boolean OpenGL_DeleteBuffers();
	
	public View asView();
	
	public int get_Height();
	
	public int get_Width();
	
	/**
	 * Converts a touch point into drawn-area coordinates.
	 */
	public PointF mapMousePoints(float x, float y);
}
