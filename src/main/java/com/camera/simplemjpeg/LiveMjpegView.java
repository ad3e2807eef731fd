/*
 * Plays an MJPEG stream on a SurfaceView. setSource stores the stream and calls startPlayback,
 * which builds a fresh AsyncTask whose background step only starts a looper thread. One second
 * later a runnable on that thread loops while mRun is set: it reads a frame, locks the canvas,
 * draws the frame into a rectangle chosen by displayMode, posts it, and then reports success or
 * failure to the listener. The loop shares the static mRun and surfaceDone flags, bitmap,
 * mSurfaceHolder and the display size with the UI-side callbacks.
 */
package com.camera.simplemjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnerex.viewer.ImjpegViewListener;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.IOException;

public class LiveMjpegView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "MjpegView";

	/**
	 * Static, so it is shared by every instance; the draw loop exits at its next check after
	 * stopPlayback, onError or onCancelled clears it.
	 */
	public static boolean mRun = false;
	public static Thread t = null;

	public static boolean surfaceDone = false;
	private Paint overlayPaint;
	/**
	 * destRect recognises display modes 1, 4 and 8; dispWidth and dispHeight come from
	 * surfaceChanged.
	 */
	private int displayMode, dispWidth, dispHeight;

	private MjpegInputStream mIn = null;

	public SurfaceHolder mSurfaceHolder;
	private MjpegViewThread thread;
	private Bitmap bitmap;

	private ImjpegViewListener listener;
	public Context mContext;
	Thread threadForHandler = null;
	Handler handler = null;

	public LiveMjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * No surface callback is registered here; init does that, and startPlayback calls init.
	 */
	public LiveMjpegView(Context context, AttributeSet attrs, ImjpegViewListener listener) {
		super(context, attrs);
		this.mContext = context;
		this.listener = listener;
	}

	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new MjpegViewThread(holder, context);
		setFocusable(true);
	}

	/**
	 * The flags are set before the task starts so the loop draws at once. init builds a new task
	 * each time, because an AsyncTask instance can execute only once.
	 */
	public void startPlayback() {
		mRun = true;
		surfaceDone = true;
		init(mContext);
		thread.execute();
	}

	/**
	 * The looper thread is interrupted and the flags are cleared, so the loop stops at its next
	 * check. The task is cancelled and references are dropped only while a stream is set.
	 */
	public void stopPlayback() {

		GLES20.glClearColor(0.0f, 0.f, 0.f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		if (threadForHandler != null) {
			threadForHandler.interrupt();
		}
		if (mSurfaceHolder != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mSurfaceHolder.getSurface().release();
			}
			mSurfaceHolder.removeCallback(this);
		}

		mRun = false;
		surfaceDone = false;
		if (mIn != null) {
			thread.cancel(true);
			mSurfaceHolder = null;
			mIn = null;
			try {
				if (bitmap != null) {
					bitmap = null;
					DebugReportOnLogcat.ln("bitmap recycled");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				DebugReportOnLogcat.ln("bitmap recycled");
			}
		}

	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		thread.setSurfaceSize(w, h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder.getSurface().release();
		mSurfaceHolder.removeCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		surfaceDone = true;
	}

	public class MjpegViewThread extends AsyncTask<Void, Void, Void> {

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mContext = context;
		}

		/**
		 * Mode 4 with a 1080x1920 display and a 640x480 frame: the ratio is 1.333, giving
		 * 1080x810, which fits the height, so the result is Rect(0,555,1080,1365). Mode 1 gives
		 * Rect(220,720,860,1200).
		 */
		private Rect destRect(int bmw, int bmh) {
			int tempx;
			int tempy;
			if (displayMode == 1) {// centered at the frame's own size
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == 4) {// scaled to fit, keeping the aspect ratio
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if (bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if (displayMode == 8)// stretched over the whole surface
				return new Rect(0, 0, dispWidth, dispHeight);
			return null;
		}

		/**
		 * Locks the same holder object that the draw block locks, so width and height never change
		 * halfway through a draw.
		 */
		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			createHandler();
			return null;
		}

		private void createHandler() {
			threadForHandler = new Thread() {
				@Override
				public void run() {
					// A Handler created on a non-main thread needs this thread's Looper prepared
					// first.
					Looper.prepare();
					handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Canvas c = null;
							SurfaceHolder holder = null; // the one c was locked on
							bitmap = null;
							// Becomes true after the first frame read. Only a drawing exception
							// resets it, so a null mIn on the first pass leads to onError.
							boolean isBitmapCreationSuccess = false;
							overlayPaint = new Paint();
							while (mRun) {
								if (surfaceDone) {
									try {
										try {
											if (mIn != null) {
												bitmap = mIn.readMjpegFrame();
												// no frame or a read error ends playback
												if (bitmap == null) break;
												isBitmapCreationSuccess = true;
											}
										} catch (NullPointerException noe) {
											noe.printStackTrace();
										} catch (IOException e) {
											break;
										}

										try {
											// The holder is captured locally so the unlock in
											// finally uses the locked object even if stopPlayback
											// sets mSurfaceHolder to null.
											holder = mSurfaceHolder;
											if (holder != null) {
												c = holder.lockCanvas();
												// The continue still passes through finally, where c
												// is null, and skips the success or error report for
												// this pass.
												if (c == null) continue;
												Log.d(TAG, "Lock");
												synchronized (holder) {
													if (c != null && bitmap != null) {
														Rect destRect = destRect(bitmap.getWidth(), bitmap.getHeight());
														c.drawColor(Color.WHITE);
														c.drawBitmap(bitmap, null, destRect, overlayPaint);
													}
												}
											}
										} catch (IllegalArgumentException | IllegalMonitorStateException e) {
											isBitmapCreationSuccess = false;
										}
									} catch (IllegalStateException ise) {
										ise.printStackTrace();
									} catch (NullPointerException npe) {
										npe.printStackTrace();
									} finally {
										// A locked canvas is always handed back, even if playback was stopped
										// meanwhile, or the surface's lock would stay held.
										if (c != null && holder != null) {
											try {
												holder.unlockCanvasAndPost(c);
											} catch (IllegalStateException ise) {
												ise.printStackTrace();
											} catch (IllegalArgumentException iae) {
												iae.printStackTrace();
											}
											c = null;
											Log.d(TAG, "UnLock");
										}
									}
									// Runs on every pass, so the listener hears success once per
									// frame.
									if (isBitmapCreationSuccess) {
										if (listener != null) {
											listener.success();
										}
									} else {
										onError();
									}
								}
							}
							// Quitting lets Looper.loop return, which ends threadForHandler.
							Looper.myLooper().quit();
							handler.removeCallbacks(this);
						}
					}, 1000);
					Looper.loop();
				}
			};
			threadForHandler.start();
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Cancelled Thread");
			stopPlayback();
			if (listener != null) {
				listener.error();
			}
			mRun = false;
		}

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "Pre executed Thread");
		}

		/**
		 * Runs on the looper thread, not on the UI thread.
		 */
		private void onError() {
			stopPlayback();
			if (listener != null) {
				listener.error();
			}
			mRun = false;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

	}

	/**
	 * The stream must be stored before startPlayback, or the loop reads nothing and reports an
	 * error.
	 */
	public void setSource(MjpegInputStream source) {
		if (source == null) {
			if (listener != null) listener.error();
			return;
		}
		mIn = source;
		startPlayback();
	}

	/**
	 * destRect reads this on every frame, so a change takes effect during playback.
	 */
	public void setDisplayMode(int mode) {
		displayMode = mode;
	}
}
