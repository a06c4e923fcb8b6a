/*
 * Keeps up to seven tiles, one per user and stream type, in a list whose order decides placement:
 * relayout() gives index 0 the full-size params and each later index a floating place, then brings
 * the floating ones to the front. Callers get a tile's TXCloudVideoView from allocCloudVideoView,
 * move tiles with remakeFullVideoView or the reorder methods, and drop them with
 * recyclerCloudViewView. The placeholder text, volume bar and network quality are looked up by the
 * user's BIG-stream tile. Each change to the list or the orientation calls relayout(), except a
 * removal with relayout false.
 */
package com.welvolor.core.trtcroom.room.widget.videolayout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.liteav.demo.trtc.widget.videolayout.Utils;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;

/**
 * The video tiles of the room: tile 0 fills the layout, the others float over it at the places
 * {@link Utils#initFloatParamList} gives. Each tile holds the user's video view, a "no video"
 * placeholder with the user's name, and a volume bar.
 */
public class TRTCVideoRoomLayoutManager extends RelativeLayout {

    /**
     * relayout reads params.get(i) for every tile, so the list from Utils.initFloatParamList has
     * to hold an entry for each of these tiles.
     */
    private static final int MAX_TILES = 7;

    /**
     * Keyed by the userId and streamType pair, so one user can have a separate tile per stream
     * type.
     */
    private static class Tile {
        String userId;
        int streamType;
        FrameLayout container;
        TXCloudVideoView videoView;
        TextView noVideoView;
        ProgressBar volumeBar;
        int quality;
    }

    private final List<Tile> mTiles = new ArrayList<>();
    /**
     * Used by the reorder to put the own tile last; while null, that lookup finds no tile.
     */
    private String mMySelfUserId;
    private boolean mIsPortrait = true;
    /**
     * Read when a tile is clicked, not when the listener is set, so a change takes effect without
     * a relayout.
     */
    private boolean mEnableChangePosition = true;
    private View.OnClickListener mFullViewClickListener;

    public TRTCVideoRoomLayoutManager(Context context) {
        super(context);
    }

    public TRTCVideoRoomLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMySelfUserId(String userId) {
        mMySelfUserId = userId;
    }

    /** The listener is called when the full-size tile is clicked. */
    public void onFullViewClicked(View.OnClickListener listener) {
        // relayout() sets the listener on tile 0 again, so a new listener also applies to the tile
        // already at the full place.
        mFullViewClickListener = listener;
        relayout();
    }

    /** When enabled, clicking a small tile moves it to the full-size place. */
    public void setEnableChangePosition(boolean enable) {
        mEnableChangePosition = enable;
    }

    /**
     * A known user and stream gets its existing view back and no tile is added; null comes back
     * for an empty userId or when all seven places are taken. A new tile stacks video, placeholder
     * and volume bar in that order, so a visible placeholder covers the video and the bar lies on
     * top along the bottom edge.
     */
    public TXCloudVideoView allocCloudVideoView(String userId, int streamType) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        Tile tile = findTile(userId, streamType);
        if (tile != null) {
            return tile.videoView;
        }
        if (mTiles.size() >= MAX_TILES) {
            return null;
        }
        tile = new Tile();
        tile.userId = userId;
        tile.streamType = streamType;
        tile.container = new FrameLayout(getContext());
        tile.container.setBackgroundColor(Color.BLACK);
        tile.videoView = new TXCloudVideoView(getContext());
        tile.container.addView(tile.videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tile.noVideoView = new TextView(getContext());
        tile.noVideoView.setTextColor(Color.WHITE);
        tile.noVideoView.setGravity(Gravity.CENTER);
        tile.noVideoView.setBackgroundColor(Color.DKGRAY);
        tile.noVideoView.setVisibility(View.GONE);
        tile.container.addView(tile.noVideoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Horizontal bar from 0 to 100, 4 dp high at the bottom, hidden until updateAudioVolume
        // shows it.
        tile.volumeBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        tile.volumeBar.setMax(100);
        tile.volumeBar.setVisibility(View.GONE);
        tile.container.addView(tile.volumeBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(getContext(), 4), Gravity.BOTTOM));
        // Appended at the end, so a new tile floats; it takes the full place only when the list
        // was empty.
        mTiles.add(tile);
        addView(tile.container);
        relayout();
        return tile.videoView;
    }

    public TXCloudVideoView findCloudViewView(String userId, int streamType) {
        Tile tile = findTile(userId, streamType);
        return tile == null ? null : tile.videoView;
    }

    public void recyclerCloudViewView(String userId, int streamType) {
        recyclerCloudViewView(userId, streamType, true);
    }

    /**
     * Removes the tile; with relayout the remaining tiles close up (the next one takes the full
     * place if the full one went), otherwise the caller orders them next.
     */
    public void recyclerCloudViewView(String userId, int streamType, boolean relayout) {
        Tile tile = findTile(userId, streamType);
        if (tile == null) {
            return;
        }
        // Later tiles shift down one index. Example: [A, B, C] with A removed and relaid out gives
        // B the full place and C the first floating one.
        mTiles.remove(tile);
        removeView(tile.container);
        if (relayout) {
            relayout();
        }
    }

    public void changeRotation(boolean isPortrait) {
        mIsPortrait = isPortrait;
        relayout();
    }

    public void remakeFullVideoView(String userId) {
        remakeFullVideoViewByStreamType(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    /**
     * The tile moves to index 0 and the old full tile becomes the first floating one. Example: [A,
     * B, C] with C gives [C, A, B].
     */
    public void remakeFullVideoViewByStreamType(String userId, int streamType) {
        Tile tile = findTile(userId, streamType);
        if (tile == null) {
            return;
        }
        mTiles.remove(tile);
        mTiles.add(0, tile);
        relayout();
    }

    public void reorderLayoutByUserOrder(String mainUserId, ArrayList<String> userOrder) {
        reorderLayoutByUserOrderWithStreamType(mainUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, userOrder);
    }

    /**
     * The main user's stream goes to the full place, then the BIG tiles of userOrder in that
     * order, then any other tile (the own one last).
     */
    public void reorderLayoutByUserOrderWithStreamType(String mainUserId, int streamType, ArrayList<String> userOrder) {
        // rest starts as a copy of the current order, so tiles not named anywhere keep their
        // relative order.
        List<Tile> rest = new ArrayList<>(mTiles);
        List<Tile> ordered = new ArrayList<>();
        Tile main = findTile(mainUserId, streamType);
        if (main != null) {
            ordered.add(main);
            rest.remove(main);
        }
        // Users without a tile, the main tile named again, or a repeated name are skipped, because
        // rest.remove succeeds only once per tile.
        if (userOrder != null) {
            for (String userId : userOrder) {
                Tile tile = findTile(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                if (tile != null && rest.remove(tile)) {
                    ordered.add(tile);
                }
            }
        }
        // The own BIG tile moves to the end of rest; if it was already placed as main or through
        // userOrder, remove fails and it keeps that place.
        Tile self = findTile(mMySelfUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (self != null && rest.remove(self)) {
            rest.add(self);
        }
        // Example, all BIG: tiles [Self, A, B, C], main B, userOrder [C] give ordered [B, C] and
        // rest [Self, A], which becomes [A, Self]; the result is [B, C, A, Self].
        ordered.addAll(rest);
        mTiles.clear();
        mTiles.addAll(ordered);
        relayout();
    }

    /**
     * visibility takes a View constant; VISIBLE covers the video with the name on dark grey.
     */
    public void updateNoVideoLayout(String userId, String displayName, int visibility) {
        Tile tile = findTile(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (tile == null) {
            return;
        }
        tile.noVideoView.setText(displayName);
        tile.noVideoView.setVisibility(visibility);
    }

    public void updateNoVideoLayoutTextOnly(String userId, String displayName) {
        Tile tile = findTile(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (tile != null) {
            tile.noVideoView.setText(displayName);
        }
    }

    public void hideAllAudioVolumeProgressBar() {
        for (Tile tile : mTiles) {
            tile.volumeBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any update shows the bar, which stays until hideAllAudioVolumeProgressBar; ProgressBar keeps
     * the progress within 0 to 100.
     */
    public void updateAudioVolume(String userId, int volume) {
        Tile tile = findTile(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (tile != null) {
            tile.volumeBar.setVisibility(View.VISIBLE);
            tile.volumeBar.setProgress(volume);
        }
    }

    public void updateNetworkQuality(String userId, int quality) {
        Tile tile = findTile(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (tile != null) {
            tile.quality = quality;
        }
    }

    /**
     * Both userId and stream type must match; a null userId returns null before the loop.
     */
    private Tile findTile(String userId, int streamType) {
        if (userId == null) {
            return null;
        }
        for (Tile tile : mTiles) {
            if (userId.equals(tile.userId) && tile.streamType == streamType) {
                return tile;
            }
        }
        return null;
    }

    /** Places every tile at its index and keeps the small ones above the full one. */
    private void relayout() {
        // Before the first measure the view's size is 0, so the display size is used instead.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        ArrayList<LayoutParams> params = Utils.initFloatParamList(getContext(), mIsPortrait, width, height);
        for (int i = 0; i < mTiles.size(); i++) {
            final Tile tile = mTiles.get(i);
            tile.container.setLayoutParams(params.get(i));
            // Tile 0 gets the caller's listener, possibly null, which replaces the move-to-full
            // listener it may have had as a floating tile.
            if (i == 0) {
                tile.container.setOnClickListener(mFullViewClickListener);
            } else {
                tile.container.setOnClickListener(v -> {
                    if (mEnableChangePosition) {
                        remakeFullVideoViewByStreamType(tile.userId, tile.streamType);
                    }
                });
                // Called in list order, so each later floating tile ends above the earlier ones
                // and all of them above tile 0.
                tile.container.bringToFront();
            }
        }
        requestLayout();
        invalidate();
    }
}
