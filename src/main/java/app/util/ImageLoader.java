/*
 * Queues image requests, loads each from a local file or from a URL through a download cache, and
 * hands the result to the UI. The load methods append a request to pendingRequests and its key to
 * pendingKeys under the instance lock, then startQueue runs one dispatcher thread that starts a
 * LoadTask per request while fewer than three are active. Each task decodes the bitmap, stores a
 * soft-referenced drawable in memoryCache, and posts to the main-thread handler: message 1
 * refreshes the bound adapter, message 2 sets the drawable on the request's view. In modes 2 and
 * 3, requests for a key that is already pending wait in waitingRequests and get the same drawable
 * when the first load finishes.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads images on background threads, at most three at a time, keeps the
 * drawables in a soft-referenced memory cache and refreshes the attached adapter.
 */
public class ImageLoader {
	/**
	 * Shared instance used by the static display method; display creates it in mode 2 when it is
	 * null, and clear drops it.
	 */
	public static ImageLoader instance;
	public Context context;
	/**
	 * Keyed by imageId for file loads and by imageKey for URL loads; soft references let drawables
	 * be reclaimed under memory pressure, so a hit can return a cleared reference.
	 */
	public Map<String, SoftReference<Drawable>>  memoryCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/**
	 * Static, so it is set from the first instance's files directory and reused by every later
	 * instance.
	 */
	private static String cacheDir;  
	/**
	 * pendingRequests and pendingKeys are parallel lists: index i of one matches index i of the
	 * other, and every add, removal and clear touches both at the same index.
	 */
	private ArrayList<ImageRequest> pendingRequests = new ArrayList<ImageRequest>();
	private ArrayList<String> pendingKeys = new ArrayList<String>();
	/**
	 * Same parallel layout for requests that arrived while their key was still pending; only
	 * filled in modes 2 and 3.
	 */
	private ArrayList<ImageRequest> waitingRequests = new ArrayList<ImageRequest>();
	private List<String> waitingKeys = Collections.synchronizedList(new ArrayList<String>());
	private BaseAdapter baseAdapter = null;
	private RecyclerView.Adapter recyclerAdapter = null;
	private FragmentStatePagerAdapter pagerAdapter = null;

	private int mode = 0; // 1 or 1000: refresh the adapter once loaded (1000: newest request first); 2 or 3: set the drawable on the view, also for repeated keys
	/**
	 * Counts LoadTask threads started and not yet finished; the dispatcher starts a new one only
	 * while this is below three.
	 */
	private AtomicInteger activeLoads = new AtomicInteger();
	/**
	 * Read and written under the instance lock; true while a dispatcher thread is running, so
	 * startQueue never starts a second one.
	 */
	private boolean running = false;

	/**
	 * Refreshes the adapter and delivers loaded drawables on the main thread.
	 */
	private Handler handler = null;
	/**
	 * No adapter is bound, so message 1 refreshes nothing and results only reach views through
	 * message 2.
	 */
	public ImageLoader(Context context, int mode){
		this.context = context;
		this.mode = mode;
		this.init();
	}

	public ImageLoader(Context context, FragmentStatePagerAdapter adapter, int mode){
		this.context = context;
		this.pagerAdapter = adapter;
		this.mode = mode;
		this.init();
	}

	public ImageLoader(Context context, RecyclerView.Adapter adapter, int mode){
		this.context = context;
		this.recyclerAdapter = adapter;
		this.mode = mode;
		this.init();
	}

	public ImageLoader(Context context, BaseAdapter baseAdapter, int mode){
		this.context = context;
		this.baseAdapter = baseAdapter;
		this.mode = mode;
		this.init();
		
	}

	/**
	 * Needs the context set by the constructor first. The handler is bound to the main looper, so
	 * adapter refreshes and view updates run on the UI thread whatever thread sends them.
	 */
	private void init(){
		if(cacheDir == null){
			cacheDir = context.getFilesDir().getAbsolutePath();
		}
		handler = new Handler(context.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						notifyAdapter();
						break;
					case 2:
						ImageRequest request = (ImageRequest) msg.obj;
						// For backgrounds imageView wins over view; for images a plain View target
						// that is not an ImageView is left unchanged.
						if (request.useBackground) {
							if (request.imageView != null) {
								request.imageView.setBackgroundDrawable(request.drawable);
							} else if (request.view != null) {
								request.view.setBackgroundDrawable(request.drawable);
							}
						} else {
							if (request.imageView != null) {
								request.imageView.setImageDrawable(request.drawable);
							} else if (request.view instanceof ImageView) {
								((ImageView)request.view).setImageDrawable(request.drawable);
							}
						}
						break;
				}
			}
		};

	}



	/**
	 * Maps each character by its position modulo four: three positions are XORed with a fixed mask
	 * and cut to a char, and the fourth is bitwise complemented.
	 */
	private static String decodeString(String string) {
		StringBuilder sb = new StringBuilder();
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 4) {
				case 0:
					sb.append((char) (chars[i] ^ 0x32659));
					break;
				case 1:
					sb.append((char) (chars[i] ^ 0x58100cbf));
					break;
				case 2:
					sb.append((char) (chars[i] ^ 0xea7ebd48));
					break;
				default:
					sb.append((char) ~chars[i]);
					break;
			}
		}
		return sb.toString();
	}

   /**
    * A cached drawable is applied at once on the calling thread; a missing key or a cleared soft
    * reference queues a URL load, and that result comes back through message 2.
    */
   public static void display(Context c , View v, final String url, String key, boolean useBackground) {
	   ImageLoader instance = ImageLoader.instance;
	   if(instance == null){
		   instance = ImageLoader.instance = new ImageLoader(c, 2);
	   }
	   SoftReference<Drawable> rd = instance.memoryCache.get(key);
	   Drawable drawable = null;
	   if(rd != null){
		   drawable = rd.get();
	   }
	   if(drawable != null){
		   if (useBackground) {
			   v.setBackgroundDrawable(drawable);
		   } else {
			   if (v instanceof ImageView){
				   ((ImageView)v).setImageDrawable(drawable);
			   }
		   }
	   }else{
		   instance.loadView(v, url, key, useBackground);
	   }
   }

	/**
	 * Interruption is printed and swallowed, so the dispatcher loop keeps polling.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loops until the key is no longer waiting, so every request queued for it gets the drawable
	 * in its own message 2. indexOf finds the first matching key, and its request sits at the same
	 * index; removing that request and then the key by value keeps both lists aligned.
	 */
	private synchronized  void deliverDrawable(String key, Drawable d) {
		do{
			int at = waitingKeys.indexOf(key);
			if(at == -1){
				break;
			}
			ImageRequest request = waitingRequests.get(at);
			waitingRequests.remove(request);
			this.waitingKeys.remove(key);

			request.drawable = d;
			this.sendMessage(2, request);

		}while(true);

	}

	/**
	 * Handles requests without a URL, decoding filePath directly. Modes 1 and 1000 cache under
	 * imageId and refresh the adapter only when a bitmap was decoded; modes 2 and 3 cache and
	 * deliver to this request and its waiters. Any other mode does nothing.
	 */
	private void loadBitmap(ImageRequest request){
		if (mode == 1 || mode == 1000) {
			Bitmap bitmap = ResourceHelper.loadBitmap(this.context, request.filePath);
			Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
			memoryCache.put(request.imageId, new SoftReference<Drawable>(drawable));

			if(bitmap != null){
				handler.sendEmptyMessage(1);
			}
		} else if (mode == 2 || mode == 3) { // 2 or 3
			Bitmap bitmap = ResourceHelper.loadBitmap(this.context, request.filePath);
			Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
			this.memoryCache.put(request.imageId, new SoftReference<Drawable>(drawable));

			request.drawable = drawable;
			this.sendMessage(2, request);

			// hand the drawable to requests queued for the same key meanwhile
			if(waitingKeys.contains(request.imageId)){
				deliverDrawable(request.imageId, drawable);
			}
		}
	}

	/**
	 * Handles URL requests. filePath is formatted from the cache directory and a hash of the URL;
	 * a fresh file is reused, otherwise it is downloaded, and a negative result from
	 * HttpUtil.downloadFile ends the request with no drawable and no message.
	 */
	private void downloadAndLoad(ImageRequest request){
		String name = "";
		if (mode == 1 || mode == 1000) {
			name = decodeString("").intern();
			request.filePath = String.format(name, this.cacheDir, CommonUtils.hashString(request.url));
			File file = new File(request.filePath);
			// 30 * 60 * 1000 is 1,800,000 ms: a file written 10 minutes ago (600,000 ms) is
			// reused, and one written 40 minutes ago is downloaded again.
			if (file.exists() && new Date().getTime() - file.lastModified() < 30 * 60 * 1000) {
				;
			} else if (HttpUtil.downloadFile(request.url, request.filePath, false) >= 0) {
				;
			} else {
				return;
			}
			// Modes 1 and 1000 use the sampled decode; only a decoded bitmap is cached here, and
			// the adapter is refreshed only in that case.
			Bitmap bitmap = ResourceHelper.loadSampledBitmap(this.context, request.filePath);
			Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);

			if(bitmap != null){
				memoryCache.put(request.imageKey, new SoftReference<Drawable>(drawable));
				handler.sendEmptyMessage(1);
			}
		} else if (mode == 2 || mode == 3) {
			name = decodeString("").intern();
			request.filePath = String.format(name, this.cacheDir, CommonUtils.hashString(request.url));

			File file = new File(request.filePath);
			if (file.exists() && new Date().getTime() - file.lastModified() < 30 * 60 * 1000) {
				;
			} else if (HttpUtil.downloadFile(request.url, request.filePath, false) >= 0) {
				;
			} else {
				return;
			}
			Bitmap bitmap = ResourceHelper.loadBitmap(this.context, request.filePath);
			Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
			if(bitmap != null){
				memoryCache.put(request.imageKey, new SoftReference<Drawable>(drawable));
			}

			// The drawable is sent even when decoding gave no bitmap, and waiting requests for the
			// same key then receive this same drawable instance.
			request.drawable = drawable;
			this.sendMessage(2, request);

			if(waitingKeys.contains(request.imageKey)){
				deliverDrawable(request.imageKey, drawable);
			}
		}
	}

	/**
	 * Only the first non-null adapter is notified; each constructor sets at most one.
	 */
	private void notifyAdapter(){
		if(this.baseAdapter != null){
			this.baseAdapter.notifyDataSetChanged();
		}else if(this.recyclerAdapter != null){
			this.recyclerAdapter.notifyDataSetChanged();
		}else if(this.pagerAdapter != null){
			this.pagerAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Synchronized on the instance, like the load methods, so checking running and changing the
	 * queues never interleave.
	 */
	private synchronized void startQueue(){
		if(running){
			return;
		}
		running = true;
		(new Thread(){
			public void run(){
				int size;
				// size is read without the lock as a quick test, then read again under the lock
				// before anything is removed.
				while((size = pendingRequests.size())>0){
					if(activeLoads.get() < 3){
						final ImageRequest request;
						synchronized (ImageLoader.this) {
							// continue tests the loop condition again, so a queue emptied in
							// between ends the loop.
							if((size = pendingRequests.size()) == 0){
								continue;
							}
							activeLoads.incrementAndGet();

							// Mode 1000 takes the newest request at the last index, and other
							// modes take the oldest at index 0. With three queued, size is 3 and
							// mode 1000 takes index 2.
							int firstIndex = 0;
							if(mode == 1000){
								firstIndex = size - 1;

							}
							request = pendingRequests.get(firstIndex);
							pendingRequests.remove(firstIndex);
							pendingKeys.remove(firstIndex);
						}

						new LoadTask(request).start();
					}else{
						// All three slots are busy, so the loop polls again after 300 ms.
						ImageLoader.this.sleep(300);
					}
				}
				// Sent once the queue is empty; tasks started just before may still be running and
				// send their own messages later.
				handler.sendEmptyMessage(1); //finish
				synchronized (ImageLoader.this) {
					running = false;
					// a request added after the loop ended starts the queue again
					if(pendingRequests.size() > 0){
						startQueue();
					}
				}
			}
		}).start();

	}

	/**
	 * what picks the case in handleMessage, and obj carries the ImageRequest for message 2.
	 */
	private void sendMessage(int what, Object obj){
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		handler.sendMessage(m);
	}

	/**
	 * Empties this loader's cache and queues, does the same for the shared instance, and drops it
	 * so the next display call creates a new one. Tasks already started run to the end and may
	 * still post results.
	 */
	public synchronized void clear(){
		memoryCache.clear();
		pendingRequests.clear();
		pendingKeys.clear();
		waitingRequests.clear();
		waitingKeys.clear();

		ImageLoader instance = ImageLoader.instance;
		if(instance != null){
			synchronized (instance) {
				instance.memoryCache.clear();
				instance.pendingRequests.clear();
				instance.pendingKeys.clear();
				instance.waitingRequests.clear();
				instance.waitingKeys.clear();
			}
			ImageLoader.instance = null;
		}

	}

	/**
	 * A null fileName blanks the view and queues nothing; autoClear blanks it before loading. A
	 * key that is already pending is dropped in modes 1 and 1000 and queued to wait in modes 2 and
	 * 3.
	 */
	public synchronized void loadImage(ImageView imageView, String fileName, String key, boolean autoClear){
		if(fileName == null){
			imageView.setImageDrawable(null);
			return;
		}
		if(autoClear){
			imageView.setImageDrawable(null);
		}
		if(pendingKeys.contains(key)){
			if(mode == 2 || mode  == 3){
				waitingRequests.add(new ImageRequest(imageView, fileName, key));
				waitingKeys.add(key);
			}
			return;
		}

		pendingRequests.add(new ImageRequest(imageView, fileName, key));
		pendingKeys.add(key);
		startQueue();
	}

	/**
	 * Same queueing rules for a URL bound to any View; this one never blanks the view first.
	 */
	public synchronized void loadView(View view, final String url, String key, boolean useBackground){
		if(pendingKeys.contains(key)){
			if(mode == 2 || mode  == 3){
				waitingRequests.add(new ImageRequest(url, key, view, useBackground));
				waitingKeys.add(key);
			}
			return;
		}

		pendingRequests.add(new ImageRequest(url, key, view, useBackground));
		pendingKeys.add(key);
		startQueue();
	}

	/**
	 * URL counterpart of loadImage, with the same null, autoClear and duplicate-key rules.
	 */
	public synchronized void loadImageFromUrl(final ImageView imageView, final String url,  String key, boolean autoClear){
		if(url == null){
			imageView.setImageDrawable(null);
			return;
		}
		if(autoClear){
			imageView.setImageDrawable(null);
		}
		if(pendingKeys.contains(key)){
			if(mode == 2 || mode  == 3){
				waitingRequests.add(new ImageRequest(url, key, imageView));
				waitingKeys.add(key);
			}
			return;
		}

		pendingRequests.add(new ImageRequest(url, key, imageView));
		pendingKeys.add(key);
		startQueue();
	}


	/**
	 * One thread per request: run takes the file path when url is null and the download path
	 * otherwise, then frees its slot in activeLoads.
	 */
	public class LoadTask extends Thread{
		private ImageRequest request;
		public LoadTask(ImageRequest request){
			this.request = request;
		}
		private static String decodeTaskString(String string) {
			StringBuilder sb = new StringBuilder();
			char[] chars = string.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				switch (i % 4) {
					case 0:
						sb.append((char) (chars[i] ^ 0x2e396));
						break;
					case 1:
						sb.append((char) (chars[i] ^ 0x56cd49a2));
						break;
					case 2:
						sb.append((char) (chars[i] ^ 0xe2b1f090));
						break;
					default:
						sb.append((char) ~chars[i]);
						break;
				}
			}
			return sb.toString();
		}

		public void run(){
			if(this.request.url == null){
				loadBitmap(request);
			}else{
				downloadAndLoad(request);
			}
			activeLoads.decrementAndGet();
		}
	}

   /**
    * File requests set filePath and imageId; URL requests set url and imageKey, and the download
    * path later fills filePath. drawable is set just before message 2 is sent.
    */
   public class ImageRequest{
	   public ImageRequest(ImageView imageView, String fileName, String imageId){
		   this.imageView = imageView;
		   this.filePath = fileName;
		   this.imageId = imageId;
	   }

	   public ImageRequest(String url, String imageKey, View view, boolean useBackground){
		   this.url = url;
		   this.imageKey = imageKey;
		   this.view = view;
		   this.useBackground = useBackground;
	   }

	   public ImageRequest(String url, String imageKey, ImageView imageView ){
		   this.url = url;
		   this.imageKey = imageKey;
		   this.imageView = imageView;
	   }


	    public String url = null;
	    public String filePath = null;
		public String imageKey = null;
	    public String imageId = null;
		public ImageView imageView = null;
	    public View view = null;
		public Drawable drawable = null;

	    public boolean useBackground = false;							
					
		private static String decodeRequestString(String string) {
			StringBuilder sb = new StringBuilder();
			char[] chars = string.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				switch (i % 4) {
					case 0:
						sb.append((char) (chars[i] ^ 0x4069d));
						break;
					case 1:
						sb.append((char) (chars[i] ^ 0x58634bcd));
						break;
					case 2:
						sb.append((char) (chars[i] ^ 0x522ebed6));
						break;
					default:
						sb.append((char) ~chars[i]);
						break;
				}
			}
			return sb.toString();
		}
   }



	
}
