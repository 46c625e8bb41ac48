/*
 * A pager adapter that shows a list of image paths as an endless, looping gallery, drawing from a
 * pool of four reused ImageViews. Each page position is reduced modulo the pool size to pick a
 * view and modulo the list size to pick an image. The image is then loaded into the view by
 * ImageLoaderUtil or by a caller-supplied callback. With the photo option on, each loaded image
 * gets pinch zoom, and a single or double tap outside the drawn image is passed to the click-out
 * listener.
 */
package com.cytarex.android.bandou.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.util.imgaeloader.ImageLoaderCallBack;
import com.cytarex.android.bandou.util.imgaeloader.ImageLoaderUtil;
import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

public class PreviewImageAdapter extends PagerAdapter {

    private List<String> imgs = new ArrayList<String>();
    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private boolean isPhotoViewAttacher = false;
    private PreviewImageAdapterReadImageCallBack readImageCallBack;

    public PreviewImageAdapter(Context context) {
        // Consecutive positions map to different pool slots through position % 4, so pages held at
        // the same time get distinct views as long as at most four neighbouring pages are live.
        for (int i = 0; i < 4; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.medialoader_image_placeholder);
            imageView.setBackgroundColor(Color.GRAY);
            imageViews.add(imageView);
        }
    }

    /**
     * Replaces the whole list, and null clears it; both paths refresh the pager.
     */
    public void setData(List<String> data) {
        if (data != null) {
            imgs.clear();
            imgs.addAll(data);
            notifyDataSetChanged();
        } else {
            imgs.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Appends to the list; null changes nothing.
     */
    public void addData(List<String> data) {
        if (data != null) {
            imgs.addAll(data);
            notifyDataSetChanged();
        }
    }

    public void setOnClickListener(View.OnClickListener click) {
        for (ImageView iv : imageViews) {
            iv.setOnClickListener(click);
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {

        for (ImageView iv : imageViews) {
            iv.setScaleType(scaleType);
        }
    }

    public void setBackgroundResource(int resId) {
        for (ImageView iv : imageViews) {
            // A resource id of zero or below makes the pooled views transparent.
            if (resId > 0) {
                iv.setBackgroundResource(resId);
            } else {
                iv.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void setIsPhotoViewAttacher(boolean b) {

        isPhotoViewAttacher = b;
    }

    public void setPreviewImageAdapterReadImageCallBack(PreviewImageAdapterReadImageCallBack previewImageAdapterReadImageCallBack) {

        readImageCallBack = previewImageAdapterReadImageCallBack;
    }

    @Override
    public int getCount() {
        // An empty list reports zero pages, so instantiateItem never takes a modulo by zero;
        // otherwise the count is Integer.MAX_VALUE so paging appears endless.
        return imgs.size() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // With 3 images, position 10 uses pool slot 10 % 4 = 2 and image 10 % 3 = 1.
        final ImageView view = imageViews.get(position % imageViews.size());
        final int nowPosition = position % imgs.size();
        // The tag marks which image the reused view is meant to show; the load callback compares
        // against it.
        view.setTag(nowPosition);
        String path = imgs.get(nowPosition);
        if (readImageCallBack == null) {

            if (path != null) {
                if (path.indexOf("http://") != -1 || path.indexOf("https://") != -1 || path.indexOf("file:///") != -1) {
                } else {
                    // 删除首位/
                    while (path.charAt(0) == '/') {
                        path = path.substring(1, path.length());
                    }
                    path = "file:///" + path;
                }
            } else {
                path = "";
            }
            // Resets the reused view so it does not show the previous image while loading.
            view.setImageResource(R.drawable.medialoader_image_placeholder);
            ImageLoaderUtil.getInstance().loadBitmap(view.getContext(), path, new ImageLoaderCallBack() {

                @Override
                public void callBackBitmap(Bitmap bitmap, int step) {

                    // The view may have been reused for another position before this load
                    // finished, so the bitmap is set only if the tag still matches.
                    if (bitmap != null && Integer.parseInt(view.getTag().toString()) == nowPosition) {
                        view.setImageBitmap(bitmap);
                        if (isPhotoViewAttacher) {
                            onListenerOut(view);
                        }
                    }
                    // An error step restores the placeholder, whether or not a bitmap was set above.
                    if (step == ImageLoaderCallBack.STEP_ERROR) {
                        view.setImageResource(R.drawable.medialoader_image_placeholder);
                    }
                }
            });
        } else {
            // A custom reader receives the raw path, without the URL normalisation.
            readImageCallBack.setImage(path, view);
        }
        ((ViewPager) container).addView(view);
        return view;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Removes the pooled view for this slot; the object argument is not used.
        ImageView view = imageViews.get(position % imageViews.size());
        ((ViewPager) container).removeView(view);
    }

    @SuppressWarnings("deprecation")
    private void onListenerOut(final ImageView view) {

        // A new attacher is made each time a bitmap is set, and it adds pinch zoom to the view.
        final PhotoViewAttacher attacher = new PhotoViewAttacher(view);
        attacher.setOnDoubleTapListener(new DefaultOnDoubleTapListener(attacher) {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                clickOut(e);
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                clickOut(e);
                return super.onDoubleTapEvent(e);
            }

            private void clickOut(MotionEvent e) {
                final float x = e.getX(), y = e.getY();
                final RectF rect = attacher.getDisplayRect();
                // Taps inside the displayed image rectangle do nothing here; taps outside it call
                // the click-out listener. That listener must already have been set through
                // setClickOut.
                if (rect.left <= x && x <= rect.right && rect.top <= y && y <= rect.bottom) {

                } else {
                    clickPhotoViewAttacherOutListener.onClick(view);
                }

            }
        });
    }

    private View.OnClickListener clickPhotoViewAttacherOutListener;

    public void setClickOut(View.OnClickListener clickPhotoViewAttacherOutListener) {

        this.clickPhotoViewAttacherOutListener = clickPhotoViewAttacherOutListener;
    }

    /**
     * When set, this callback takes over image loading for every page from ImageLoaderUtil.
     */
    public interface PreviewImageAdapterReadImageCallBack {

        void setImage(String imgUrl, ImageView imageView);
    }

}
