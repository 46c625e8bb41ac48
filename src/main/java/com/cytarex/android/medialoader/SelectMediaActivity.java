/*
 * Lets the user pick images, videos or audio files from device storage and returns their paths to
 * the caller under EXTRA_RESULT. LocalMediaLoader fills showMediaFiles first through
 * loadAllFirstHundred and later fills mediaFolders through loadComplete. MediaFileAdapter draws
 * the main grid or list and MediaFolderAdapter draws the folder list inside the sliding panel;
 * both read the activity's lists directly. A null entry at index 0 of showMediaFiles stands for
 * the camera slot. Captures and recordings come back through onActivityResult and are inserted
 * into the lists. Video frames and audio cover art are made on a thread pool and cached as JPEG
 * files on external storage.
 */
package com.cytarex.android.medialoader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.StatusBarUtil;
import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.util.dialog.WaitingDialog;
import com.cytarex.android.bandou.util.imgaeloader.ImageLoaderUtil;
import com.cytarex.android.bandou.video.VideoRecorderActivity;
import com.cytarex.android.bandou.video.VideoSelectUtil;
import com.cytarex.android.medialoader.bean.MediaFile;
import com.cytarex.android.medialoader.bean.MediaFolder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.cytarex.android.pcmmp3.VoiceRecordActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serves as the loader's callback target and as the click handler for the title bar and the
 * confirm button; the nested adapters reach into its lists and views.
 */
public class SelectMediaActivity extends AppCompatActivity implements LocalMediaLoader.LocalMediaLoaderListener, View.OnClickListener {
    /**
     * One request code covers the camera, the video recorder and the voice recorder, so
     * onActivityResult tells them apart by mediaType rather than by code.
     */
    private static final int CAMERA_REQUESTCODE = 124;
    public static final String EXTRA_SHOW_CAMERA = "EXTRA_SHOW_CAMERA";
    public static final String EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE";
    public static final String EXTRA_SELECT_COUNT = "EXTRA_SELECT_COUNT";
    public static final String EXTRA_RESULT = "select_result";
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_IMAGE = 0;
    /**
     * Cache files are named after this folder plus the full media path plus ".cache", so the cache
     * tree mirrors the source tree; for example "/sdcard/a.mp4" becomes
     * "Bandou/selectCachePath//sdcard/a.mp4.cache" under external storage.
     */
    private static final String SELECT_CACHE_PATH_FOLDER = "Bandou/selectCachePath/";
    private static final String RECORDER_CAMERA_IMAGE_SAVE_PATH = "Bandou/cameraImage/";
    private static final String RECORDER_RECORDERV_VIDEO_SAVE_PATH = "Bandou/recorderVideo/";
    private RecyclerView recyclerView;
    private View titleLeft, titleRight;
    private TextView titleText, slidingTitleText, confirmNum, confirmText;
    private SlidingUpPanelLayout slidingLayout;
    /**
     * itemWidth is derived in onCreate as the screen width divided by column; at 1080 px wide and
     * 4 columns each grid cell is 270 px square.
     */
    private int itemWidth = 0, column = 4;
    private WaitingDialog waitingDialog;
    private View mainViewPage;
    /**
     * The list the main adapter shows, either the first batch from the loader or one folder's
     * files; a null at index 0 is the camera slot.
     */
    private List<MediaFile> showMediaFiles = new ArrayList<>();
    /**
     * Selected entries in the order they were picked; membership is tested with contains, and the
     * size is capped by selectCount.
     */
    private List<MediaFile> selectMediaFiles = new ArrayList<>();
    private List<MediaFolder> mediaFolders = new ArrayList<>();
    private RecyclerView slidingRecyclerView;
    private LocalMediaLoader localMediaLoader;
    private MediaFolderAdapter mediaFolderAdapter;
    private MediaFileAdapter mediaFileAdapter;
    /**
     * Fraction of the height the panel opens to; it is reset to 0 before each collapse and
     * restored when the panel is opened from the title button.
     */
    private float slidingAnchorPoint = 0.4f;
    /**
     * Formats a millisecond duration wrapped in a Date as minutes and seconds for the video badge
     * and the audio row.
     */
    private static final SimpleDateFormat DATE_FORMAT_L = new SimpleDateFormat("mm:ss");
    private static final SimpleDateFormat DATE_FORMAT_C = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * Prints at most two decimal places for the KB or MB figure in audio rows.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("##.##");
    private int mediaType = TYPE_IMAGE;
    private boolean showCamera = true;
    private int selectCount = 1;
    private View confirmBtn;
    /**
     * Each lock lets only one pool thread at a time use a MediaMetadataRetriever of its kind.
     */
    private Lock createVideoScreenshotlock = new ReentrantLock();
    private Lock audioAlbumlock = new ReentrantLock();
    /**
     * Path relative to external storage, set just before the camera is launched and read back in
     * onActivityResult to find the captured photo.
     */
    private String cameraFileName = null;
    /**
     * Becomes true once loadComplete has run; until then, leaving the anchored panel state shows
     * the waiting dialog.
     */
    private boolean isCompleteData = false;
    /**
     * Remembers, keyed by cache path, which audio files have already had cover art extraction
     * attempted.
     */
    private KeyStore keyStore = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select_media);
        // Must run before the layout managers, the adapters and the loader are set up, because
        // they all depend on mediaType.
        initIntentData();
        itemWidth = getResources().getDisplayMetrics().widthPixels / column;
        slidingLayout = findViewById(R.id.sliding_layout);
        recyclerView = findViewById(R.id.RecyclerView);
        slidingRecyclerView = findViewById(R.id.SlidingRecyclerView);
        titleLeft = findViewById(R.id.layout_title_left);
        titleRight = findViewById(R.id.layout_title_right);
        titleText = findViewById(R.id.layout_title_text);
        slidingTitleText = findViewById(R.id.layout_sliding_title_text);
        mainViewPage = findViewById(R.id.mainViewPage);
        confirmBtn = findViewById(R.id.sliding_confirm_layout);
        confirmNum = findViewById(R.id.sliding_confirm_num);
        confirmText = findViewById(R.id.sliding_confirm_text);

        titleLeft.setOnClickListener(this);
        titleRight.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        slidingLayout.setAnchorPoint(slidingAnchorPoint);
        // Audio rows are a vertical list of names and details; images and videos use a square grid
        // of thumbnails.
        if (mediaType == TYPE_AUDIO) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }else{
            recyclerView.setLayoutManager(new GridLayoutManager(this, column));
        }
        slidingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters exist before the loader starts, so its callbacks can notify them.
        recyclerView.setAdapter(mediaFileAdapter = new MediaFileAdapter());
        slidingRecyclerView.setAdapter(mediaFolderAdapter = new MediaFolderAdapter());

        // Starts loading; results arrive in loadAllFirstHundred and then in loadComplete.
        localMediaLoader = new LocalMediaLoader(this, mediaType, this);
        localMediaLoader.loadMediaData();
        if (mediaType == TYPE_IMAGE) {
            slidingTitleText.setText("更多图片");
        }
        if (mediaType == TYPE_VIDEO) {
            slidingTitleText.setText("更多视频");
        }
        if (mediaType == TYPE_AUDIO) {
            slidingTitleText.setText("更多音频");
        }

        // While the panel is open at all, every touch on the main page is consumed so the grid
        // underneath cannot be tapped, and lifting the finger collapses the panel.
        mainViewPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED;
                if (consumed && event.getAction() == MotionEvent.ACTION_UP) {
                    slidingLayout.setAnchorPoint(0);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                return consumed;
            }
        });
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    confirmBtn.setVisibility(View.GONE);
                }
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (selectMediaFiles.size() > 0) {
                        confirmBtn.setVisibility(View.VISIBLE);
                    }else{
                        if (showCamera && mediaType == TYPE_AUDIO) {
                            confirmBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // If the panel leaves the anchored state before the folder list has arrived, a
                // waiting dialog is shown; loadComplete dismisses it.
                if (previousState == SlidingUpPanelLayout.PanelState.ANCHORED && !isCompleteData) {
                    if (waitingDialog == null) {
                        waitingDialog = new WaitingDialog(SelectMediaActivity.this);
                    }
                    waitingDialog.show("正在加载数据，请稍候...");
                }
            }
        });

        // Dismissed by whichever loader callback arrives first.
        waitingDialog = new WaitingDialog(this);
        waitingDialog.show("正在加载数据，请稍候...");
        // With recording enabled for audio and nothing selected yet, the confirm button starts as
        // a record button with no count shown.
        if (showCamera && mediaType == TYPE_AUDIO && selectMediaFiles.size() == 0) {
            confirmText.setText("录音");
            confirmNum.setVisibility(View.GONE);
            confirmBtn.setVisibility(View.VISIBLE);
        }
        // Minimum horizontal swipe distance for the swipe-to-close gesture; at 1080 px wide it is
        // 360 px.
        flingWidth = getResources().getDisplayMetrics().widthPixels / 3;
        mGestureDetector = new GestureDetector(this,simpleOnGestureListener);
    }

    /**
     * Applies the dark and light status bar colours from resources each time the activity becomes
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Integer systemBarDarkColor = getResources().getColor(R.color.bar_bg_dark_color);
        Integer systemBarLightColor = getResources().getColor(R.color.bar_bg_light_color);
        StatusBarUtil.StatusBarDarkLightColorLogic(this,systemBarDarkColor,systemBarLightColor);
    }

    /**
     * Each extra falls back to the field's current value when absent, so the defaults are images,
     * camera shown and one selectable item.
     */
    public void initIntentData() {
        mediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, mediaType);
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, showCamera);
        selectCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, selectCount);
        keyStore =  KeyStore.getInstance(this);
    }

    @Override
    public void loadAllFirstHundred(List<MediaFile> mediaFiles) {
        showMediaFiles.clear();
        showMediaFiles.addAll(mediaFiles);
        if (showCamera && mediaType != TYPE_AUDIO) {
            showMediaFiles.add(0, null);
        }
        mediaFileAdapter.notifyDataSetChanged();
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    @Override
    public void loadComplete(List<MediaFolder> mediaFolders) {
        this.mediaFolders.clear();
        this.mediaFolders.addAll(mediaFolders);
        mediaFolderAdapter.notifyDataSetChanged();
        // The first folder's name becomes the title only when its count equals the number of shown
        // entries; for example a first folder with num 100 and 100 shown entries.
        if (mediaFolders != null && mediaFolders.size() > 0 && mediaFolders.get(0) != null) {
            if (mediaFolders.get(0).num == showMediaFiles.size()) {
                titleText.setText(mediaFolders.get(0).DISPLAY_NAME);
            }
        }
        isCompleteData = true;
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.layout_title_left:
                finish();
                break;
            case R.id.layout_title_right:
                // Toggles the panel: collapsed opens it to the anchor point, any other state
                // resets the anchor to 0 and collapses it.
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    slidingLayout.setAnchorPoint(slidingAnchorPoint);
                } else {
                    slidingLayout.setAnchorPoint(0);
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;
            case R.id.sliding_confirm_layout:
                // Returns the selected paths whenever there is a selection, and also for images
                // and videos with an empty selection, which yields an empty list; only audio with
                // nothing selected goes to the voice recorder instead.
                if (selectMediaFiles.size() > 0 || mediaType != TYPE_AUDIO) {
                    Intent data = new Intent();
                    ArrayList<String> filePaths = new ArrayList<>();
                    for (MediaFile mediaFile : selectMediaFiles) {
                        filePaths.add(mediaFile.DATA);
                    }
                    data.putStringArrayListExtra(EXTRA_RESULT, filePaths);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // The caller's time limit and quality are passed on only when positive; the
                    // quality arrives as VIDEO_QUALITY and is passed on as VOICE_QUALITY.
                    Intent intent = new Intent(this, VoiceRecordActivity.class);
                    Intent data = getIntent();
                    long maxTimeLength = data.getLongExtra("LIMITED_TIME_LENGTH", 0);
                    int androidRVideoQuality = data.getIntExtra("VIDEO_QUALITY", 0);
                    if (maxTimeLength > 0) {
                        intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
                    }
                    if (androidRVideoQuality > 0) {
                        intent.putExtra("VOICE_QUALITY", androidRVideoQuality);
                    }
                    startActivityForResult(intent, CAMERA_REQUESTCODE);
                }
                break;
        }
    }

    /**
     * Binds the folder list in the sliding panel directly to mediaFolders.
     */
    public class MediaFolderAdapter extends RecyclerView.Adapter<MediaFolderAdapter.MediaFolderViewHolder> {

        @Override
        public MediaFolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MediaFolderViewHolder holder = new MediaFolderViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_folder, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(MediaFolderViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return mediaFolders.size();
        }

        /**
         * Holds the folder and its position from the last bind so a tap can act on them.
         */
        public class MediaFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            TextView count, name;
            MediaFolder mediaFolder;
            int position;

            public MediaFolderViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
                count = itemView.findViewById(R.id.count);
                // Video and audio rows get a placeholder background that shows until a thumbnail
                // image is set; image rows get none.
                if (mediaType == TYPE_VIDEO) {
                    image.setBackgroundResource(R.drawable.medialoader_video_placeholder);
                }else if(mediaType == TYPE_AUDIO){
                    image.setBackgroundResource(R.drawable.medialoader_audio_placeholder);
                }
                itemView.setOnClickListener(this);
            }

            public void setData(int position) {
                mediaFolder = mediaFolders.get(position);
                this.position = position;
                if (mediaFolder != null) {
                    // Clears any bitmap left over from the previous folder this recycled holder
                    // showed before the new thumbnail loads.
                    image.setImageBitmap(null);
                    name.setText(mediaFolder.DISPLAY_NAME);
                    count.setText("" + mediaFolder.num);
                    // The folder's FIRST_DATA file provides the thumbnail: loaded directly for
                    // images, through the frame cache for videos and through the cover art cache
                    // for audio.
                    if (mediaType == TYPE_IMAGE) {
                        ImageLoaderUtil.getInstance().loadBitmapToImageViewAndDefault(mediaFolder.FIRST_DATA, image, ImageLoaderUtil.IMAGE_SIZE_MIN, 0, true, position, 0, 0);
                    }
                    if (mediaType == TYPE_VIDEO) {
                        showVideoScreenshot(false,image,mediaFolder.FIRST_DATA,position);
                    }
                    if (mediaType == TYPE_AUDIO) {
                        showAudioAlbum(false,image,mediaFolder.FIRST_DATA,position);
                    }
                }
            }

            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Shows the tapped folder's files in the main view.
                if (mediaFolder != null) {
                    titleText.setText(mediaFolder.DISPLAY_NAME);
                    showMediaFiles.clear();
                    showMediaFiles.addAll(mediaFolder.getMediaFiles());
                    /**相册文件夹有相机和语音选择就不添加相机和手动录制**/
                    if (position == 0 && showCamera && mediaType != TYPE_AUDIO && showMediaFiles.get(0) != null) {
                        // Only the first folder, at position 0, gets the camera slot, and only if
                        // its list does not already start with one.
                        showMediaFiles.add(0, null);
                    }
                    mediaFileAdapter.notifyDataSetChanged();
                    // Reuses the title button's toggle to close the panel, since the panel is open
                    // whenever a folder can be tapped.
                    titleRight.performClick();
                }
            }
        }
    }

    /**
     * Binds the main grid or list directly to showMediaFiles, including the null camera slot.
     */
    public class MediaFileAdapter extends RecyclerView.Adapter<MediaFileAdapter.MediaFileViewHolder> {

        @Override
        public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MediaFileViewHolder holder = null;
            // Audio rows use a list item layout with name and details; images and videos use the
            // square grid cell.
            if (mediaType == TYPE_AUDIO) {
                holder = new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file_audio, parent, false));
            }else {
                holder = new MediaFileViewHolder(LayoutInflater.from(SelectMediaActivity.this).inflate(R.layout.item_media_file, parent, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(MediaFileViewHolder holder, int position) {
            holder.setData(position);
        }

        @Override
        public int getItemCount() {
            return showMediaFiles.size();
        }

        /**
         * Handles three click targets, the thumbnail, the select marker and the whole row, and
         * holds the entry and position from the last bind.
         */
        public class MediaFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            ImageView select;
            LinearLayout videoTimeLayout;
            TextView videoTime;
            TextView name;
            TextView message;
            MediaFile mediaFile;
            int position;
            long waittingTime = 0;
            boolean waittingImage = false;
            Bitmap bitmap = null;

            public MediaFileViewHolder(View itemView) {
                super(itemView);
                // Grid cells are forced square at itemWidth; audio rows keep their layout's size.
                if (mediaType != TYPE_AUDIO) {
                    itemView.getLayoutParams().width = itemWidth;
                    itemView.getLayoutParams().height = itemWidth;
                }
                image = itemView.findViewById(R.id.image);
                select = itemView.findViewById(R.id.select);
                videoTimeLayout = itemView.findViewById(R.id.videoTimeLayout);
                videoTime = itemView.findViewById(R.id.videoTime);
                name = itemView.findViewById(R.id.name);
                message = itemView.findViewById(R.id.message);

                if (mediaType == TYPE_VIDEO) {
                    image.setBackgroundResource(R.drawable.medialoader_video_placeholder);
                }else if(mediaType == TYPE_AUDIO){
                    image.setBackgroundResource(R.drawable.medialoader_audio_placeholder);
                }
                image.setOnClickListener(this);
                select.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            /**
             * Null entries show the camera icon with the marker and duration badge hidden; every
             * other entry fills its text, marker and thumbnail by mediaType.
             */
            public void setData(int position) {
                mediaFile = showMediaFiles.get(position);
                this.position = position;
                if (mediaFile != null) {
                    // Clears the recycled holder's previous bitmap before a new thumbnail arrives.
                    image.setImageBitmap(null);
                    if (mediaType != TYPE_VIDEO && mediaType != TYPE_IMAGE) {
                        if(mediaType == TYPE_AUDIO){
                            name.setText(mediaFile.DISPLAY_NAME);
                            String messageStr = "";
                            // Bytes divided by 1024 give KB, and values over 1000 KB are shown in
                            // MB; 2,560,000 bytes gives 2500 KB, shown as "2.44MB", while 512,000
                            // bytes shows as "500KB".
                            double size = mediaFile.SIZE / 1024.0F;
                            if (size > 1000D) {
                                messageStr += DECIMAL_FORMAT.format(size / 1024) + "MB";
                            }else{
                                messageStr += DECIMAL_FORMAT.format(size) + "KB";
                            }
                            // DATE_ADDED is in seconds and is multiplied by 1000 to build a Date
                            // in milliseconds.
                            messageStr +=" | "+ DATE_FORMAT_C.format(new Date(mediaFile.DATE_ADDED * 1000));
                            // Durations under a second show as "00:00" only when exactly zero and
                            // otherwise round up to "00:01", so a 400 ms clip reads "00:01".
                            if (mediaFile.DURATION < 1000) {
                                if (mediaFile.DURATION == 0) {
                                    messageStr +=" | 00:00";
                                }else{
                                    messageStr +=" | 00:01";
                                }
                            }else{
                                messageStr +=" | "+ DATE_FORMAT_L.format(new Date(mediaFile.DURATION));
                            }
                            message.setText(messageStr);
                        }
                    }else{
                        // The entry's own type chooses between a direct image load and the video
                        // duration badge.
                        if (mediaFile.type == TYPE_IMAGE) {
                            ImageLoaderUtil.getInstance().loadBitmapToImageViewAndDefault(mediaFile.DATA, image, ImageLoaderUtil.IMAGE_SIZE_MIN, 0, true, this.position, 0, 0);
                            videoTimeLayout.setVisibility(View.GONE);
                        }else{
                            // The badge is first set to "00:00" so a formatting failure still
                            // leaves a value.
                            videoTimeLayout.setVisibility(View.VISIBLE);
                            videoTime.setText("00:00");
                            try{
                                videoTime.setText(DATE_FORMAT_L.format(new Date(mediaFile.DURATION)));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }

                    // A holder that showed the camera slot before gets its marker back.
                    select.setVisibility(View.VISIBLE);
                    if (selectMediaFiles.contains(mediaFile)) {
                        select.setImageResource(R.drawable.medialoader_selected);
                    } else {
                        // Audio uses a grey unselected marker, the other types the regular one.
                        if (mediaType == TYPE_AUDIO) {
                            select.setImageResource(R.drawable.medialoader_select_g);
                        }else{
                            select.setImageResource(R.drawable.medialoader_select);
                        }
                    }
                    // Videos and audio get their thumbnails through the cache helpers, which may
                    // fill the image later from a background thread.
                    if (mediaType == TYPE_VIDEO) {
                        showVideoScreenshot(false,image,mediaFile.DATA,position);
                    }
                    if (mediaType == TYPE_AUDIO) {
                        showAudioAlbum(false,image,mediaFile.DATA,position);
                    }
                } else {
                    videoTimeLayout.setVisibility(View.GONE);
                    select.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.medialoader_camera);
                }
            }

            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                switch (view.getId()) {
                    case R.id.image:
                        if (mediaFile == null) {
                            // Tapping the camera slot captures a new photo or records a new video;
                            // the result arrives in onActivityResult under CAMERA_REQUESTCODE.
                            if (mediaType == TYPE_IMAGE) {
                                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                // The file name is "IMG_" plus a yyyyMMdd_HHmmss time stamp,
                                // placed under the camera image folder on external storage.
                                cameraFileName = RECORDER_CAMERA_IMAGE_SAVE_PATH + "IMG_" + dateFormat.format(new Date(System.currentTimeMillis()))+".jpg";
                                File file = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                                // The empty target file and its folders are created before the
                                // camera app is asked to write into it.
                                if (!file.exists()) {
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    try {
                                        file.createNewFile();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Uri uri = null;
                                // From Android 7 on, file URIs may not be handed to another app,
                                // so a FileProvider content URI with read permission is used;
                                // older versions get a plain file URI.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.cytarex.android.bandou.fileprovider", file);
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                it.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                                startActivityForResult(it, CAMERA_REQUESTCODE);
                            }

                            if (mediaType == TYPE_VIDEO) {
                                Intent intent = new Intent(SelectMediaActivity.this, VideoRecorderActivity.class);
                                // The recorder gets the folder to save into, and each caller limit
                                // is forwarded only when positive.
                                intent.putExtra("VIDEO_SAVE_PATH",new File(Environment.getExternalStorageDirectory(), RECORDER_RECORDERV_VIDEO_SAVE_PATH).getAbsolutePath());
                                Intent data = getIntent();
                                long maxTimeLength = data.getLongExtra("LIMITED_TIME_LENGTH", 0);
                                long maxFileLength = data.getLongExtra("LIMITED_FILE_LENGTH", 0);
                                int videoWidth = data.getIntExtra("VIDEO_WIDTH", 0);
                                int videoHeight = data.getIntExtra("VIDEO_HEIGHT", 0);
                                int androidRVideoQuality = data.getIntExtra("VIDEO_QUALITY", 0);
                                if (maxTimeLength > 0) {
                                    intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
                                }
                                if (maxFileLength > 0) {
                                    intent.putExtra("LIMITED_FILE_LENGTH", maxFileLength);
                                }
                                if (videoWidth > 0) {
                                    intent.putExtra("VIDEO_WIDTH", videoWidth);
                                }
                                if (videoHeight > 0) {
                                    intent.putExtra("VIDEO_HEIGHT", videoHeight);
                                }
                                // Quality is forwarded for any value above -1, so the default of 0
                                // is passed on as well.
                                if (androidRVideoQuality > -1) {
                                    intent.putExtra("VIDEO_QUALITY",androidRVideoQuality);
                                }
                                startActivityForResult(intent, CAMERA_REQUESTCODE);
                            }

                        }else{
                            // Tapping a real entry's thumbnail opens it in another app with a MIME
                            // type that matches mediaType, using the same URI choice as the camera
                            // path.
                            Intent it = null;
                            Uri uri = null;
                            if (mediaType == TYPE_IMAGE) {
                                it = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.cytarex.android.bandou.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "image/*");
                                startActivity(it);
                            }
                            if (mediaType == TYPE_VIDEO) {
                                it = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.cytarex.android.bandou.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "video/*");
                                startActivity(it);
                            }
                            if (mediaType == TYPE_AUDIO) {
                                it = new Intent(Intent.ACTION_VIEW);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.cytarex.android.bandou.fileprovider", new File(mediaFile.DATA));
                                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    uri = Uri.fromFile(new File(mediaFile.DATA));
                                }
                                it.setDataAndType(uri, "audio/*");
                                startActivity(it);
                            }
                        }
                        break;
                    // Toggles the entry in and out of the selection and keeps the confirm button's
                    // count and label in step.
                    case R.id.select:
                        if (mediaFile != null) {
                            if (selectMediaFiles.contains(mediaFile)) {
                                if (mediaType == TYPE_AUDIO) {
                                    select.setImageResource(R.drawable.medialoader_select_g);
                                }else{
                                    select.setImageResource(R.drawable.medialoader_select);
                                }
                                selectMediaFiles.remove(mediaFile);
                                // When the last selection is removed, audio with recording enabled
                                // turns the button back into the record button; in other cases the
                                // button is hidden.
                                if (selectMediaFiles.size() <= 0) {
                                    if (showCamera && mediaType == TYPE_AUDIO) {
                                        confirmText.setText("录音");
                                        confirmNum.setVisibility(View.GONE);
                                    }else{
                                        confirmBtn.setVisibility(View.GONE);
                                    }
                                }
                                confirmNum.setText(""+selectMediaFiles.size());
                            } else {
                                // New picks are refused once the selection holds selectCount
                                // entries; with selectCount 1, a second pick shows the limit toast
                                // and changes nothing.
                                if (selectMediaFiles.size() < selectCount) {
                                    select.setImageResource(R.drawable.medialoader_selected);
                                    selectMediaFiles.add(mediaFile);
                                    confirmNum.setText(""+selectMediaFiles.size());
                                    confirmText.setText("确定");
                                    confirmNum.setVisibility(View.VISIBLE);
                                    confirmBtn.setVisibility(View.VISIBLE);
                                }else {
                                    showToast("已达到最高选择数量");
                                }
                            }
                        }
                        break;

                    // Taps on the row itself land here; only audio rows react, by opening the file
                    // in a player.
                    default:
                        if (itemView == view && mediaType == TYPE_AUDIO) {
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            Uri uri;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(SelectMediaActivity.this, "com.cytarex.android.bandou.fileprovider", new File(mediaFile.DATA));
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(new File(mediaFile.DATA));
                            }
                            it.setDataAndType(uri, "audio/*");
                            startActivity(it);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shows a video's first-frame thumbnail from the cache file, making it on a background thread
     * when it is missing.
     */
    private void showVideoScreenshot(boolean isReview, final ImageView img, final String path, final int position) {
        final String cachePath = SELECT_CACHE_PATH_FOLDER + path + ".cache";
        final File imageFile = new File(Environment.getExternalStorageDirectory(), cachePath);
        // isReview is true only for the call made after a new cache file was written, so the file
        // is loaded without checking that it exists.
        if (isReview || imageFile.exists()) {
            ImageLoaderUtil.getInstance().loadBitmapToImageViewAndDefault(imageFile.getPath(), img, ImageLoaderUtil.IMAGE_SIZE_MIN, 0, true, position, 0, 0);
        }else{
            final int pos = position;
            // Work runs last-in-first-out, so rows bound most recently, which are usually on
            // screen, get their frames first.
            ThreadPool.executeLastInFirstOut(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The frame is written to the cache and recycled, and the view is then
                        // filled from the cache file on the UI thread; when no frame can be taken
                        // nothing is cached and the next bind tries again.
                        final Bitmap bitmap = createVideoScreenshot(path);
                        if (bitmap != null) {
                            saveBitmapToPath(bitmap, imageFile);
                            bitmap.recycle();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pos == position) {
                                        showVideoScreenshot(true, img, path, position);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same scheme as showVideoScreenshot but for embedded audio cover art, with one difference:
     * attempts are recorded in the key store.
     */
    private void showAudioAlbum(boolean isReview, final ImageView img, final String path, final int position) {
        final String cachePath = SELECT_CACHE_PATH_FOLDER + path + ".cache";
        // A recorded attempt sends the call straight to loading the cache path, so a file without
        // cover art is never handed to the retriever a second time.
        boolean isReaded = keyStore.get(cachePath,false);
        final File imageFile = new File(Environment.getExternalStorageDirectory(), cachePath);
        if (isReaded || isReview || imageFile.exists()) {
            ImageLoaderUtil.getInstance().loadBitmapToImageViewAndDefault(imageFile.getPath(), img, ImageLoaderUtil.IMAGE_SIZE_MIN, 0, true, position, 0, 0);
        }else{
            final int pos = position;
            ThreadPool.executeLastInFirstOut(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The attempt is marked before extraction, so it counts even when the file
                        // has no art or extraction throws.
                        keyStore.put(cachePath,true);
                        final Bitmap bitmap = getAudioAlbum(path);
                        if (bitmap != null) {
                            saveBitmapToPath(bitmap, imageFile);
                            bitmap.recycle();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pos == position) {
                                        showAudioAlbum(true, img, path, position);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns a frame chosen by MediaMetadataRetriever, or null when the source cannot be read;
     * the retriever is released in every case.
     */
    private Bitmap createVideoScreenshot(String filePath) {
        createVideoScreenshotlock.lock();
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        createVideoScreenshotlock.unlock();
        return bitmap;
    }

    /**
     * Decodes the embedded picture bytes into a bitmap; returns null when the file has none or
     * cannot be read.
     */
    public Bitmap getAudioAlbum(String filePath) {
        audioAlbumlock.lock();
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            byte[] art = retriever.getEmbeddedPicture();
            if (art != null) {
                bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        audioAlbumlock.unlock();
        return bitmap;
    }

    /**
     * Returns the file's path without writing when it already exists; otherwise writes the bitmap
     * as JPEG at quality 60, creating parent folders first.
     */
    private String saveBitmapToPath(Bitmap bitmap, File file) {
        String path = null;
        if (bitmap != null && file != null) {
            if (file.exists()) {
                path = file.getAbsolutePath();
            } else {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        file.delete();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The path is returned even after a failed write; null comes back only when the
                // bitmap or the file is null.
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                slidingLayout.setAnchorPoint(0);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    private Toast toast;

    /**
     * Cancels the previous toast so repeated messages replace each other instead of queuing up.
     */
    public void showToast(String msg) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A photo or video goes in after the camera slot, so the list needs at least that slot; an
        // audio recording goes first, into any list.
        if (requestCode == CAMERA_REQUESTCODE && resultCode == RESULT_OK && showMediaFiles != null && (showMediaFiles.size() > 0 || mediaType == TYPE_AUDIO)) {
            // The captured photo goes in at index 1, right after the camera slot.
            if (mediaType == TYPE_IMAGE && cameraFileName != null) {
                final File file = new File(Environment.getExternalStorageDirectory(), cameraFileName);
                // The media scanner broadcast makes the new file visible to other apps' media
                // queries.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                showMediaFiles.add(1,new MediaFile(TYPE_IMAGE, file.getAbsolutePath(), null, 0, 0, 0, null, 0, 0, 0, 0));
                mediaFileAdapter.notifyDataSetChanged();
                // The first folder's list is rebuilt from the shown list, and each folder whose
                // cover was the old first cover is switched to the new file, so the folder the new
                // item belongs to updates along with the first one.
                if (mediaFolders != null && mediaFolders.size()>0) {
                    mediaFolders.get(0).getMediaFiles().clear();
                    mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                    String first_data = mediaFolders.get(0).FIRST_DATA;
                    mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                    for (MediaFolder mediaFolder : mediaFolders) {
                        if (TextUtils.equals(mediaFolder.FIRST_DATA,first_data)) {
                            mediaFolder.FIRST_DATA = file.getAbsolutePath();
                        }
                    }
                    mediaFolderAdapter.notifyDataSetChanged();
                }
            }
            if (mediaType == TYPE_VIDEO) {
                // The video recorder returns the saved file as the result's data URI; only its
                // path is used.
                final String path = data.getData().getPath();
                if (path == null) {
                    return;
                }
                final File file = new File(path);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));

                if (waitingDialog == null) {
                    waitingDialog = new WaitingDialog(this);
                }
                waitingDialog.show("请稍候...");
                // Reading the new video's details happens on the pool while the waiting dialog
                // shows; the list is changed only back on the UI thread.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Object[] message = VideoSelectUtil.getVideoFileMessage(path);
                        // The details array must have exactly six elements; index 0 and index 1
                        // are longs, index 2 and index 3 are ints, and index 1 is multiplied by
                        // 1000, so 12 becomes 12000.
                        if (message != null && message.length == 6) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println("(long) message[1]" + (long) message[1] + "    " + message.toString());
                                    showMediaFiles.add(1,new MediaFile(TYPE_VIDEO, file.getAbsolutePath(), null, 0, 0, (long) message[0], null, (int) message[2], (int) message[3], (long) message[1] * 1000, 0));

                                    mediaFileAdapter.notifyDataSetChanged();
                                    if (mediaFolders != null && mediaFolders.size()>0) {
                                        mediaFolders.get(0).getMediaFiles().clear();
                                        mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                                        String first_data = mediaFolders.get(0).FIRST_DATA;
                                        mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                                        for (MediaFolder mediaFolder : mediaFolders) {
                                            if (TextUtils.equals(mediaFolder.FIRST_DATA,first_data)) {
                                                mediaFolder.FIRST_DATA = file.getAbsolutePath();
                                            }
                                        }
                                        mediaFolderAdapter.notifyDataSetChanged();
                                    }
                                    if (waitingDialog != null) {
                                        waitingDialog.dismiss();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            if (mediaType == TYPE_AUDIO) {
                // The voice recorder returns the path, size and length of the recording as extras.
                String path = data.getStringExtra("path");
                final long fileSize = data.getLongExtra("size", 0);
                final long time = data.getLongExtra("time", 0);
                if (path != null) {
                    final File file = new File(path);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
                    // The pool task only hops back to the UI thread, so the insert runs after the
                    // current result handling has finished.
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Audio has no camera slot, so the recording goes at index 0;
                                    // its date added is the current time in seconds, matching
                                    // DATE_ADDED's unit.
                                    showMediaFiles.add(0,new MediaFile(TYPE_AUDIO, file.getAbsolutePath(), file.getName(), System.currentTimeMillis()/1000, 0, fileSize, null, 0, 0, time, 0));
                                    mediaFileAdapter.notifyDataSetChanged();
                                    if (mediaFolders != null && mediaFolders.size()>0) {
                                        mediaFolders.get(0).getMediaFiles().clear();
                                        mediaFolders.get(0).getMediaFiles().addAll(showMediaFiles);
                                        String first_data = mediaFolders.get(0).FIRST_DATA;
                                        mediaFolders.get(0).FIRST_DATA = file.getAbsolutePath();
                                        for (MediaFolder mediaFolder : mediaFolders) {
                                            if (TextUtils.equals(mediaFolder.FIRST_DATA,first_data)) {
                                                mediaFolder.FIRST_DATA = file.getAbsolutePath();
                                            }
                                        }
                                        mediaFolderAdapter.notifyDataSetChanged();
                                        // Scrolls to the top so the new recording is visible.
                                        recyclerView.scrollToPosition(0);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }
    private GestureDetector mGestureDetector;
    /**
     * Detects a quick rightward swipe and closes the activity with a slide-out animation.
     */
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        private long downTime = 0;
        @Override
        public boolean onDown(MotionEvent e) {
            // The press time is kept so onFling can measure how long the swipe took.
            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float startX = e1.getRawX();
            float endX = e2.getRawX();
            // The swipe must end within 200 ms of the press, move right by at least flingWidth,
            // and drift vertically by less than flingWidth upward and at most a third of it
            // downward; at flingWidth 360, a 400 px right swipe with 100 px downward drift closes
            // the activity.
            if ((System.currentTimeMillis()-downTime) < 200) {
                float updown = e2.getRawY()-e1.getRawY();
                if (updown <= (flingWidth / 3) && updown > (flingWidth * -1) && (endX-startX) >= flingWidth) {
                    finish();
                    overridePendingTransition(R.anim.anim_alpha_in,R.anim.anim_out_right);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };
    private int flingWidth = 0;
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
