/*
 * Loads images from memory, the file cache or the network for callers and ImageViews, reporting
 * each stage through ImageLoaderCallBack. A request reports STEP_START, and STEP_NO_CACHE when
 * caching is off or nothing is cached, on the calling thread. It then hands loadBitmapAsync to
 * ThreadPool, whose returned CallBack becomes the final callback. The singleton owns an LRU memory
 * cache keyed by the request string and a set of URLs being downloaded, which keeps two workers
 * from fetching the same URL at once. The ImageView overloads end in one method that tags the view
 * with a position, so late results for a reused view are dropped.
 */
package com.cytarex.android.bandou.util.imgaeloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.cytarex.android.bandou.util.Logger;
import com.cytarex.android.bandou.util.ThreadPool;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ImageLoaderUtil {

	/**
	 * Directory name that ImageLoaderStatic.getFile appends under its base path.
	 */
	public static final String IMG_FILE_DIRECTORY = "ImageLoader";

	/**
	 * Size levels passed to ImageLoaderStatic.getBitmapForFile; MAX, MID and MIN sample towards
	 * one half, one quarter and one eighth of the screen width.
	 */
	public static final int IMAGE_SIZE_NONE = 0;
	public static final int IMAGE_SIZE_MAX = 1;
	public static final int IMAGE_SIZE_MID = 2;
	public static final int IMAGE_SIZE_MIN = 3;
	/**
	 * 指定大小的图片，必须设置宽度
	 */
	public static final int IMAGE_SIZE_APPOINT = 4;

	private static ImageLoaderUtil imageLoader = null;
	/**
	 * URLs currently claimed for download, changed only through the synchronized addDownUrl and
	 * removeDownUrl.
	 */
	private Set<String> downUrls;
	private LruCache<String, Bitmap> mMemoryCache;

	private ImageLoaderUtil() {
		ImageLoaderStatic.getFile(null).mkdirs();
		downUrls = new HashSet<String>();

		// maxMemory is in bytes; e.g. 268435456 gives a 53687091-byte budget, logged as 51 M.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// Use 1/5th of the available memory for this memory cache.
		final int mCacheSize = maxMemory / 5;
		
		mMemoryCache = new LruCache<String, Bitmap>(mCacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per bitmap, so the limit above is a byte budget rather than an entry
				// count.
				return value.getRowBytes() * value.getHeight();
			}

		};
		
		Logger.d(this, "ImageLoader 缓存内存占用：" + (mCacheSize / 1024 / 1024) + "  M ");
	}

	/**
	 * Created on the first call and reused afterwards; creation also makes the cache root
	 * directory.
	 */
	public static ImageLoaderUtil getInstance() {
		if (imageLoader == null) {
			imageLoader = new ImageLoaderUtil();
		}
		return imageLoader;
	}

	/**
	 * Removes the whole file cache directory; the memory cache is left as it is.
	 */
	public static void clearCache() {
		ImageLoaderStatic.deleteCacheFile();
	}

	/**
	 * 加载网络或者文件的图片：仅仅是将文件转化成Bitmap的形式，注意：在 Activity 调用onDestory时需要将Bitmap的内存释放
	 * 
	 * @param context
	 *            上下文
	 * @param urlAndPath
	 *            如果是网路路径：http://,https:// ;或者文件格式的路径：file:// ;
	 * @param callBack
	 *            获取到Bitmap之后的回调，网络请求需要时间，可能不会立即回调
	 */
	public void loadBitmap(Context context, String urlAndPath,
			ImageLoaderCallBack callBack) {
		loadBitmap(context, urlAndPath, IMAGE_SIZE_NONE, callBack);
		
	}

	/**
	 * 获取指定大小的图片
	 * 
	 * @param context
	 *            上下文
	 * @param urlAndPath
	 *            如果是网路路径：http://,https:// ;或者文件格式的路径：file:// ;
	 * @param image_size
	 *            获取Bitmap大小的等级(必填)。({@link ImageLoaderUtil #IMAGE_SIZE_APPOINT }不能在这里选出)
	 * @param callBack
	 *            获取到Bitmap之后的回调，网络请求需要时间，可能不会立即回调
	 */
	public void loadBitmap(Context context, String urlAndPath, int image_size,
			ImageLoaderCallBack callBack) {
		loadBitmap(context, urlAndPath, image_size, 0, true, callBack);
	}

	/**
	 * Passes isCache false and position -1, so the view is not tagged, any cached file is deleted
	 * and the image is downloaded again.
	 */
	public void loadBitmapToImageViewNotCache(String imgUrl, ImageView imgView) {

		loadBitmapToImageViewAndDefault(imgUrl, imgView, IMAGE_SIZE_NONE, 0,
				false, -1, 0, 0);
	}

	/**
	 * 加载网络图资到；ImageView上
	 * 
	 * @param imgUrl
	 *            网络路径
	 * @param imgView
	 *            图片控件
	 */
	public void loadBitmapToImageView(String imgUrl, ImageView imgView) {
		loadBitmapToImageView(imgUrl, imgView, 0);
	}

	/**
	 * 加载网络图资到；ImageView上
	 * 
	 * @param imgUrl
	 *            网络路径
	 * @param imgView
	 *            图片控件
	 */
	public void loadBitmapToImageView(String imgUrl, ImageView imgView,
			int position) {

		loadBitmapToImageViewAndDefault(imgUrl, imgView, IMAGE_SIZE_NONE, 0,
				position, 0, 0);

	}

	/**
	 * 加载网络图资到；ImageView上
	 * 
	 * @param imgUrl
	 *            网络路径
	 * @param imgView
	 *            图片控件
	 */
	public void loadBitmapToImageView(String imgUrl, ImageView imgView,
			int image_size, int position) {

		loadBitmapToImageViewAndDefault(imgUrl, imgView, image_size, 0,
				position, 0, 0);

	}

	/**
	 * 
	 * @param imgUrl
	 *            网络路径
	 * @param imgView
	 *            图片控件
	 * @param loadRes
	 *            加载中的资源
	 * @param defectRes
	 *            失败的资源,如果为0，没有资源这不修改资源
	 */
	public void loadBitmapToImageViewAndDefault(String imgUrl,
			ImageView imgView, int image_size, int position, int loadRes,
			int defectRes) {
		// imgWidth is fixed at 0 here, so IMAGE_SIZE_APPOINT does no resizing through this
		// overload.
		loadBitmapToImageViewAndDefault(imgUrl, imgView, image_size, 0,
				position, loadRes, defectRes);

	}

	public void loadBitmapToImageViewAndDefault(String imgUrl,
			ImageView imgView, int image_size, int imgWidth, int position,
			int loadRes, int defectRes) {

		loadBitmapToImageViewAndDefault(imgUrl, imgView, image_size, imgWidth,
				true, position, loadRes, defectRes);

	}

	/**
	 * 加载网络图资到；ImageView上
	 * 
	 * @param imgUrl
	 *            网络路径
	 * @param imgView
	 *            图片控件
	 * @param loadRes
	 *            加载中的资源
	 * @param defectRes
	 *            失败的资源,如果为0，没有资源这不修改资源
	 */
	public void loadBitmapToImageViewAndDefault(String imgUrl,
			final ImageView imgView, int image_size, int imgWidth,
			boolean isCache, int position, final int loadRes,
			final int defectRes) {

		// A negative position skips both tagging and the stale-result check below.
		if (position >= 0) {// 必须设置position>=0
			imgView.setTag(position);
		}
		final int nposition_out = position;
		loadBitmap(imgView.getContext(), imgUrl, image_size, imgWidth, isCache,
				new ImageLoaderCallBack() {
					@Override
					public void callBackBitmap(Bitmap bitmap, int step) {
						if (nposition_out >= 0) {
							// Results are dropped when the view has since been tagged with another
							// position, as happens when list rows reuse views.
							if (imgView.getTag() instanceof Integer) {
								Integer tag = (Integer) imgView.getTag();
								if (tag != nposition_out) {
									return;
								}
							}
						}
						if (step == ImageLoaderCallBack.STEP_NO_CACHE) {
							imgView.setImageBitmap(null);
							if (loadRes != 0) {
								// loadRes must name an AnimationDrawable resource, because the
								// background is cast to one and started.
								imgView.setBackgroundResource(loadRes);
								AnimationDrawable drawable = (AnimationDrawable) imgView
										.getBackground();
								drawable.start();
							}

						}
						// An error clears the image, stops any loading animation and shows
						// defectRes if it is nonzero.
						if (step == ImageLoaderCallBack.STEP_ERROR) {// 加载失败的时候
							imgView.setImageBitmap(null);
							if (loadRes != 0) {//移除动画
								Drawable drawable = imgView.getBackground();
								if (drawable != null
										&& drawable instanceof AnimationDrawable) {
									((AnimationDrawable) drawable).stop();
								}
							}
							if (defectRes != 0) {
								imgView.setBackgroundResource(defectRes);
							}
						}
						// A step carrying a bitmap, whether from cache, file or network, displays
						// it and stops the loading animation.
						if (bitmap != null) {
							imgView.setImageBitmap(bitmap);
							if (loadRes != 0) {//移除动画
								Drawable drawable = imgView.getBackground();
								if (drawable != null
										&& drawable instanceof AnimationDrawable) {
									((AnimationDrawable) drawable).stop();
								}
							}
						}
					}
				});

	}

	public void loadBitmap(Context context, String imgPath, int image_size,
			int imgWidth, boolean isCache, final ImageLoaderCallBack callBack) {
		if (callBack == null) {
			return;// 不需要回调不需要处理
		}
		// These two steps run on the caller's thread before any background work, so the view can
		// show its loading state at once.
		callBack.callBackBitmap(null, ImageLoaderCallBack.STEP_START);
		if (!isCache || !isHaveCache(imgPath)) {
			callBack.callBackBitmap(null, ImageLoaderCallBack.STEP_NO_CACHE);
		}
		ThreadPool.ThreadPoolMethodCallBack poolCallBack = new ThreadPool.ThreadPoolMethodCallBack() {
			@Override
			public void callBack(String methodName, Object object) {
				CallBack cb = null;
				// A result that is not a CallBack, including null, is reported as STEP_ERROR.
				if (object != null && object instanceof CallBack) {
					cb = (CallBack) object;
					callBack.callBackBitmap(cb.bitmap, cb.step);
				} else {
					callBack.callBackBitmap(null, ImageLoaderCallBack.STEP_ERROR);
				}
			}
		};

		// 在线程池中按名称调用 loadBitmapAsync
		ThreadPool.executorMethodLastInFirstOut(poolCallBack,this,"loadBitmapAsync",context,imgPath,image_size,imgWidth,isCache,callBack);
		return;
	}

	/**
	 * 是否存在缓存
	 * 
	 * @param url
	 *            图片路径
	 * @return true 有缓存 ,false 没有缓存
	 */
	protected boolean isHaveCache(String url) {
		if (url != null) {
			Bitmap bmp = mMemoryCache.get(url);// 缓存中获取图片
			if (bmp != null && !bmp.isRecycled()) {// 缓存中存在
				return true;
			}
			String path;
			if (url.startsWith("http://") || url.startsWith("https://")) {// 图片路径
				path = ImageLoaderStatic.getPathForImageUrl(url, false);
				if (path == null) {// 不存在
					return false;
				}
			} else if (url.startsWith("file://")) {
				path = url.replace("file://", "");
			} else {
				path = url;
			}
			return new File(path).exists();
		}
		return false;
	}

	/**
	 * Invoked only by name from loadBitmap through ThreadPool, so its name and parameter list must
	 * match that call's arguments.
	 */
	private CallBack loadBitmapAsync(Context context, String imgPath,
			int image_size, int imgWidth, boolean isCache,
			ImageLoaderCallBack callBack) {
		CallBack cb = new CallBack();

		// A null or blank path fails at once, without touching the caches or the download set.
		if (imgPath == null || "".equals(imgPath.trim())) {
			cb.step = ImageLoaderCallBack.STEP_ERROR;
			cb.bitmap = null;
			return cb;
		}

		boolean isWaitted = false;// 此线程是否在等待
		while (true) {

			if (isCache) {
				cb.bitmap = mMemoryCache.get(imgPath);// 缓存中获取图片
				if (cb.bitmap != null && !cb.bitmap.isRecycled()) {// 缓存中存在
					cb.step = ImageLoaderCallBack.STEP_CACHE;
					break;
				}
			}

			String path = imgPath;// 路径
			if (isCache) {
				if (path.startsWith("http://") || path.startsWith("https://")) {
					path = ImageLoaderStatic.getPathForImageUrl(imgPath, false);
				} else if (path.startsWith("file://")) {
					path = path.replace("file://", "");
				}
				if (path == null) {// 没有缓存文件
					path = "";// 此时path不会与任何的url相等
				} else {
					cb.bitmap = ImageLoaderStatic.getBitmapForFile(context, path,
							image_size, imgWidth);
				}

				if (cb.bitmap != null && !cb.bitmap.isRecycled()) {// 文件中存在
					cb.step = ImageLoaderCallBack.STEP_FILE;
					mMemoryCache.put(imgPath, cb.bitmap);// 存放图片文件
					break;
				} else {
					if (imgPath == path) {// 地址相同，说明都是文件类型
						cb.step = ImageLoaderCallBack.STEP_ERROR;
						cb.bitmap = null;
						break;
					}
				}
			} else {
				// With caching off, the cached file is deleted first so the download below
				// replaces it.
				ImageLoaderStatic.deleteFile(imgPath);// 文件从缓存中删除掉
			}

			// The first pass loops until this thread claims the URL. If it had to wait, the loop
			// restarts to recheck the memory and file caches while still holding the claim, and
			// the second pass clears isWaitted and downloads. E.g. thread A downloads x; thread B
			// retries every 500 ms until A releases x, claims it, finds x in memory and breaks.
			if (!isWaitted) {
				while (true) {
					if (addDownUrl(imgPath)) {
						break;
					}
					isWaitted = true;
					ThreadPool.sleep(500);
				}
			} else {
				isWaitted = false;
			}
			if (isWaitted) {
				continue;
			}

			// 网络中 获取图片
			cb.bitmap = ImageLoaderStatic.getBitmapForNet(context, imgPath,
					image_size, imgWidth);
			// Released before the result is checked, so a failed download does not block other
			// threads waiting on this URL.
			removeDownUrl(imgPath);
			if (cb.bitmap != null && !cb.bitmap.isRecycled()) {// 网络中获取成功
				cb.step = ImageLoaderCallBack.STEP_NET;
				mMemoryCache.put(imgPath, cb.bitmap);// 存放图片文件
				break;
			} else {
				cb.step = ImageLoaderCallBack.STEP_ERROR;
				cb.bitmap = null;
				break;
			}
		}
		// A thread that claimed the URL after waiting and then found it cached still holds it.
		if (isWaitted) {
			removeDownUrl(imgPath);
		}
		return cb;
	}

	/**
	 * Checks and adds under one lock so only one thread can hold a given URL; returns false while
	 * another thread holds it.
	 */
	private synchronized boolean addDownUrl(String imgPath) {
		if (!downUrls.contains(imgPath)) {
			downUrls.add(imgPath);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized like addDownUrl, so a release never races a claim.
	 */
	private synchronized void removeDownUrl(String imgPath) {
		downUrls.remove(imgPath);
	}
}
