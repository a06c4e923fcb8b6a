/*
 * Shows a grid of device images and videos so the user can pick several, then returns the picks as
 * JSON. onCreate binds views and checks media permissions, then reads picker settings from
 * ConfigManager and loads images and videos in parallel on background threads. The merged list is
 * handed to AlbumModel, and the grid is rebuilt from the current album on the main thread.
 * Selection state lives in the shared Result object. Done builds thumbnails off the main thread
 * and posts them back through a main-looper Handler. onDone then sets the activity result, calls
 * the ImagePicker listener and clears the shared picker state.
 */
package com.welvolor.core.multipicker;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.blankj.utilcode.util.ThreadUtils;
import com.bumptech.glide.Glide;
import com.welvolor.core.multipicker.compress.ExceptionUtils;
import com.welvolor.core.multipicker.compress.util.CompressFileUtils;
import com.welvolor.core.multipicker.event.EventLogReport;
import com.welvolor.core.multipicker.selectpic.adapter.PhotosAdapter;
import com.welvolor.core.multipicker.selectpic.bean.MediaBean;
import com.welvolor.core.multipicker.selectpic.config.ConfigManager;
import com.welvolor.core.multipicker.selectpic.config.ImagePicker;
import com.welvolor.core.multipicker.selectpic.config.Result;
import com.welvolor.core.multipicker.selectpic.loader.ImageScanner;
import com.welvolor.core.multipicker.selectpic.loader.VideoScanner;
import com.welvolor.core.multipicker.selectpic.util.AlbumModel;
import com.welvolor.core.multipicker.selectpic.util.FileUtils;
import com.welvolor.core.multipicker.selectpic.util.GalleryPickerUtil;
import com.welvolor.core.multipicker.selectpic.util.Utils;
import com.welvolor.core.multipicker.selectpic.util.VideoThumbnailUtils;
import com.welvolor.core.permission.PermissionManager;
import com.welvolor.log.EvydLog;
import com.welvolor.toast.EvydToast;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiPickerActivity extends AppCompatActivity implements PhotosAdapter.OnClickListener, View.OnClickListener {
    private final static String TAG = "MultiPickerActivity";
    /**
     * Number of grid columns, also used as the span of the trailing full-width cell.
     */
    private final int horizontalCount = 3;
    private RecyclerView mRecyclerView;
    private ImageView mIvBack,mLoadingView;
    private TextView tvDone;
    private FrameLayout mLoadingLayout;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Backing list shared with PhotosAdapter. initRecycle always appends a null after the media
     * items.
     */
    private ArrayList<MediaBean> mMediaFileList = new ArrayList<>();
    private PhotosAdapter Adapter;
    private boolean isShowImage, isShowVideo;
    private int mMaxCount;
    private View mBottomView;
    private AlbumModel albumModel;
    private ArrayList<Object> albumItemList = new ArrayList<>();
    /**
     * Album whose photos fill the grid. Nothing in this class changes it from 0.
     */
    private int currAlbumItemIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .statusBarColor(R.color.surface)
                .init();
        setContentView(R.layout.gallery_activity_multi);
        initView();
        // Runs after initView because the permission path may call init, which needs the bound
        // views.
        openGallery();
    }

    private void openGallery() {
        final String[] permission;
        // On API 33 and above the granular media read permissions are requested; below that, the
        // storage permissions are used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }else{
            permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        }

        // Without the permissions the activity closes at once and no listener is told.
        if(!PermissionManager.INSTANCE.checkMulti(this,permission)){
            EvydLog.e(TAG, "not granted", null);
            finish();
            return;
        }
        init();
    }

    private void init() {
        // Config must be read before loadDataTask, whose scanners branch on the show flags.
        // loadDataTask sets albumModel before initRecycle reads it.
        initConfig();
        scanMedia();
        loadDataTask();
        initRecycle();
        initClick();
    }

    private void scanMedia(){
        // Requests a media rescan of the external storage root so that recent files can appear in
        // the scanners' queries. Nothing waits for it to finish.
        MediaScannerConnection.scanFile(this, new String[]{Environment.getExternalStorageDirectory().getPath()}, null, null);
    }

    public void loadDataTask() {
        albumModel = AlbumModel.getInstance();
        Observable.zip(Observable.create(new ObservableOnSubscribe<ArrayList<MediaBean>>() {
                            @Override
                            public void subscribe(ObservableEmitter<ArrayList<MediaBean>> emitter) {
                                // When neither flag is set, both scanners run. For example,
                                // showImage=false and showVideo=false still query images here and
                                // videos below.
                                if (isShowImage || !isShowImage && !isShowVideo)
                                    emitter.onNext(new ImageScanner(MultiPickerActivity.this).queryMedia());
                                else emitter.onNext(new ArrayList<>());
                                emitter.onComplete();
                            }
                        })
                        .subscribeOn(Schedulers.io()),
                Observable.create(new ObservableOnSubscribe<ArrayList<MediaBean>>() {
                            @Override
                            public void subscribe(ObservableEmitter<ArrayList<MediaBean>> emitter) {
                                if (isShowVideo || !isShowImage && !isShowVideo)
                                    emitter.onNext(new VideoScanner(MultiPickerActivity.this).queryMedia());
                                else emitter.onNext(new ArrayList<>());
                                emitter.onComplete();
                            }
                        })
                        .subscribeOn(Schedulers.io()),
                (a, b) -> {
                    ArrayList<MediaBean> mMediaFileList = collectionsSort(a, b);
                    albumModel.initAlbum(mMediaFileList, MultiPickerActivity.this);
                    return "a+b";
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o) -> loadMediaSuccess(), e -> loadMediaSuccess());
    }

    private ArrayList<MediaBean> collectionsSort(ArrayList<MediaBean> a, ArrayList<MediaBean> b) {
        ArrayList<MediaBean> mMediaFileList = new ArrayList<>();
        if (a != null && a.size() > 0)
            mMediaFileList.addAll(a);
        if (b != null && b.size() > 0)
            mMediaFileList.addAll(b);
        // Sorts newest first. For example, dateModified 200 comes before 100, and equal values
        // keep their order because Collections.sort is stable.
        Collections.sort(mMediaFileList, (o1, o2) -> {
            if (o1.dateModified > o2.dateModified) {
                return -1;
            } else if (o1.dateModified < o2.dateModified) {
                return 1;
            }
            return 0;
        });
        return mMediaFileList;
    }

    protected void initConfig() {
        //get multiple select mode value
        isShowImage = ConfigManager.showImage;
        isShowVideo = ConfigManager.showVideo;
        mMaxCount = ConfigManager.maxCount;
    }

    private void initView() {
        this.mRecyclerView = (RecyclerView) findViewById(R.id.rv_images);
        this.mIvBack = (ImageView) findViewById(R.id.iv_back);
        this.tvDone = (TextView) findViewById(R.id.tv_done);
        this.mBottomView = findViewById(R.id.m_bottom_bar);
        this.mLoadingLayout = (FrameLayout) findViewById(R.id.loading_layout);
        this.mLoadingView = (ImageView) findViewById(R.id.loading_iv);
    }

    /**
     * 相簿
     */
    private void initAlbumItems() {
        albumItemList.clear();
        albumItemList.addAll(albumModel.getAlbumItems());
    }

    private void initRecycle() {
        //设置固定大小
        mRecyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mMediaFileList.clear();
        // init runs this once before loading ends and loadMediaSuccess runs it again, so the list
        // is cleared and refilled each time.
        mMediaFileList.addAll(albumModel.getCurrAlbumItemPhotos(currAlbumItemIndex));
        // Trailing null cell that the adapter draws as the last row.
        mMediaFileList.add(null);
        Adapter = new PhotosAdapter(MultiPickerActivity.this, mMediaFileList, this);
        mGridLayoutManager = new GridLayoutManager(MultiPickerActivity.this, horizontalCount);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // For 5 photos the size is 6, so index 5 spans all 3 columns and the other indexes
                // span 1.
                return i == mMediaFileList.size() - 1 ? horizontalCount : 1;//最后一行显示1个
            }
        });
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(Adapter);
    }

    private void initClick() {
        setClick(tvDone, mBottomView, mIvBack);
        // Done stays disabled until updateBtnState sees a non-empty Result.
        tvDone.setClickable(false);
    }

    private void setClick(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    public void loadMediaSuccess() {
        //加载完成
        initRecycle();
        //【2】初始化albumItem
        initAlbumItems();
    }

    private void updateBtnState() {
        // The button state depends only on whether anything is selected in the shared Result.
        if (Result.isEmpty()) {
            tvDone.setBackgroundResource(R.drawable.btn_background_disabled);
            tvDone.setTextColor(getResources().getColor(R.color.on_disable));
            tvDone.setClickable(false);
        } else {
            tvDone.setBackgroundResource(R.drawable.btn_background);
            tvDone.setTextColor(getResources().getColor(R.color.on_primary));
            tvDone.setClickable(true);
        }
    }

    public void clear() {
        Result.clear();
        ConfigManager.clear();
        // Resets static selection and config state so the next picker session starts empty.
        ImagePicker.getInstance().destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != Adapter) {
            // Refreshes the cells when the user returns, for example from the preview screen.
            Adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        if (ImagePicker.getInstance().getListener() != null) {
            // An empty string tells the listener the pick was cancelled, while a successful pick
            // sends JSON.
            ImagePicker.getInstance().getListener().onPick("");
        }
        clear();
        super.onBackPressed();
    }

    @Override
    public void onPhotoClick(int position, int type) {

    }

    @Override
    public void onSelectorOutOfMax(Integer selector) {
        // The toast shows only when the adapter passes null, and the tip is formatted with the
        // configured maximum.
        if (null == selector)
            EvydToast.INSTANCE.showLong(String.format(getString(R.string.multi_picker_max_video_image_tips), mMaxCount));
    }

    @Override
    public void onSelectorChanged() {
        updateBtnState();
    }

    @Override
    public void onCameraClick() {

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            onBackPressed();
        } else if (i == R.id.tv_done) {
            done();
        } else if (i == R.id.m_bottom_bar) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 13 is the one this code checks for the preview screen's result. Any other
        // code or a non-OK result is ignored.
        if (RESULT_OK == resultCode && 13 == requestCode) {
            boolean keyOfPreviewClickDone = data.getBooleanExtra("keyOfPreviewClickDone", false);
            if (keyOfPreviewClickDone) {
                done();
            } else {
                // The preview may have changed the selection, so the cells and the button are
                // refreshed.
                Adapter.change();
                updateBtnState();
            }
        }
    }

    private void done() {
        showLoadingDialog();
        // Result must be processed before getThumbnails reads Result.mediaBeans on the worker
        // thread.
        Result.processOriginal();
        getThumbnails();
    }


    private void onDone(ArrayList<MediaBean> beans) {
        // With no beans, nothing is set, reported or cleared here.
        if(beans.size() == 0){
            return;
        }

        ArrayList<Object> galleryBeans = new ArrayList<>();

        for(MediaBean bean: beans){
            galleryBeans.add(bean.toGalleryBean());
        }

        String jsonData = new Gson().toJson(galleryBeans);
        EvydLog.i(TAG, "ImagePicker result - " + jsonData, null);

        Intent intent = new Intent();
        intent.putExtra("mediaData",jsonData);
        setResult(RESULT_OK,intent);

        if (ImagePicker.getInstance().getListener() != null) {
            ImagePicker.getInstance().getListener().onPick(jsonData);
        }
        // The listener gets the JSON before clear() resets the shared Result and ImagePicker.
        clear();
        closeLoadingDialog();
        finish();
    }

    private void showLoadingDialog() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        Glide.with(mLoadingView).asGif().load(R.mipmap.loading_n).into(mLoadingView);
    }

    private void closeLoadingDialog() {
        mLoadingLayout.setVisibility(View.GONE);
    }


    private void getThumbnails() {
        // Thumbnail work touches files and decodes bitmaps, so it runs on a pooled thread. Only
        // the Handler hands the result back to the main thread.
        ThreadUtils.getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaBean> material = getVideos();

                Message message = Message.obtain();
                message.what = SAVE_THUMBNAIL_FINISH;
                message.obj = material;
                handler.sendMessage(message);
            }
        });
    }

    private ArrayList<MediaBean> getVideos() {
        // Every entry is added to the output in order. Null beans, beans with an empty path and
        // videos with an unsupported MIME type pass through unchanged.
        List<MediaBean> data = Result.mediaBeans;
        ArrayList<MediaBean> mediaBeans = new ArrayList<>();

        for (int i = 0, s = data.size(); i < s; i++) {
            MediaBean mediaBean = data.get(i);
            if (mediaBean == null) {
                mediaBeans.add(mediaBean);
                continue;
            }

            if (TextUtils.isEmpty(mediaBean.path)){
                mediaBeans.add(mediaBean);
                continue;
            }

            if (mediaBean.assetType==1) {  //影片
                if (!FileUtils.isMimeSupported(mediaBean.mime)) {
                    mediaBeans.add(mediaBean);
                    continue;
                }

                // GalleryPickerUtil maps a source path to a saved thumbnail path, so the same file
                // is not rendered twice across picks.
                String imagePath = GalleryPickerUtil.getInstance(this).get(mediaBean.path);

                if(TextUtils.isEmpty(imagePath) || !FileUtils.isFileExist(imagePath)){
                    // Uses the bitmap already on the bean if present, and otherwise renders a
                    // 460x282 thumbnail from the video.
                    Bitmap bitmap = mediaBean.bitmap == null ? VideoThumbnailUtils.createVideoThumbnail(mediaBean.path, 460, 282, 1) : mediaBean.bitmap;
                    String thumbPath = FileUtils.saveBitmap(this,bitmap,mediaBean.mediaId,mediaBean.folderId);
                    if (thumbPath != null) {
                        // The saved thumbnail is moved into the app's external "imThumb" folder.
                        // The mapping to that new location is cached under the unencoded source
                        // path.
                        imagePath =  CompressFileUtils.INSTANCE.renameFile(new File(thumbPath),getExternalFilesDir("imThumb").getPath()).getPath();
                        GalleryPickerUtil.getInstance(this).save(mediaBean.path,imagePath);
                    }
                }

                // read the video dimensions from a frame; fall back to the thumbnail size
                MediaMetadataRetriever media = new MediaMetadataRetriever();

                int videoWidth = 0;
                int videoHeight = 0;
                try {
                    media.setDataSource(mediaBean.path);
                    // The time argument is in microseconds, so this asks for the frame closest to
                    // the start. Any failure leaves the sizes at 0.
                    Bitmap bitmap = media.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
                    if(bitmap != null){
                        videoWidth = bitmap.getWidth();
                        videoHeight = bitmap.getHeight();
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        media.release();
                    } catch (Exception ignored) {
                    }
                }

                mediaBean.imagePath = imagePath;
                mediaBean.thumbWidth = Utils.getImageWidth(imagePath);
                mediaBean.thumbHeight = Utils.getImageHeight(imagePath);
                // A width or height of 0 means no frame was read. For example, a failed read with
                // a 460-pixel thumbnail yields width 460.
                mediaBean.width = videoWidth != 0 ? videoWidth : mediaBean.thumbWidth;
                mediaBean.height = videoHeight != 0 ? videoHeight : mediaBean.thumbHeight;
                // Encoding happens last because the cache lookups above need the raw path. The
                // JSON then carries the encoded form.
                mediaBean.path = URLEncoder.encode(mediaBean.path);

            } else {
                // if imagePath not exists, generate new file
                // avoid save multi time of same file
                String imagePath = GalleryPickerUtil.getInstance(this).get(mediaBean.path);
                EvydLog.e(TAG, "thumbPath :" + imagePath, null);

                if(TextUtils.isEmpty(imagePath) || !FileUtils.isFileExist(imagePath)){
                    try{
                        Bitmap bitmap = null;

                        if(mediaBean.bitmap != null){
                            bitmap = mediaBean.bitmap;
                        }else{
                            // Without a bitmap on the bean, one is fetched through the configured
                            // image engine at 230x142.
                            bitmap = ConfigManager.getImageEngine().getCacheBitmap(this, mediaBean.path, 230, 142);
                        }

                        if(bitmap != null){
                            String thumbPath = FileUtils.saveBitmap(this,bitmap,mediaBean.mediaId,mediaBean.folderId);
                            imagePath =  CompressFileUtils.INSTANCE.renameFile(new File(thumbPath),getExternalFilesDir("imThumb").getPath()).getPath();
                            GalleryPickerUtil.getInstance(this).save(mediaBean.path,imagePath);
                            EvydLog.e(TAG, "inside thumbPath :" + imagePath, null);
                        }else{
                            EvydLog.e(TAG, "bitmap is null", null);
                        }

                    }catch (Exception e){
                        // Any failure is reported and imagePath keeps its cached or empty value,
                        // so the bean is still returned.
                        EventLogReport.getInstance().report("MultiPickerActivity.getVideos ," + ExceptionUtils.convert(e));

                    }

                }

                mediaBean.imagePath = imagePath;
                mediaBean.thumbWidth =  Utils.getImageWidth(imagePath);
                mediaBean.thumbHeight = Utils.getImageHeight(imagePath);
                // Images set only thumbnail sizes here, and their width and height keep whatever
                // the bean already held.
                mediaBean.path = URLEncoder.encode(mediaBean.path);
            }

            mediaBeans.add(mediaBean);
        }
        return mediaBeans;
    }

    public static final int SAVE_THUMBNAIL_FINISH = 1;

    /**
     * Bound to the main looper so onDone, which touches views and finishes the activity, runs on
     * the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == SAVE_THUMBNAIL_FINISH) {
                @SuppressWarnings("unchecked")
                ArrayList<MediaBean> material = (ArrayList<MediaBean>) message.obj;
                onDone(material);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any pending thumbnail message so onDone does not run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
