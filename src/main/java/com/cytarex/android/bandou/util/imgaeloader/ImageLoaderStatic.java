/*
 * Maps image URLs to cache files under the app's internal files directory, downloads them over
 * HTTP into those files, and decodes them into bitmaps scaled against the screen width. getFile
 * turns a URL into a cache location, so download, lookup and deletion agree on the same path. A
 * network load first writes the whole response to that file via getFileForNet and then decodes
 * from it with getBitmapForFile. Decoding reads only the bounds first, derives a sample size from
 * the requested size level, then decodes and may rescale to an exact width.
 */
package com.cytarex.android.bandou.util.imgaeloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderStatic {

	// 原始图片的文件存放路径
	public static String RESOURCE_PATH = "/resource/images/";
	/**
	 * Base directory for every cache file, with IMG_FILE_DIRECTORY appended to form the cache
	 * root.
	 */
	public static String INTERNAL_FILES_PATH = "/data/data/com.cytarex.android.bandou/files";

	/**
	 * 获取保存图片的文件Path,如果参数为null，则返回根目录
	 */
	public static File getFile(String imageUrl) {
		File root = new File(INTERNAL_FILES_PATH, ImageLoaderUtil.IMG_FILE_DIRECTORY);
		File dir;
		if (imageUrl != null && imageUrl.indexOf(RESOURCE_PATH) != -1) {
			String _path = (String) imageUrl.subSequence(
					imageUrl.indexOf(RESOURCE_PATH), imageUrl.length());
			dir = new File(INTERNAL_FILES_PATH, ImageLoaderUtil.IMG_FILE_DIRECTORY
					+ "/"
					+ new File(_path).getParentFile().getPath()
							.replace(".\\", ""));
			// If the resolved directory falls outside the ImageLoader root after canonicalisation,
			// for example through .. segments, the flat url directory is used instead.
			if (!isInsideDir(root, dir)) {
				dir = new File(INTERNAL_FILES_PATH,
						ImageLoaderUtil.IMG_FILE_DIRECTORY + "/url");
			}
		} else {
			// Every other URL shares the flat url directory and is keyed only by its last path
			// segment, so two URLs ending in the same file name map to the same file.
			dir = new File(INTERNAL_FILES_PATH,
					ImageLoaderUtil.IMG_FILE_DIRECTORY + "/url");
		}

		// A null URL yields the cache root itself, which the ImageLoaderUtil constructor creates
		// and deleteCacheFile removes.
		return imageUrl == null ? new File(INTERNAL_FILES_PATH,
				ImageLoaderUtil.IMG_FILE_DIRECTORY)
				: new File(dir, getFileNameForUrl(imageUrl));
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first; the separator suffix
	 * stops a sibling such as ImageLoaderX from counting as inside ImageLoader. An IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath)
					|| filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 文件名称
	 * 
	 * @param urlPath
	 *            图片的实际路径
	 */
	public static String getFileNameForUrl(String urlPath) {
		// String.split drops trailing empty strings, so x/y/ yields y, and a string without
		// slashes is returned whole.
		String[] us = urlPath.split("/");
		return us[us.length - 1];
	}

	/**
	 * 是否可以使用外部存储
	 */
	public static boolean isCanUseExternalStorage() {
		try {
			return Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 
	 * @param imgUrl
	 *            gif,png,jpg,jepg,图片的URL地址
	 * @param isForce
	 *            如果为空是否强制返回路径地址
	 * @return 图片的存放路径
	 */
	public static String getPathForImageUrl(String imgUrl, boolean isForce) {
		File file = getFile(imgUrl);
		// Without isForce a missing file gives null, which callers read as not cached; with it,
		// the path is returned so a download can target it.
		return (!file.exists() && !isForce) ? null : file.getPath();
	}

	public static void deleteFile(String imageUrl) {
		File file = getFile(imageUrl);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 删除缓存中的文件
	 */
	public static void deleteCacheFile() {
		File file = getFile(null);
		deleteFile(file);
	}

	/**
	 * Deletes depth-first: children go before their directory because File.delete removes only
	 * empty directories. A null listFiles result goes straight to deleting the directory itself.
	 */
	public static void deleteFile(File file) {
		if (file.exists()) {// 判断文件是否存在
			if (file.isFile()) {// 判断是否是文件
				file.delete();// 删除文件
			} else if (file.isDirectory()) {// 否则如果它是一个目录
				File files[] = file.listFiles();// 声明目录下所有的文件 files[];
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (File file1 : files) {// 遍历目录下所有的文件
						deleteFile(file1);// 把每个文件用这个方法进行迭代
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * 从文件中读取图片
	 * 
	 * @param path
	 *            文件路径
	 * @param image_size
	 *            图片大小
	 * @param bmpWidth
	 *            设置宽度
	 * @return 转换后的bitmap
	 */
	public static Bitmap getBitmapForFile(Context context, String path,
			int image_size, int bmpWidth) {
		File file = new File(path);
		if (file.exists()) {// 文件存在
			Bitmap bm = getBitmapForFile(context, file, image_size, bmpWidth);
			if (bm == null) {// 异常置null，删除文件，避免影响下次的加载
				file.delete();
			}
			return bm;
		} else {
			return null;
		}
	}

	/**
	 * 网络获取图片，并保存文件
	 */
	public static Bitmap getBitmapForNet(Context context, String imageUrl,
			int image_size, int bmpWidth) {
		// The download result is not checked; decoding from the forced path decides success and
		// returns null when no file exists there.
		getFileForNet(imageUrl);
		return getBitmapForFile(context, getPathForImageUrl(imageUrl, true),
				image_size, bmpWidth);
	}

	/**
	 *网络中获取，并保存文件
	 */
	public static void getFileForNet(String imageUrl) {
		boolean success = true;
		HttpURLConnection connection;
		InputStream is = null;
		URL url;
		FileOutputStream fos = null;
		try {
			url = new URL(imageUrl);
			connection = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to 5 seconds; no read timeout is set here.
			connection.setConnectTimeout(5 * 1000);
			connection.connect();
			// A non-200 response writes nothing and does not set success to false, so any earlier
			// file for this URL stays in place.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				File file = getFile(imageUrl);
				// The parent may be a nested resource directory that does not exist yet.
				if (!file.getParentFile().exists()) {// 文件不存在
					file.getParentFile().mkdirs();
				}
				fos = new FileOutputStream(file);
				byte buf[] = new byte[512];
				int readLen;
				// read returns -1 at end of stream, which ends the copy.
				while ((readLen = is.read(buf)) > 0) {
					fos.write(buf, 0, readLen);
				}
				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			// Runs after both streams are closed, so the partial file is no longer held open when
			// it is deleted.
			if (!success) {// 获取失败删除文件。
				deleteFile(getFile(imageUrl));
			}
		}
	}

	public static Bitmap getBitmapForFile(Context context, File file,
			int image_size, int bmpWidth) {
		int maxWidth = context.getResources().getDisplayMetrics().widthPixels;// 屏幕的宽度
		// 将字节数组转换为ImageView可调用的Bitmap对象
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and no alpha, which halves memory compared with
		// ARGB_8888.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		int scal = 1;
		int oldWidth = 0;
		int oldHeight = 0;
		// IMAGE_SIZE_NONE decodes at full size without a bounds pass, leaving oldWidth and
		// oldHeight at zero.
		if (image_size != ImageLoaderUtil.IMAGE_SIZE_NONE) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opts);// 此时返回，bmp为空
			oldWidth = opts.outWidth;
			oldHeight = opts.outHeight;
			// Each level targets a fraction of the screen width. With a 1080 px screen, MAX on a
			// 2000 px image gives 2000 / 540 = 3, MID on an 800 px image gives 800 / 270 = 2, and
			// MIN divides by 135.
			if (image_size == ImageLoaderUtil.IMAGE_SIZE_MAX && oldWidth > maxWidth) {// 大图片
				scal = oldWidth / (maxWidth / 2);
			}
			if (image_size == ImageLoaderUtil.IMAGE_SIZE_MID && oldWidth > maxWidth / 2f) {// 中图片
				scal = oldWidth / (maxWidth / 4);
			}
			if (image_size == ImageLoaderUtil.IMAGE_SIZE_MIN && oldWidth > maxWidth / 4f) {// 小图片
				scal = oldWidth / (maxWidth / 8);
			}
			// Keeps the sample size at least 1.
			if (scal <= 0) {
				scal = 1;
			}
			opts.inSampleSize = scal;
		}
		// Must be reset, or the second decode would again return only bounds and no bitmap.
		opts.inJustDecodeBounds = false;
		// 生成图片
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		// IMAGE_SIZE_APPOINT skips sampling but still reads the bounds above, which keep the
		// aspect ratio here; e.g. an 800x600 source with bmpWidth 400 becomes 400x300. This step
		// is skipped when the width is zero, wider than the screen or already equal.
		if (bitmap != null && image_size == ImageLoaderUtil.IMAGE_SIZE_APPOINT && bmpWidth > 0
				&& bmpWidth <= maxWidth && bmpWidth != oldWidth) {// 指定大小的图片
			int height = (int) (1f * bmpWidth * oldHeight / oldWidth);
			Bitmap _bitmap = Bitmap.createBitmap(bmpWidth, height,
					bitmap.getConfig());
			Canvas canvas = new Canvas(_bitmap);
			canvas.drawBitmap(
					bitmap,
					null,
					new Rect(0, 0, _bitmap.getWidth(), _bitmap.getHeight()),
					null);
			// The full-size decode is recycled once drawn, so only the resized copy is returned.
			bitmap.recycle();
			bitmap = _bitmap;
		}
		return bitmap;
	}
}
