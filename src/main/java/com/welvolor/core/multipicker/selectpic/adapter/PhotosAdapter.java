/*
 * Binds a list of MediaBean items to a RecyclerView, where a null entry becomes a bottom-bar row
 * and every other entry a photo cell. The selection itself lives in the static Result list, and
 * the limits come from ConfigManager. The adapter keeps an `unable` flag that is true once the
 * selected count equals maxCount. A cell accepts taps only after its image finishes loading; a tap
 * checks the size limit, then adds the item to Result or removes it, redraws the affected cells
 * and tells the listener. Removing an item also redraws every still-selected item, because each
 * shows its number in the selection.
 */
package com.welvolor.core.multipicker.selectpic.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.welvolor.core.multipicker.R;
import com.welvolor.core.multipicker.selectpic.bean.MediaBean;
import com.welvolor.core.multipicker.selectpic.config.ConfigManager;
import com.welvolor.core.multipicker.selectpic.config.Result;
import com.welvolor.core.multipicker.selectpic.util.Utils;
import com.welvolor.core.multipicker.selectpic.view.LoadingRoundImageView;
import com.welvolor.toast.EvydToast;

import java.util.ArrayList;

public class PhotosAdapter extends RecyclerView.Adapter {

    private static final int TYPE_ALBUM_ITEMS = 0;
    private static final int TYPE_BOTTOM_ITEMS = 1;
    private Context context;
    /**
     * Null entries are allowed and mark the bottom-bar row; see getItemViewType.
     */
    private ArrayList<MediaBean> dataList;
    private OnClickListener listener;
    /**
     * True while the selection is full; in that state a tap can only deselect.
     */
    private boolean unable;
    private LayoutInflater mInflater;

    /**
     * @param context  上下文
     * @param dataList 数据列表
     */
    public PhotosAdapter(Context context, ArrayList<MediaBean> dataList, OnClickListener listener) {
        this.context = context;
        this.dataList = dataList;
        this.listener = listener;
        mInflater = LayoutInflater.from(context);

        // Read once from shared state, so it goes stale if Result changes elsewhere until change()
        // runs.
        unable = Result.count() == ConfigManager.maxCount;
    }

    /**
     * Re-reads the full-selection flag and redraws every row; call it after Result is changed
     * outside this adapter.
     */
    public void change() {
        unable = Result.count() == ConfigManager.maxCount;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_ALBUM_ITEMS ? new PhotoViewHolder(mInflater.inflate(R.layout.gallery_item_rv_photos_photos, parent, false)) : new BottomViewHolder(mInflater.inflate(R.layout.photo_bottom_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof PhotoViewHolder) {
            MediaBean item = dataList.get(i);
            if (item == null) return;
            // Remembers the item's list index so subSelectPosition can later redraw it by
            // position.
            item.position = viewHolder.getAdapterPosition();
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            updateSelector(holder, item.selected, item);
            String mime = item.mime;
            long duration = item.duration;
            // Clears the recycled holder's old listener so a tap cannot act on the previous item
            // before the new image loads.
            holder.ivPhoto.setOnClickListener(null);
            // The tap listener is attached only in onLoadingFinished, so a cell stays inert while
            // its image is loading.
            holder.ivPhoto.setImageBitmap(item, new onImageLoadListener() {
                @Override
                public void onLoadingFinished() {
                    setPhotoClickListener(holder,item);
                }

                @Override
                public void onLoadingStarted() {

                }
            });

            // The duration label appears only when videos are enabled and the MIME type contains
            // "video".
            if (ConfigManager.showVideo && mime.contains("video")) {
                holder.tvType.setText(Utils.getVideoDuration(duration));
                holder.tvType.setVisibility(View.VISIBLE);
            } else {
                holder.tvType.setVisibility(View.GONE);
            }

            // On API 31 and above, an 8-pixel blur with repeating edges is set on every bound
            // photo view.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RenderEffect mRenderEffect = RenderEffect.createBlurEffect(8f, 8f, Shader.TileMode.REPEAT);
                holder.ivPhoto.setRenderEffect(mRenderEffect);
            }

        }
    }

    private void setPhotoClickListener(PhotoViewHolder holder,MediaBean item){
        //点击
        holder.ivPhoto.setOnClickListener(view -> {
            // Oversized files are rejected with a toast before any selection logic runs.
            if (isOverSize(holder.ivPhoto.getContext(),item)) {
                return;
            }
            // With the selection full, a selected item is removed, and tapping an unselected one
            // reports the limit with a null code.
            if (unable) {
                if (item.selected) {
                    Result.removeMediaBean(item);
                    if (unable) {
                        unable = false;
                    }
                    // Redraws the remaining selected cells so their number badges shift down.
                    subSelectPosition();
                    notifyItemChanged(holder.getAdapterPosition());
                    listener.onSelectorChanged();
                } else {
                    listener.onSelectorOutOfMax(null);
                }
            } else {
                // The flag is flipped first and flipped back if Result rejects the add.
                item.selected = !item.selected;
                if (item.selected) {
                    // A non-zero result means the add was refused; that code is passed to
                    // onSelectorOutOfMax and the item stays unselected.
                    int result = Result.addMediaBean(item);
                    if (result != 0) {
                        listener.onSelectorOutOfMax(result);
                        item.selected = false;
                        return;
                    }
                    // Hitting maxCount exactly switches later taps to deselect-only behaviour.
                    if (Result.count() == ConfigManager.maxCount) {
                        unable = true;
                    }
                } else {
                    Result.removeMediaBean(item);
                    if (unable) {
                        unable = false;
                    }
                    subSelectPosition();

                }
                notifyItemChanged(holder.getAdapterPosition());
                listener.onSelectorChanged();
            }

        });
    }


    @Override
    public int getItemCount() {
        // Counts null bottom-bar entries too.
        return dataList.size();
    }

    /**
     * 判断选择的图片/视频是否超过限制,超过限制使用Toast（EvydToast）提示用户
     * @param mediaBean 当前选择的图片/视频的基本信息
     * @return 是否超过了限制：true 则超过限制反之则没有
     */
    private boolean isOverSize(Context context, MediaBean mediaBean) {
        // assetType 1 is a video
        if (mediaBean.assetType == 1) {
            // The limit is in megabytes, so 50 becomes 50 × 1024 × 1024 = 52,428,800 bytes; a
            // limit of 0 or below turns the check off.
            double maxVideoSize = ConfigManager.maxVideoSize * 1024d * 1024d;
            if (maxVideoSize > 0d && mediaBean.size > maxVideoSize) {
                EvydToast.INSTANCE.showLong(context.getString(R.string.multi_picker_selector_over_max_image_size, Utils.subZeroAndDot(String.valueOf(ConfigManager.maxVideoSize))));
                return true;
            }
        } else {
            // Non-video items are checked against maxFileSize in the same way, and both branches
            // show the same message resource.
            double maxFileSize = ConfigManager.maxFileSize * 1024d * 1024d;
            if (maxFileSize > 0d && mediaBean.size > maxFileSize) {
                EvydToast.INSTANCE.showLong(context.getString(R.string.multi_picker_selector_over_max_image_size, Utils.subZeroAndDot(String.valueOf(ConfigManager.maxFileSize))));
                return true;
            }
        }
        return false;
    }

    /**
     * A selected item shows its number in the selection and the overlay_true tint; otherwise the
     * badge is hidden and overlay_false is used.
     */
    private void updateSelector(PhotoViewHolder holder, boolean selectState, MediaBean mediaBean) {
        TextView mIndexTv = holder.mIndexTv;
        if (selectState) {
            String num = Result.getSelectorNumber(mediaBean);
            // A number of "0" from Result is drawn the same way as an unselected cell.
            if ("0".equals(num)) {
                mIndexTv.setVisibility(View.GONE);
                mIndexTv.setText(null);
                holder.ivPhoto.setColorFilter(ContextCompat.getColor(holder.ivPhoto.getContext(), R.color.overlay_false), PorterDuff.Mode.SRC_ATOP);
                return;
            }
            mIndexTv.setVisibility(View.VISIBLE);
            mIndexTv.setText(num);
            holder.ivPhoto.setColorFilter(ContextCompat.getColor(holder.ivPhoto.getContext(), R.color.overlay_true), PorterDuff.Mode.SRC_ATOP);
        } else {
            mIndexTv.setVisibility(View.GONE);
            holder.ivPhoto.setColorFilter(ContextCompat.getColor(holder.ivPhoto.getContext(), R.color.overlay_false), PorterDuff.Mode.SRC_ATOP);
            mIndexTv.setText(null);
        }
    }

    /**
     * Redraws each selected item at the position stored when it was last bound, so its number
     * badge reflects the new order.
     */
    private void subSelectPosition() {
        for (int index = 0, len = Result.mediaBeans.size(); index < len; index++) {
            MediaBean itemMedia = Result.mediaBeans.get(index);
            Log.e("dev_tag", "position="+itemMedia.position);
            notifyItemChanged(itemMedia.position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry maps to the bottom-bar view type, and every other entry to a photo cell.
        MediaBean item = dataList.get(position);
        if (item == null) {
            return TYPE_BOTTOM_ITEMS;
        } else {
            return TYPE_ALBUM_ITEMS;
        }
    }

    /**
     * Only looks up the bottom bar view; onBindViewHolder binds nothing to it.
     */
    private class BottomViewHolder extends RecyclerView.ViewHolder {
        final View bottomBar;

        BottomViewHolder(View view) {
            super(view);
            bottomBar = view.findViewById(R.id.m_bottom_bar);
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        final LoadingRoundImageView ivPhoto;
        final TextView tvType;
        final TextView mIndexTv;

        PhotoViewHolder(View view) {
            super(view);
            ivPhoto = view.findViewById(R.id.iv_photo);
            // The corner radius is 8 density-independent pixels, converted to pixels with the
            // screen density.
            ivPhoto.setRadius((int) (8 * ScreenUtils.getScreenDensity()));
            tvType = view.findViewById(R.id.tv_type);
            mIndexTv = view.findViewById(R.id.item_index);
        }
    }

    /**
     * Load callbacks passed to LoadingRoundImageView; this adapter acts only on onLoadingFinished.
     */
    public interface onImageLoadListener{
        void onLoadingStarted();

        void onLoadingFinished();
    }

    /**
     * This adapter calls only onSelectorChanged and onSelectorOutOfMax, the latter with null when
     * the selection is full or with the add code otherwise.
     */
    public interface OnClickListener {

        void onPhotoClick(int position, int pager);

        void onCameraClick();

        void onSelectorChanged();

        void onSelectorOutOfMax(Integer code);
    }
}
