/*
 * SurfaceView that shows the legacy Camera preview and sends preview frames to the ANWVideo
 * singleton. The Camera is one static object shared by all instances: getCameraInstance opens it
 * lazily, preferring the front camera, and SetCameraSize picks preview and picture sizes.
 * StartCamera registers this view as its own surface callback and adds it to a private
 * FrameLayout; the preview only starts in surfaceCreated, once the surface exists. PauseCamera
 * stops the preview and draws a translucent two-bar overlay, RestartCamera resumes, and StopCamera
 * releases the camera and the layout. surfaceChanged updates the display rotation, applying only
 * results of 0 or 180 degrees.
 */
package com.sydabex.anywhere.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sydabex.anywhere.models.ANWVideo;
import com.sydabex.common.util.ANWDebug;

import java.util.List;

/**
 * This class represents the camera.
 */
public class ANWCamera2 extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "ANWCamera2View";
	
	private int rotation = 0;
	/**
	 * Static, so a fallback to camera 0 in getCameraInstance lasts for the rest of the process.
	 */
	private static int cameraToUse = Camera.CameraInfo.CAMERA_FACING_FRONT;
    
	private Activity containerActivity;

	/**
	 * Shared across instances; null until getCameraInstance succeeds and reset to null by
	 * StopCamera.
	 */
	public static Camera camera;
	public static ANWCamera2 instance;
	
	private byte[] mData;
	private FrameLayout layout;
	private SurfaceTexture mySurfaceTexture;
	
	private static int cameraWidth, cameraHeight;	
	
	/**
	 * Non-null exactly while paused; onDraw draws the overlay only then.
	 */
	private Paint paintForPause = null;
	
	public ANWCamera2(Activity containerActivity)
	{
		super(containerActivity);
		this.containerActivity = containerActivity;
		layout = new FrameLayout(containerActivity);
	}

	public static int getCameraWidth()
	{
		return cameraWidth;
	}
	
	public static int getCameraHeight()
	{
		return cameraHeight;
	}
	
	public FrameLayout getLayout()
	{
		return layout;
	}
	
	/**
	 * Returns the cached camera when there is one. Example: on a device with one camera,
	 * getNumberOfCameras() is 1, which is not greater than CAMERA_FACING_FRONT (1), so camera 0 is
	 * opened. If opening fails, the error is logged and the method returns null, or a camera whose
	 * setup failed without being cached.
	 */
	public static Camera getCameraInstance()
	{
		Camera openedCamera = null;
		try
        {
			if(camera != null) 
				return camera;

			if(Camera.getNumberOfCameras() > cameraToUse)
				openedCamera = Camera.open(cameraToUse);
			else
			{
				cameraToUse = 0;
				openedCamera = Camera.open(cameraToUse);
			}
			
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

			Camera.getCameraInfo(0, cameraInfo);
			
			android.hardware.Camera.Parameters myParams = openedCamera.getParameters();
			Camera.Size s = myParams.getPreviewSize();
			
			// Remember the current preview size
            cameraWidth = s.width;
            cameraHeight = s.height;

            camera = openedCamera;
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
		
		return openedCamera;
	}
	
	/**
	 * Walks from the last entry toward the first and stops at the first size at least as large as
	 * the request in both dimensions. Example: [1280x720, 640x480, 320x240] with a request of
	 * 600x400 skips 320x240 and returns 640x480. If none is large enough, the loop ends on entry
	 * 0. An empty list makes get(0) throw, which the caller catches.
	 */
	private static Camera.Size SelectSize(List<Camera.Size> list, int width, int height)
	{
		Camera.Size best = null;
		
		for(int i = list.size() - 1; i >= 0; i--)
		{
			best = list.get(i);
			if(best.height >= height && best.width >= width)
				break;
		}
		
		if(best == null)
			best = list.get(0);
		
		return best;
	}

	/**
	 * Applies the same choice rule to picture and preview sizes, then records the preview size for
	 * the static getters.
	 */
	public static void SetCameraSize(int width, int height)
	{
		try
        {
			Camera c = getCameraInstance();
			Camera.Parameters param = c.getParameters();
			Camera.Size sPicture = SelectSize(param.getSupportedPictureSizes(), width, height);
			Camera.Size sPreview = SelectSize(param.getSupportedPreviewSizes(), width, height);
			param.setPreviewSize(sPreview.width, sPreview.height);
			param.setPictureSize(sPicture.width, sPicture.height);
			
			c.setParameters(param);
			
			cameraWidth = sPreview.width;
			cameraHeight = sPreview.height;
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	public static boolean checkCameraHardware(Context context)
	{
		try
		{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
			return false;
		}
	}
	
	public static ANWCamera2 getInstance()
	{
		return instance;
	}
	
	public void StartCamera()
	{
		try
		{
			// Clearing the pause paint and invalidating removes the overlay left by an earlier
			// PauseCamera.
			if(paintForPause != null)
			{
				paintForPause = null;
				invalidate();
			}
			
			instance = this;
			getCameraInstance();
			
			mySurfaceTexture = new SurfaceTexture(42);

			/*
			 * The preview display and callback are set in the surfaceCreated callback,
			 * once the surface exists
			 */
			this.getHolder().addCallback(this);
			
			// The view lives in its own FrameLayout, which callers obtain from getLayout.
			layout.addView(this);
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}
	
	public void RestartCamera()
	{
		try
		{
			if(paintForPause != null)
			{
				paintForPause = null;
				invalidate();
			}
			
			// Assumes the camera is open and already bound to the surface; a null camera throws
			// here, and the error is logged.
			camera.setPreviewCallback(ANWVideo.getInstance());
			camera.startPreview();
		}
		catch(Exception e)
		{
			ANWDebug.log(TAG, e);
		}
	}
	
	public void PauseCamera()
	{
		try
        {
			if(camera != null)
			{
				// The overlay is drawn before the preview stops, and the callback is removed so
				// ANWVideo receives no frames while paused.
				paintForPause = new Paint();
				paintForPause.setColor(Color.WHITE);
				paintForPause.setAlpha(128);
				invalidate();
				
				camera.stopPreview();
				camera.setPreviewCallback(null);
			}
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	public void StopCamera()
	{
		try
        {
			if(paintForPause != null)
			{
				paintForPause = null;
				invalidate();
			}
			
			if(camera != null)
			{
				// The preview is stopped and detached before release, then the callback, texture
				// and layout are dropped, so instance and camera both end up null.
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.setPreviewDisplay(null);
				/*
				 * Call release() to release the camera for use by other applications.
			 	*/
				camera.release();
				camera = null;
			}
		
			getHolder().removeCallback(this);
		
			if(mySurfaceTexture != null)
			{
				mySurfaceTexture.release();
				mySurfaceTexture = null;
			}
			
			if(layout != null)
			{
				layout.removeAllViews();
				layout = null;
			}
			
			instance = null;
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		try
        {
			// Does nothing if no camera is open, so StartCamera must have opened one before the
			// surface is created.
			if(camera != null)
			{
				/*
				 * Enable onDraw so the pause overlay can be drawn over the preview
				 */
				this.setWillNotDraw(false);
				/*
				 * The Surface has been created, now tell the camera
				 * where to draw the preview.
				 */
				camera.stopPreview();
				camera.setPreviewDisplay(surfaceHolder);
				
				/*
				 * setPreviewCallbacks must be called after setPreviewDisplay
				 */
				camera.setPreviewCallback(ANWVideo.getInstance());
				camera.startPreview();
			}
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(paintForPause != null)
		{
			paintForPause.setColor(Color.WHITE);
			paintForPause.setAlpha(128);
			
			// Draws a pause symbol as two bars one eleventh of the width wide. Example: a 1100x800
			// canvas gives bars at x 400 to 500 and 600 to 700, each spanning y 200 to 600;
			// integer division truncates on other sizes.
			canvas.drawRect(canvas.getWidth()/11 * 4, canvas.getHeight()/4, canvas.getWidth()/11 * 5, canvas.getHeight()/4 * 3, paintForPause);
			
			canvas.drawRect(canvas.getWidth()/11 * 6, canvas.getHeight()/4, canvas.getWidth()/11 * 7, canvas.getHeight()/4 * 3, paintForPause);
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder,
			int format, int width, int height)
	{
		try
        {
			// Runs on every surface size or format change, so rotation follows the display.
			setCameraDisplayOrientation();
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		try
        {
		    super.onWindowVisibilityChanged(visibility);
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		try
        {
		    super.onDetachedFromWindow();
		}
        catch(Exception e)
        {
			ANWDebug.log(TAG, e);
		}
	}
	
	/**
	 * Last rotation actually applied to the camera, starting at 0.
	 */
	public int getCameraDisplayOrientation()
	{
		return rotation;
	}
	
	/*
	* Note that the JPEG pictures of some devices are not affected by this orientation and may be rotated to vertical
	* the same as the preview. Applications need to consider the orientation info from JPEG for correct display.
	*/
	public void setCameraDisplayOrientation()
	{
		if(ANWCamera2.camera != null)
		{
			int degrees = 0;
			int result = 0;
			// The display rotation constant is mapped to degrees before it is combined with the
			// sensor orientation.
			int newRotation = containerActivity.getWindowManager().getDefaultDisplay().getRotation();
			
			switch (newRotation) 
			{
				case Surface.ROTATION_0:
					degrees = 0;
					break;
					
				case Surface.ROTATION_90:
					degrees = 90;
					break;
					
				case Surface.ROTATION_180:
					degrees = 180;
					break;
					
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}
			
			Camera.CameraInfo info = new Camera.CameraInfo();
			
			Camera.getCameraInfo(cameraToUse, info);
			
		    if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				// Example: a front sensor at 270 with the display at 90 gives (270 + 90) % 360 =
				// 0, and the mirror step keeps 0. A back sensor at 90 with the display at 0 gives
				// 90.
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;  // compensate the mirror
			} 
			else
			{  // back-facing
				result = (info.orientation - degrees + 360) % 360;
			}
			
			if(rotation != result)
			{
				// Only 0 and 180 are applied; a result of 90 or 270 leaves both the camera and
				// rotation unchanged.
				if(result == 0 || result == 180)
				{
					ANWDebug.log(TAG, "Change camera display orientation: " + result);
					ANWCamera2.camera.setDisplayOrientation(result);
					rotation = result;
				}
			}
		}
	}
}
