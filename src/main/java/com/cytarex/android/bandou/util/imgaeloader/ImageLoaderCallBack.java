/*
 * Defines the step codes a load reports and the one callback that receives each step along with
 * its bitmap, if it has one.
 */
package com.cytarex.android.bandou.util.imgaeloader;

import android.graphics.Bitmap;

public interface ImageLoaderCallBack{
	
	public static int STEP_ERROR = 0;//失败的
	public static int STEP_START = 1;//开始的
	public static int STEP_CACHE = 2;//在内存缓存中找回的
	public static int STEP_FILE = 3;//在文件中找回的
	public static int STEP_NET = 4;//在网上下载的
	public static int STEP_NO_CACHE = 5;//没有找到缓存
	
	/**回调自定义方法，Bmp为空没有找到图片*/
	public void callBackBitmap(Bitmap bitmap,int step);
	
}
