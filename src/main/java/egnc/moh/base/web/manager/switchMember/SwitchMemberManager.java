/*
 * Sends a member-switch or password-policy request either to a member-picker dialog or straight to
 * the password policy page through ARouter. handlePwdPolicy chooses the path from dialogType. The
 * dialog path is built on the UI thread. When a member is picked, the dialog either reports the
 * chosen memberId back through the CallMethodResultCallback or opens the same policy page.
 * getMemberBeanByJSONObject turns one JSON entry into a MemberBean for those lists. All methods
 * are static and keep no shared state.
 */
package egnc.moh.base.web.manager.switchMember;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ThreadUtils;

import egnc.moh.base.view.SwitchMemberDialog;
import egnc.moh.base.web.manager.CallMethodManager;
import egnc.moh.base.web.manager.switchMember.bean.MemberBean;
import egnc.moh.base.web.manager.switchMember.interfaces.OnSwitchMemberResultListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SwitchMemberManager {

    /**
     * Shorter form of the main entry: it passes a null uuid, fetchMember 0 and skipLocalPath
     * false, and keeps every other argument unchanged.
     */
    public static void handlePwdPolicy(String type, int dialogType,int showStyle,String memberId,
                                       String bizApiCode,String bizCode,String from,String requestSource,
                                       int today,int source,int forget,String pageFrom,
                                       List<MemberBean> list,boolean forcePwd,int canSelectCurrentMember,CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
        handlePwdPolicy(null,type, dialogType, showStyle, memberId, bizApiCode, bizCode,
                from, requestSource, today, source, forget, 0, pageFrom, list, forcePwd, false, canSelectCurrentMember,callMethodResultCallback);
    }

    /**
     * 处理密码策略参数视图
     *
     * @param type        接口名称
     * @param dialogType  1-弹窗，其他-页面
     * @param showStyle   0-策略接口请求，1-JS配置提示
     * @param canSelectCurrentMember  是否可以选择当前用户，可以则传递1，否则传递0
     * @param callMethodResultCallback 回调
     */
    public static void handlePwdPolicy(String uuid,String type,int dialogType,int showStyle,String memberId,
                                       String bizApiCode,String bizCode,String from,String requestSource,
                                       int today,int source,int forget,int fetchMember,String pageFrom,
                                       List<MemberBean> list,boolean forcePwd,boolean skipLocalPath,int canSelectCurrentMember,CallMethodManager.CallMethodResultCallback callMethodResultCallback) {
        // Only the value 1 opens the dialog, and any other value (0, 2, …) opens the page. The
        // page branch is not posted to the UI thread, so it runs on the caller's thread.
        if (dialogType == 1){
            // The dialog is created and shown inside this block, so it is posted to the main
            // thread whatever thread the request arrives on.
            ThreadUtils.runOnUiThread(()->{
                SwitchMemberManager.openSwitchMemberDialog(uuid,type,showStyle,memberId, bizApiCode, bizCode,
                        from, requestSource, today, source, forget,pageFrom,fetchMember,list, forcePwd, canSelectCurrentMember,callMethodResultCallback);
            });
        }else  {
            SwitchMemberManager.openPwdPolicyPage(uuid,memberId, bizApiCode, bizCode,
                    from, requestSource, today, source, forget, fetchMember, pageFrom, list, forcePwd, skipLocalPath,canSelectCurrentMember);
        }
    }

    /**
     * 打开切换成员弹窗
     * @param showStyle 0-策略接口请求，1-JS配置提示
     * @param canSelectCurrentMember 是否可以选择当前用户，可以则传递1，否则传递0
     */
    public static void openSwitchMemberDialog(String uuid,String type,int showStyle ,String mMemberId, String bizApiCode, String bizCode, String from, String requestSource, int today, int source,
                                        int forget, String pageFrom, int fetchMember,List<MemberBean> list, final boolean forcePwd,int canSelectCurrentMember, CallMethodManager.CallMethodResultCallback callMethodResultCallback)
    {
        // With no foreground activity there is nothing to attach the dialog to, so it returns and
        // the callback is never called.
        if (ActivityUtils.getTopActivity() == null)
            return;
        SwitchMemberDialog dialog = new SwitchMemberDialog(ActivityUtils.getTopActivity());
        // The dialog gets the current member id along with the list, so it can tell which entry is
        // the current member.
        dialog.configData(mMemberId,list);
        dialog.setResuleListener(new OnSwitchMemberResultListener() {
            @Override
            public void onResult(MemberBean memberBean) {
                // In the early return below, neither the callback nor the page is reached.
                String memberId = memberBean.getMemberId();
                if (mMemberId.equals(memberId) && canSelectCurrentMember == 0) {
                    //选中当前用户且不允许选择当前用户
                    return;
                }
                // With showStyle 1 the result is handed back with code 0 and "success", and no
                // page opens. Any other style forwards to the policy page with skipLocalPath fixed
                // to false.
                if (showStyle == 1 ){
                    HashMap map = new HashMap<>();
                    map.put("memberId",memberId);
                    map.put("result",true);
                    map.put("canSelectCurrentMember",canSelectCurrentMember);
                    callMethodResultCallback.onCallMethodResult(type,map,0,"success");
                }else {
                    openPwdPolicyPage(uuid,memberId, bizApiCode, bizCode,
                            from, requestSource, today, source, forget, fetchMember, pageFrom, list, forcePwd, false,canSelectCurrentMember);
                }
            }

            @Override
            public void onFail() {
                // A failed pick is reported under the same type with null data and code -1.
                callMethodResultCallback.onCallMethodResult(type,null,-1,"failure");
            }
        });
        dialog.show();
    }

    /**
     * Packs every argument into extras of the "/main/pwd_policy" route and opens it from the top
     * activity with request code 4113, so that activity's result handler can match the reply. The
     * list is cast to Serializable, so a list type that does not implement it throws
     * ClassCastException here; a null list passes the cast.
     */
    public static void openPwdPolicyPage(String uuid,String memberId, String bizApiCode, String bizCode, String from, String requestSource, int today, int source,
                                   int forget, int fetchMember, String pageFrom, List<MemberBean> list, boolean forcePwd, boolean skipLocalPath,int canSelectCurrentMember){
        ARouter.getInstance()
                .build("/main/pwd_policy")
                .withString("memberId", memberId)
                .withString("bizCode", bizCode)
                .withString("bizApiCode", bizApiCode)
                .withString("from", from)
                .withString("requestSource",requestSource)
                .withInt("today",today)
                .withInt("source", source)
                .withInt("forget",forget)
                .withInt("fetchMember", fetchMember)
                .withBoolean("skipLocalPath",skipLocalPath)
                .withString("pageFrom",pageFrom)
                .withString("uuid",uuid)
                .withBoolean("forcePwd",forcePwd)
                .withSerializable("memberList", (Serializable) list)
                .withInt("canSelectCurrentMember",canSelectCurrentMember)
                .navigation(ActivityUtils.getTopActivity(), 4113);
    }

    /**
     * A missing key yields "" for the string fields and 0 for the int fields through
     * optString/optInt. So an entry without canSelectCurrentMember becomes 0 (not selectable), and
     * one without certificateStatus becomes 0.
     */
    public static MemberBean getMemberBeanByJSONObject(JSONObject json){

        String imgFile = json.optString("imgFile");
        String name = json.optString("name");
        String relationShip = json.optString("relationShip");
        int certificateStatus = json.optInt("certificateStatus");
        String todoCount = json.optString("todoCount");
        String nickName = json.optString("nickName");
        String memberId = json.optString("memberId");
        int canSelectCurrentMember = json.optInt("canSelectCurrentMember");

        return new MemberBean( imgFile, name,relationShip,certificateStatus,todoCount,nickName,memberId,canSelectCurrentMember);
    }

}
