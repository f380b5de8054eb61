/*
 * Extends the library video window so that the preview (capture) surface's lifecycle reaches a
 * listener, and adds a one-shot JPEG save on a worker thread. A SurfaceHolder callback stores the
 * preview size in mWidth and mHeight. The worker waits for that size before it locks the canvas.
 * saveScreenshot stops any running worker and starts a new ViewThread. That thread draws a
 * preview-sized bitmap and a timestamp onto the surface, compresses the bitmap to the given path
 * and reports through ICaptureListener. The path helpers use external storage when it is mounted
 * and fall back to the app's internal directories.
 */
package com.torsano.linphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class AndroidVideoWindowImpl2 extends AndroidVideoWindowImpl {

	private SurfaceView mVideoPreviewView2;
	private HolderCallback mHolderCallback;
	private VideoWindowListener mListener2;
	private Paint mPaint;

	private ViewThread mViewThread;
	private String mPath;
	private int mWidth;
	private int mHeight;

	public AndroidVideoWindowImpl2(SurfaceView videoRenderingView,
			SurfaceView videoCaptureView) {
		super(videoRenderingView, videoCaptureView);

		this.mVideoPreviewView2 = videoCaptureView;
		mListener2 = null;
		init2();
	}

	/**
	 * The listener goes both to the superclass and to mListener2. The two-argument constructor
	 * leaves mListener2 null, so preview surface events are only logged.
	 */
	public AndroidVideoWindowImpl2(SurfaceView videoRenderingView,
			SurfaceView videoCaptureView, VideoWindowListener listener) {

		super(videoRenderingView, videoCaptureView, listener);

		this.mVideoPreviewView2 = videoCaptureView;
		this.mListener2 = listener;
		init2();
	}

	/**
	 * Must run after mVideoPreviewView2 is set, because registerCallback reads it. Each call makes
	 * a new HolderCallback, and unRegisterCallback removes only the latest one.
	 */
	public void init2() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(18);

		mHolderCallback = new HolderCallback();
		registerCallback();
	}

	public void registerCallback() {
		if (mVideoPreviewView2 != null) {
			mVideoPreviewView2.getHolder().addCallback(mHolderCallback);
		}
	}

	public void unRegisterCallback() {
		if (mVideoPreviewView2 != null) {
			mVideoPreviewView2.getHolder().removeCallback(mHolderCallback);
		}
	}

	/**
	 * The size stored in surfaceChanged is what ViewThread polls before it draws, so no save can
	 * start until this callback has fired.
	 */
	class HolderCallback implements SurfaceHolder.Callback {

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i("Video preview surface is being changed.");
			mWidth = width;
			mHeight = height;
			if (mListener2 != null) {
				mListener2.onVideoPreviewSurfaceReady(
						AndroidVideoWindowImpl2.this, mVideoPreviewView2);
			}
			Log.w("Video preview surface changed");
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.w("Video preview surface created");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mListener2 != null) {
				mListener2
						.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl2.this);
			}
			Log.d("Video preview surface destroyed");
		}
	}

	/**
	 * Status values passed to onCapturePreviewResult. A failure always comes with a null path.
	 */
	public static final int STATUS_CODE_FAILUTE = 0;
	public static final int STATUS_CODE_SUCCESS = 1;

	public interface ICaptureListener {
		/**
		 * 返回保存结果
		 */
		void onCapturePreviewResult(int status, String path);
	}

	private ICaptureListener mCaptrueListener;

	public void setCaptrueListener(ICaptureListener listener) {
		this.mCaptrueListener = listener;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public static void mkdirs(String path) {
		if (!TextUtils.isEmpty(path)) {
			try {
				// For "/sdcard/a/b.jpg" the dot follows the last slash, so "/sdcard/a" is created.
				// For "/sdcard/a.b/c" it does not, so the whole path is created. A dotted name
				// with no slash makes substring(0, -1) throw, and the catch only logs it.
				String dir = path;
				// 路径含文件名时只创建其所在目录
				if (dir.lastIndexOf(".") > dir.lastIndexOf("/")) {
					int lastIndex = dir.lastIndexOf("/");
					dir = dir.substring(0, lastIndex);
				}
				File f = new File(dir);
				if (!f.exists()) {
					f.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns an empty string when getSdPath is empty. Otherwise it returns the "oevisitor" folder
	 * under that path, created if absent.
	 */
	public String getRootPath() {
		String path = getSdPath();
		if (!TextUtils.isEmpty(path)) {
			path = path + File.separator + "oevisitor";
			mkdirs(path);
		}
		return path;
	}

	/**
	 * 取SD卡路径
	 **/
	public String getSdPath() {
		String path = "";
		// External storage is used only when its state is exactly MEDIA_MOUNTED. A read-only mount
		// falls back to the internal files directory, and the cache directory is used only if that
		// path is empty.
		if (isSdOk()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = mVideoPreviewView2.getContext().getFilesDir()
					.getAbsolutePath();
		}
		if (TextUtils.isEmpty(path)) {
			path = mVideoPreviewView2.getContext().getCacheDir()
					.getAbsolutePath();
		}
		return path;
	}

	public String getUploadImageDir(String filePath) {
		String rootPath = getRootPath();
		// Builds the root plus "/talkback/" and creates it when it is not already a directory.
		String dir = rootPath + "/talkback/";
		File dirFile = new File(dir);
		if (!dirFile.isDirectory())
			dirFile.mkdirs();
		return dir;
	}

	/** 判断SD卡是否可用 */
	public boolean isSdOk() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public void saveScreenshot(String path) {
		saveScreenshot(null, path);
	}

	/**
	 * A null holder means the preview view's own holder. A running worker is told to stop and is
	 * interrupted before the new one starts. If that worker was sleeping, the interrupt lands in
	 * its catch and it reports failure.
	 */
	public void saveScreenshot(SurfaceHolder holder,String path) {
		
		if(mVideoPreviewView2 != null && !TextUtils.isEmpty(path)){
			
			if(mViewThread != null && mViewThread.isRunning()){
				try {
					mViewThread.setRunning(false);
					mViewThread.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			mViewThread = new ViewThread(this, holder == null ? mVideoPreviewView2.getHolder() : holder, path);
			mViewThread.start();
		}
	}

	/**
	 * Holds the window weakly, so a collected window ends the loop. mRun is the stop flag, set by
	 * run and cleared by setRunning.
	 */
	public class ViewThread extends Thread {
		private WeakReference<AndroidVideoWindowImpl2>  mWindow;
		private SurfaceHolder holder;

		private AtomicBoolean mRun = new AtomicBoolean(false);
		/**
		 * 180 * 1000 ms gives a three-minute limit, counted from startTime, which run sets.
		 */
		private long duration = 180 * 1000;
		private long startTime = 0;
		private String path;

		public ViewThread(AndroidVideoWindowImpl2 window,SurfaceHolder holder,String path) {
			this.mWindow = new WeakReference<AndroidVideoWindowImpl2>(window);
			this.holder = holder;
			this.path = path;
		}

		/**
		 * True while the thread is not stopped, the window is alive and the limit has not passed.
		 * Once past the limit it reports failure on each call, but run exits on the first false.
		 */
		private boolean isOk() {
			boolean ok = false;

			if (mRun.get() && mWindow != null && mWindow.get() != null) {

				if ((System.currentTimeMillis() - startTime) < duration) {
					ok = true;
				} else {
					if (mCaptrueListener != null) {
						mCaptrueListener.onCapturePreviewResult(
								STATUS_CODE_FAILUTE, null);
					}
				}
			}
			return ok;
		}

		/**
		 * Draws the bitmap at the canvas origin while holding the class lock, then the current
		 * time at (10, 10) in the white 18-unit paint. The formatter is local because
		 * SimpleDateFormat must not be shared between threads.
		 */
		public void doDraw(Bitmap bitmap, Canvas c) {
			synchronized (AndroidVideoWindowImpl2.class) {
				c.drawBitmap(bitmap, 0, 0, null);
			}
			final SimpleDateFormat dettachedFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			c.drawText(
					dettachedFormat.format(new Date(System.currentTimeMillis())),
					10, 10, mPaint);
		}
		
		public boolean isRunning(){
			return mRun.get();
		}

		public void run() {
			mRun.set(true);
			startTime = System.currentTimeMillis();
			Canvas canvas = null;
			Bitmap bitmap = null;
			FileOutputStream fos = null;
			try {
				// Each pass first waits, 10 ms at a time, until surfaceChanged has set a size of
				// at least 1x1.
				while (isOk()) {
					if (mWidth < 1 || mHeight < 1) {
						Thread.sleep(10);
						continue;
					}

					// A null canvas means the surface is not ready, so the else branch sleeps 30
					// ms and retries.
					canvas = holder.lockCanvas();
					if (canvas != null) {
						// Without a listener, the canvas is released and the loop keeps polling
						// until one is set or the limit passes. No file is written in that case.
						if (mCaptrueListener == null) {
							holder.unlockCanvasAndPost(canvas);
							Thread.sleep(30);
							continue;
						}
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}

						// isOk is checked again before allocating, before writing and before
						// reporting. A stop request or a timeout between steps therefore ends the
						// save early.
						if (!isOk()) {
							holder.unlockCanvasAndPost(canvas);
							break;
						}
						// ARGB_8888 uses 4 bytes per pixel, so a 640x480 surface needs 1,228,800
						// bytes.
						bitmap = Bitmap.createBitmap(mWidth, mHeight,
								Bitmap.Config.ARGB_8888);
						doDraw(bitmap, canvas);
						holder.unlockCanvasAndPost(canvas);

						if (!isOk()) {
							break;
						}
						// Overwrites any file at the path. Nothing here creates the directory, so
						// a missing one makes the stream constructor throw, and failure is
						// reported.
						File file = new File(path);
						fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								fos);
						fos.flush();

						if (!isOk()) {
							break;
						}

						if (mCaptrueListener != null) {
							mCaptrueListener.onCapturePreviewResult(
									STATUS_CODE_SUCCESS,
									file.getAbsolutePath());
						}
						// A successful save ends the thread after one file.
						break;
					} else {
						if (canvas != null) {
							holder.unlockCanvasAndPost(canvas);
						}
						Thread.sleep(30);
					}
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during sleep, reports failure if a
				// listener is set.
				e.printStackTrace();
				if (mCaptrueListener != null) {
					mCaptrueListener.onCapturePreviewResult(
							STATUS_CODE_FAILUTE, null);
				}
			} finally {
				// Runs on every exit. The stream is closed only here.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void setRunning(boolean run) {
			mRun.set(run);
		}
	}

}
