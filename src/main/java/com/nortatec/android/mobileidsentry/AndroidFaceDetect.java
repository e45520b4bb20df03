/*
 * Runs the platform face detector on camera preview frames in the background, one frame at a time.
 * The constructor sizes the detector, a scratch bitmap and a byte buffer from the frame dimensions
 * and orientation. faceDetect copies a frame and starts a worker thread only when no earlier
 * worker is still running, so frames that arrive meanwhile are dropped. The worker converts the
 * NV21 frame to a bitmap through a JPEG round trip, rotates it in portrait, and writes its results
 * into the shared face array that getFaceList returns.
 */
package com.nortatec.android.mobileidsentry;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.FaceDetector;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class AndroidFaceDetect {

	private static final String TAG = "cmFaceDetect";

	private Thread mThread = null;

	private Bitmap mFaceBitmap;
	private FaceDetector mFaceDetector;
	private FaceDetector.Face[] mFaces;
	private byte[] buffer;
	private int mWidth;
	private int mHeight;
	private int mOrientation;
	
	/**
	 * maxFaces fixes the length of the result array, which is also the most faces one detection
	 * can report.
	 */
	AndroidFaceDetect(int x, int y, int imageFormat, int orientation, int maxFaces) {
		mFaces = new FaceDetector.Face[maxFaces];
		mWidth = x;
		mHeight = y;
		mOrientation = orientation;
		if( mOrientation == Configuration.ORIENTATION_PORTRAIT ) {
			// in portrait mode the detector is created with width and height swapped
			Log.v(TAG,"AndroidFaceDetect: mFaceDetector size" + Integer.toString(mHeight) + "x" + Integer.toString(mWidth));
			mFaceDetector = new FaceDetector(mHeight,mWidth, maxFaces);
		}
		else {
			Log.v(TAG,"AndroidFaceDetect: mFaceDetector size" + Integer.toString(x) + "x" + Integer.toString(y));
			mFaceDetector = new FaceDetector(mWidth,mHeight, maxFaces);
		}

		mFaceBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		Log.v(TAG,"AndroidFaceDetect: mFaceBitmap size" + Integer.toString(mFaceBitmap.getWidth()) + "x" + Integer.toString(mFaceBitmap.getHeight()));

		// Size is width times height times bits per pixel over eight; for a 640x480 frame at 12
		// bits per pixel that is 640*480*12/8 = 460800 bytes.
		int bufferSize = x * y * ImageFormat.getBitsPerPixel(imageFormat) / 8;
		buffer = new byte[bufferSize];
	}

	public void faceDetect(byte[] data) {
		if (mThread == null || !mThread.isAlive()) {
			// The frame is cloned so the caller can reuse its array while the worker reads this
			// copy.
			buffer = data.clone();
			mThread = new Thread(new faceDetectThread(buffer));
			mThread.start();
		}
	}

	/**
	 * Returns the live array the worker fills, so slots beyond the found faces are null, and all
	 * slots are null right after a new detection starts clearing them.
	 */
	public FaceDetector.Face[] getFaceList() {
		return mFaces;
	}

	private class faceDetectThread implements Runnable {

		private byte[] data;

		private faceDetectThread(byte[] data) {
			this.data = data;
		}

		public void run() {
			
			YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, mWidth, mHeight, null);
			Rect rect = new Rect(0, 0, mWidth, mHeight); 
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); 
			// Quality 100 keeps the JPEG round trip as close to the frame as possible; a failed
			// compression is only logged.
			if(!yuvImage.compressToJpeg(rect,100,outputStream)) {
				Log.e(TAG,"faceDetectThread: comressToJpeg failure");
			}
			
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			mFaceBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()),null, bitmapOptions);
			Matrix mat=new Matrix();
			// In portrait the frame is rotated 90 degrees before detection, matching the swapped
			// detector size.
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) mat.postRotate(90);
			Bitmap bmp = Bitmap.createBitmap(mFaceBitmap,0,0,mWidth,mHeight,mat,false);
			
			// clear the detected faces
			Arrays.fill(mFaces, null);
			try {
				// Found faces fill the array from index 0; any exception from detection is logged
				// and the thread ends.
				mFaceDetector.findFaces(bmp, mFaces);
			} catch (Exception e) {
				Log.v(TAG,"faceDetectThread: createBitmap exception " + e.toString());
			}

		}
	}
}
