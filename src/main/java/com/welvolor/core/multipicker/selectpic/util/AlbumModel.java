/*
 * Builds the picker's folder list from a flat list of scanned media and keeps it in one Album that
 * every caller reaches through getInstance. initAlbum must run before the read methods. It clears
 * the album and drops items that fail the ConfigManager filters or whose file is gone. It then
 * files each kept item under an all-media folder, an optional video folder and a folder named
 * after its parent directory. The read methods hand out the album's own lists, not copies.
 */
package com.welvolor.core.multipicker.selectpic.util;

import android.content.Context;
import android.text.TextUtils;

import com.welvolor.core.multipicker.R;
import com.welvolor.core.multipicker.selectpic.bean.Album;
import com.welvolor.core.multipicker.selectpic.bean.MediaBean;
import com.welvolor.core.multipicker.selectpic.bean.MediaFolder;
import com.welvolor.core.multipicker.selectpic.config.ConfigManager;

import java.io.File;
import java.util.ArrayList;

public class AlbumModel {

    /**
     * Created lazily by getInstance; every caller sees the same album, so a call to initAlbum
     * replaces what other callers read.
     */
    public static AlbumModel instance = null;

    public Album album = new Album();

    private static final String TAG = "AlbumModel";

    private AlbumModel() {

    }

    public static AlbumModel getInstance() {
        synchronized (AlbumModel.class) {
            if (instance == null) {
                instance = new AlbumModel();
            }
        }
        return instance;
    }

    public void initAlbum(ArrayList<MediaBean> photoList, Context context) {
        album.clear();
        // Name of the folder that receives every accepted item; it depends on showVideo and
        // showImage, see getAllAlbumName.
        String allPhotoFolderName = getAllAlbumName(context);
        String videoCollectionFolderName = context.getString(R.string.gallery_selector_folder_video_photos);
        for (MediaBean photoItem : photoList) {
            if (TextUtils.isEmpty(photoItem.path) || TextUtils.isEmpty(photoItem.mime)) {
                continue;
            }
            boolean isVideo = (photoItem.mime.contains("video"));
            // Type filter: in video-only mode images are skipped, in image-only mode videos are
            // skipped, GIFs are skipped by path or MIME suffix unless showGif is set, and videos
            // are skipped whenever showVideo is off.
            if ((ConfigManager.showVideo && !ConfigManager.showImage && !isVideo)
                    || (!ConfigManager.showVideo && ConfigManager.showImage && isVideo)
                    || (!ConfigManager.showGif && (photoItem.path.endsWith("gif") || photoItem.mime.endsWith("gif")))
                    || (!ConfigManager.showVideo && isVideo)) {
                continue;
            }
            if (photoItem.size < ConfigManager.minSize) {
                continue;
            }
            // Duration must lie strictly between videoMinSecond and videoMaxSecond, so a value
            // equal to either bound is rejected; the width and height limits below apply to images
            // only.
            if (isVideo && (photoItem.duration <= ConfigManager.videoMinSecond || photoItem.duration >= ConfigManager.videoMaxSecond)) {
                continue;
            }
            if (!isVideo) {
                int width = photoItem.width;
                int height = photoItem.height;
                if (width < ConfigManager.minWidth || height < ConfigManager.minHeight) {
                    continue;
                }
            }
            // Entries whose file is gone or is a directory are dropped, so folders list only files
            // present on disk.
            File file = new File(photoItem.path);
            if (!(file.exists() && file.isFile())) {
                continue;
            }

            // The all-media folder is added once, from the first accepted item, using that item's
            // folderId and path and an empty directory string.
            if (album.isEmpty()) {
                album.addAlbumItem(photoItem.folderId, allPhotoFolderName, "", photoItem.path);
            }
            MediaFolder allFolder = album.getAlbumItem(allPhotoFolderName);
            allFolder.addImageItem(photoItem);

            // Videos also go to a separate video folder, except in video-only mode, where the
            // all-media folder already carries the video name and each video would be added to it
            // twice.
            if (ConfigManager.showVideo && isVideo && !videoCollectionFolderName.equals(allPhotoFolderName)) {
                album.addAlbumItem(photoItem.folderId, videoCollectionFolderName, "", photoItem.path);
                MediaFolder videoCollectionFolder = album.getAlbumItem(videoCollectionFolderName);
                videoCollectionFolder.addImageItem(photoItem);
            }
            // Groups by parent directory, named by its last segment: /sdcard/DCIM/Camera/a.jpg
            // goes under Camera with directory /sdcard/DCIM/Camera.
            String imgFile = new File(photoItem.path).getParentFile().getAbsolutePath();
            String folderName = Utils.getLastPathSegment(imgFile);
            album.addAlbumItem(photoItem.folderId, folderName, imgFile, photoItem.path);
            MediaFolder folder = album.getAlbumItem(folderName);
            folder.addImageItem(photoItem);
        }
    }

    /**
     * Video-only mode uses the video title, any mode without video uses the photo title, and mixed
     * mode keeps the combined title.
     */
    public String getAllAlbumName(Context context) {
        String allPhotoFolderName = context.getString(R.string.gallery_selector_folder_all_video_photo_photos);
        if (ConfigManager.showVideo && !ConfigManager.showImage) {
            allPhotoFolderName = context.getString(R.string.gallery_selector_folder_video_photos);
        } else if (!ConfigManager.showVideo) {
            allPhotoFolderName = context.getString(R.string.gallery_selector_folder_all_photos);
        }
        return allPhotoFolderName;
    }

    /**
     * curIndex goes straight to the album; an empty album yields a fresh empty list instead of a
     * lookup. Otherwise the folder's own list is returned, so edits by the caller change the
     * model.
     */
    public ArrayList<MediaBean> getCurrAlbumItemPhotos(int curIndex) {
        return album.isEmpty() ? new ArrayList<>() : album.getAlbumItem(curIndex).mediaFileList;
    }

    public ArrayList<MediaFolder> getAlbumItems() {
        return album.albumItems;
    }

}
