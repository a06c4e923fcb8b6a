/*
 * Computes pixel sizes and RelativeLayout.LayoutParams lists for placing video views inside a
 * container of a given width and height. Every dp constant passes through dip2px, so the layouts
 * scale with screen density. initFloatParamList returns seven entries: one full-size view, then
 * six small windows placed by left and top margins alone. initGrid4Param and initGrid9Param split
 * the space into 2x2 and 3x3 cells, anchored with alignment rules and with a 50dp strip kept free
 * at the bottom. isShareUser checks a user ID's prefix.
 */
package com.tencent.liteav.demo.trtc.widget.videolayout;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class Utils {

    /**
     * Converts dp to px.
     */
    public static int dip2px(Context context, float dpValue) {
        // Multiplying by density and adding 0.5 before the int cast rounds to the nearest pixel
        // instead of truncating: 15dp at density 1.5 gives 22.5 + 0.5 = 23.0, so 23px, where a
        // plain cast would give 22.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns whether this is a screen-share user ID (prefixed with "share_").
     */
    public static boolean isShareUser(String userId) {
        // Null and empty IDs are rejected first, so startsWith is never called on null.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }

        return userId.startsWith("share_");
    }

    public static ArrayList<RelativeLayout.LayoutParams> initFloatParamList(Context context, boolean isPortrait, int width, int height) {
        // baseWidth takes the shorter side in portrait and the longer in landscape, and baseHeight
        // takes the other, so the result does not depend on which order the caller passes width
        // and height.
        int baseWidth = isPortrait ? Math.min(width, height) : Math.max(width, height);
        int baseHeight = isPortrait ? Math.max(width, height) : Math.min(width, height);

        ArrayList<RelativeLayout.LayoutParams> paramsList = new ArrayList<>();

        // Entry 0 fills the parent; in landscape a 100dp right margin leaves a band on the right,
        // where the column of small windows on that side is placed.
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (isPortrait) {
            params0.rightMargin = Utils.dip2px(context, 0);
        } else {
            params0.rightMargin  = Utils.dip2px(context, 100);
        }
        paramsList.add(params0);

        //小窗口宽高
        int t1MarginWidth  = Utils.dip2px(context, 10);
        int marginSmall = Utils.dip2px(context, 15);
        int marginLarge = Utils.dip2px(context, 50);

        int smallX = Utils.dip2px(context, 90);
        // Every small window is smallX wide and smallY tall: 152dp tall in portrait, and in
        // landscape half of the height left after 90dp, e.g. (360 - 90) / 2 = 135px for a
        // 360px-high container at density 1.
        int smallY = isPortrait ?
                Utils.dip2px(context, 152) :
                (baseHeight - Utils.dip2px(context, 90))/2;

        if (isPortrait) {
            for (int i = 0; i < 3; i ++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(smallX, smallY);
                // Entries 1 to 3 form a row along the top, laid out right to left with a 15dp
                // right edge and 10dp gaps; at density 1 with width 360, leftMargin is 255, 155
                // and 55.
                params.leftMargin = (baseWidth - smallX) - (smallX + t1MarginWidth)*i - marginSmall;
                params.topMargin  = Utils.dip2px(context, 20);
                paramsList.add(params);
            }
        } else {
            for (int i = 0; i < 3; i ++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(smallX, smallY);
                params.leftMargin = baseWidth - Utils.dip2px(context, 5) - smallX;
                if (i == 0) {
                    params.topMargin = Utils.dip2px(context, 20);
                } else {
                    // Entries 1 to 3 stack down the right edge, 5dp in from it, each 10dp below
                    // the previous; the i == 0 branch gives the same 20dp as the general formula.
                    // With smallY 135 at density 1, tops are 20, 165 and 310.
                    params.topMargin = Utils.dip2px(context, 20) + (smallY + t1MarginWidth) * i;
                }
                paramsList.add(params);
            }
        }

        for (int i = 0; i < 3; i ++) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(smallX, smallY);
            params.leftMargin = marginSmall;
            // Entries 4 to 6 stack upward along the left edge from a point 50dp plus 10dp above
            // the bottom, each one smallY plus 10dp higher; in portrait at density 1 with height
            // 640, tops are 428, 266 and 104.
            params.topMargin = (baseHeight - (t1MarginWidth * (i+1) + marginLarge + smallY * i)) - smallY;
            paramsList.add(params);
        }
        return paramsList;
    }

    /*
    N=4
    layoutParams 2x2
    windowWidth,windowHeight  margin t10 b50
    */
    public static ArrayList<RelativeLayout.LayoutParams> initGrid4Param(Context context, int width, int height) {
        //小窗口宽高
        int t1MarginWidth  = Utils.dip2px(context, 10);
        int marginLarge = Utils.dip2px(context, 50);

        ArrayList<RelativeLayout.LayoutParams> paramsList = new ArrayList<>();
         //exclude margin
        int subWidth = (width - t1MarginWidth * 2) / 2;
        // Both sizes subtract two 10dp margins, and the height also subtracts the 50dp bottom
        // strip, before halving, so the cells touch with no gap between them: at density 1,
        // 360x640 gives 170x285 cells, and integer division drops any odd pixel.
        int subHeight = (height - t1MarginWidth * 2 - marginLarge) / 2;

        RelativeLayout.LayoutParams param0 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param0.topMargin  = t1MarginWidth;
        param0.leftMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param1.topMargin  = t1MarginWidth;
        param1.rightMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param2.bottomMargin = marginLarge + t1MarginWidth;
        param2.leftMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param3.bottomMargin = marginLarge + t1MarginWidth;
        param3.rightMargin = t1MarginWidth;

        // Order is row-major: top-left, top-right, bottom-left, bottom-right.
        paramsList.add(param0);
        paramsList.add(param1);
        paramsList.add(param2);
        paramsList.add(param3);
        return paramsList;
    }

    /*
   N=9
   layoutParams 3x3
   windowWidth,windowHeight margin t10 b50
   */
    public static ArrayList<RelativeLayout.LayoutParams> initGrid9Param(Context context, int width, int height) {
        //小窗口宽高
        int t1MarginWidth  = Utils.dip2px(context, 10);
        int marginLarge = Utils.dip2px(context, 50);

        ArrayList<RelativeLayout.LayoutParams> paramsList = new ArrayList<>();
        //exclude margin
        int subWidth = (width - t1MarginWidth * 2) / 3;
        // Same scheme in thirds: 360x640 at density 1 gives 113x190 cells, so rows start 10, 200
        // and 390px down.
        int subHeight = (height - t1MarginWidth * 2 - marginLarge) / 3;

        RelativeLayout.LayoutParams param0 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param0.topMargin  = t1MarginWidth;
        param0.leftMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param1.topMargin  = t1MarginWidth;

        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param2.topMargin  = t1MarginWidth;
        param2.rightMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param3.leftMargin = t1MarginWidth;
        param3.topMargin = t1MarginWidth + subHeight;

        RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The middle row has no vertical alignment rule, so its topMargin counts from the parent's
        // top, one cell below the top row; the middle column uses CENTER_HORIZONTAL with no side
        // margin.
        param4.topMargin = t1MarginWidth + subHeight;

        RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param5.topMargin = t1MarginWidth + subHeight;
        param5.rightMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param6.bottomMargin = marginLarge + t1MarginWidth;
        param6.leftMargin = t1MarginWidth;

        RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param7.bottomMargin = marginLarge + t1MarginWidth;

        RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(subWidth, subHeight);
        param8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param8.bottomMargin = marginLarge + t1MarginWidth;
        param8.rightMargin = t1MarginWidth;

        paramsList.add(param0);
        paramsList.add(param1);
        paramsList.add(param2);
        paramsList.add(param3);
        paramsList.add(param4);
        paramsList.add(param5);
        paramsList.add(param6);
        paramsList.add(param7);
        paramsList.add(param8);

        return paramsList;
    }
}
