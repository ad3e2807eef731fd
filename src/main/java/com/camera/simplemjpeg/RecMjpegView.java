/*
 * Shows an MJPEG stream on a SurfaceView. setSource stores the stream and starts playback, which
 * builds a fresh AsyncTask whose background step starts a looper thread; after a delay, that
 * thread reads frames, locks the canvas, draws each frame into a rectangle chosen by the display
 * mode and posts it. The static mRun and surfaceDone flags gate the loop, and dispWidth,
 * dispHeight and bitmap are read or written under the surface holder lock. stopPlayback interrupts
 * the looper thread, clears mRun, cancels the task and recycles the last frame. The listener hears
 * success after drawn frames and error on a null source, a cancel or a failed first read.
 */
package com.camera.simplemjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelnerex.viewer.ImjpegViewListener;
import com.pelnerex.viewer.utils.DebugReportOnLogcat;

import java.io.IOException;

public class RecMjpegView extends SurfaceView implements SurfaceHolder.Callback{

	private ImjpegViewListener listener;
	
	/**
	 * destRect compares these by equality, so any other mode makes destRect return null.
	 */
	public final static int SIZE_STANDARD = 1;
	public final static int SIZE_BEST_FIT = 4;
	public final static int SIZE_FULLSCREEN = 8;
	
	private MjpegViewThread thread;
	private MjpegInputStream mIn = null;
	/**
	 * Static, so every instance shares them; surfaceCreated is the only writer of surfaceDone, and
	 * it only sets it to true.
	 */
	public static boolean mRun = false;
	public static boolean surfaceDone = false;
	private int displayMode;
	private int dispWidth;
	private int dispHeight;
	private static final String TAG = "MjpegView";
	public static Thread t;
	Thread threadForHandler=null;
	private Bitmap bitmap;
	
	public Context mContext;
	
	public SurfaceHolder mSurfaceHolder;

	/**
	 * Only this constructor calls init; the other two store the context and listener and leave
	 * callback registration to startPlayback.
	 */
	public RecMjpegView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
	public RecMjpegView(Context context, AttributeSet attrs, ImjpegViewListener listener){
		super(context, attrs);
		this.mContext = context;
		this.listener = listener;
	}
	public RecMjpegView(Context context, ImjpegViewListener listener) {
		super(context);
		this.mContext = context;
		this.listener = listener;
	}
	/**
	 * Registers this view as the holder callback and builds a new task, whose constructor also
	 * stores the holder in mSurfaceHolder and sets mContext.
	 */
	private void init(Context context) {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		thread = new MjpegViewThread(holder, context);
		setFocusable(true);
	}
	public void startPlayback() {
		mRun = true;
		// A new task is built on each start because an AsyncTask instance can execute only once.
		init(this.mContext); 
		thread.execute();
	}
	/**
	 * Interrupting the looper thread and clearing mRun ends the render loop after its current
	 * frame. The bitmap is recycled only when a source was set, and the task is cancelled only
	 * once one was built.
	 */
	public void stopPlayback() {
		if(threadForHandler!=null)
			threadForHandler.interrupt();
		mRun = false;
		// Here this only wakes threads waiting on this view's monitor.
		surfaceDestroyed(this.mSurfaceHolder);
		if(thread!=null)
			thread.cancel(true);
		if(mIn!=null){
			thread.cancel(true);
			mRun = false;
			try{
				// Under the holder lock, so the render loop never draws a recycled frame.
				synchronized (mSurfaceHolder) {
					if(bitmap!=null&&!bitmap.isRecycled()){
						bitmap.recycle();
						DebugReportOnLogcat.ln("bitmap recycled");
					}
				}
			}catch(NullPointerException e){
				e.printStackTrace();
			}catch(ArrayIndexOutOfBoundsException e){
				e.printStackTrace();
				DebugReportOnLogcat.ln("bitmap recycled");
			}
		}
		
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		// Stored for destRect, which centres or stretches frames against these sizes.
		thread.setSurfaceSize(w, h);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		// notifyAll needs this monitor held; retry goes false after the first pass, so the loop
		// runs once.
		synchronized (this) {
			while (retry) {
				try {
					this.notifyAll();
					retry = false;
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}
	public void setSource(MjpegInputStream source) {
		// A null source reports an error and leaves playback stopped.
		if(source == null) {
			if(listener != null) listener.error();
		}else {
			mIn = source;
			startPlayback();
		}
	}
	
	public void setDisplayMode(int mode) { displayMode = mode; }
	
	public class MjpegViewThread extends AsyncTask<Void, Void, Void> {
		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mContext = context;
		}
		/**
		 * Example on an 800x480 surface with a 320x240 frame: STANDARD gives (240,120,560,360);
		 * BEST_FIT scales to 800x600, which is over 480, so it rescales to 640x480 at
		 * (80,0,720,480).
		 */
		private Rect destRect(int bmw, int bmh) {
			int tempx;
			int tempy;
			if(displayMode == RecMjpegView.SIZE_STANDARD) {
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if(displayMode == RecMjpegView.SIZE_BEST_FIT) {
				float bmasp = (float) bmw / (float) bmh;
				bmw = dispWidth;
				bmh = (int) (dispWidth / bmasp);
				if(bmh > dispHeight) {
					bmh = dispHeight;
					bmw = (int) (dispHeight * bmasp);
				}
				tempx = (dispWidth / 2) - (bmw / 2);
				tempy = (dispHeight / 2) - (bmh / 2);
				return new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			}
			if(displayMode == RecMjpegView.SIZE_FULLSCREEN) return new Rect(0, 0, dispWidth, dispHeight);
			return null;
		}
		
		public void setSurfaceSize(int width, int height) {
			// Same lock as the render loop, so a frame never sees a new width with an old height.
			synchronized(mSurfaceHolder) {
				dispWidth = width;
				dispHeight =  height;
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// Returns at once; frames are read and drawn on the looper thread that createHandler
			// starts.
			createHandler();
			return null;
		}
		
		/**
		 * Reads and draws on the calling thread, posts only while mRun holds, and reports success
		 * even when nothing was drawn.
		 */
		private void withoutHandler(){
			Rect destRect;
			
			Canvas c = null;
			Paint p = new Paint();
			bitmap=null;
			
			if(mIn==null)
				onError();
			
			while (mRun) {
				if(surfaceDone) {
					try {
						bitmap = mIn.readMjpegFrame();
						c = mSurfaceHolder.lockCanvas();
						DebugReportOnLogcat.ln("Lock");
						synchronized (mSurfaceHolder) {
							try{
								if(bitmap!=null && c!=null) {
									destRect = destRect(bitmap.getWidth(), bitmap.getHeight());
									c.drawColor(Color.WHITE);
									c.drawBitmap(bitmap, null, destRect, p);
								}
							}catch(NullPointerException npe){
								npe.printStackTrace();
							}catch(RuntimeException e){
								e.printStackTrace();
							}
						}
						
					}catch (IOException e){
						break;
					}finally { 
						if (c != null
								&& mSurfaceHolder != null
								&& mRun) 
						{
							try{ mSurfaceHolder.
								unlockCanvasAndPost(c); 
								
							}catch(IllegalStateException isa){
								DebugReportOnLogcat.e(isa);
							}
							DebugReportOnLogcat.ln("UnLock");
						}  
					}
					if(listener != null) listener.success(); 
				}
			}
		}
		
		private void createHandler(){
			threadForHandler = new Thread(){
				public void run(){
					// Looper.prepare must run before a Handler is created on this thread.
					Looper.prepare();	
					Handler handler = new Handler();
					// The whole render loop runs inside this one callback, 2000 ms after start, so
					// the looper handles nothing else until the loop ends.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Rect destRect;
							
							bitmap=null;
							
							Canvas c = null;
							Paint p = new Paint();
							
							// stays true once any frame has been read
							boolean readDone = false;
							
							while (mRun) {
								if(surfaceDone) {
									try {
										try {
											bitmap = mIn.readMjpegFrame();
											// end of stream stops the loop
											if(bitmap == null)
												break;
											readDone = true;
										}catch (NullPointerException e) {
											e.printStackTrace();
										}catch(IOException ioe){
											break;
										}
										
										// lockCanvas can return null, which the draw check below
										// allows for.
										c = mSurfaceHolder.lockCanvas();
										synchronized (mSurfaceHolder) {
											// The isRecycled test covers stopPlayback recycling
											// the frame from another thread.
											if(c!=null && bitmap!=null && !bitmap.isRecycled()) {
												destRect = destRect(bitmap.getWidth(), bitmap.getHeight());
												c.drawColor(Color.WHITE);
												c.drawBitmap(bitmap, null, destRect, p);
											}
										}
										
									}catch(NullPointerException npe){
										npe.printStackTrace();
									}catch(IllegalStateException ise){
										ise.printStackTrace();
									}finally { 
										try{
											// Posting is skipped when the surface is no longer
											// valid; the catches cover a surface lost between the
											// check and the post.
											if (c != null
													&& mSurfaceHolder != null
													&& mSurfaceHolder.getSurface().isValid()) 
											{
													mSurfaceHolder.unlockCanvasAndPost(c); 
											}
										}catch(IllegalStateException isa){
											isa.printStackTrace();
											
										}catch(IllegalArgumentException iae){
											iae.printStackTrace();
											
										}
									}
									// Once a frame has been read, each pass reports success; a
									// NullPointerException before the first frame goes to onError,
									// which stops playback.
									if(readDone){
										if(listener != null) listener.success();
									
									}
									else
										onError();
								}
							}
							// Quitting the looper lets Looper.loop return, so the thread ends.
							Looper.myLooper().quit();
							handler.removeCallbacks(this);
						}
					}, 2000);
					Looper.loop();
				}
			};
			threadForHandler.start();
		}
		@Override
		protected void onCancelled(){
			Log.d(TAG,"Cancelled Thread"); 
			stopPlayback();
			if(listener != null) listener.error();
			mRun = false;
		}
		@Override
		protected void onPreExecute(){
			Log.d(TAG,"Pre executed Thread"); 
		}
		
		/**
		 * Shared by both render paths to stop playback and report an error.
		 */
		private void onError(){
			stopPlayback();
			if(listener != null) listener.error();
			mRun = false;
		}
		
		/**
		 * After stopPlayback, this may be a recycled bitmap or null.
		 */
		public Bitmap getBitmap() { return bitmap; }
	}
}
