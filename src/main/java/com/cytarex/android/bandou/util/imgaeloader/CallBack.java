/*
 * Holds one load result: a step code and an optional bitmap.
 */
package com.cytarex.android.bandou.util.imgaeloader;

import android.graphics.Bitmap;

class CallBack{
	
	public int step = 0;
	public Bitmap bitmap = null;
	
}
