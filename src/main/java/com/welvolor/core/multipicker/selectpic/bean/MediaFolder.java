/*
 * Holds one album folder of images or videos: its id, name, path, cover, whether it is checked,
 * and the list of items in it. Items are added through addImageItem, appended or inserted at an
 * index.
 */
package com.welvolor.core.multipicker.selectpic.bean;

import java.util.ArrayList;

/**
 * 图片或视频目录实体类
 *
 */
public class MediaFolder {
    /**
     * 图片或者视频目录id
     */
    public int folderId;
    /**
     * 目录名称
     */
    public String folderName;

    /**
     * 目录路径
     */
    public String folderPath;
    /**
     * 目录封面图片
     */
    public String folderCover;

    /**
     * 目录是否被选中
     */
    public boolean isCheck;

    /**
     * 此目录下的所有图片/视频列表
     */
    public ArrayList<MediaBean> mediaFileList;


    /**
     * folderPath stays null, and the caller's list is kept as given.
     */
    public MediaFolder(int folderId, String folderName, String folderCover, ArrayList<MediaBean> mediaFileList) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.folderCover = folderCover;
        this.mediaFileList = mediaFileList;
    }

    /**
     * Starts with an empty list, so addImageItem can be called at once.
     */
    public MediaFolder(int folderId, String folderName, String folderPath, String folderCover) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.folderCover = folderCover;
        this.mediaFileList = new ArrayList<>();
    }


    public ArrayList<MediaBean> getMediaFileList() {
        return mediaFileList;
    }

    public void setMediaFileList(ArrayList<MediaBean> mediaFileList) {
        this.mediaFileList = mediaFileList;
    }

    /**
     * Needs a non-null mediaFileList, which the first constructor does not ensure.
     */
    public void addImageItem(MediaBean item) {
        mediaFileList.add(item);
    }

    /**
     * idx must be between 0 and the current size, as ArrayList.add requires.
     */
    public void addImageItem(int idx, MediaBean item) {
        mediaFileList.add(idx, item);
    }

}
