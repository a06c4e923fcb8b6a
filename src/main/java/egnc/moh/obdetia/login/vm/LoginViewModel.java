/*
 * Gives login screens one object for server checks and for local login history. Almost every
 * method passes its arguments straight to a LoginService built once in the constructor and returns
 * that call's LiveData. loginRecords is the exception: it reads the database on a background
 * thread and publishes the result through a LiveData the view model keeps for its whole life.
 */
package egnc.moh.obdetia.login.vm;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.blankj.utilcode.util.ThreadUtils;

import egnc.moh.base.account.model.Model;
import egnc.moh.base.database.DBHelper;
import egnc.moh.base.database.login.LoginRecordDao;
import egnc.moh.base.database.login.UserInfo;
import egnc.moh.base.model.BaseBean;
import egnc.moh.base.net.ApiClient;
import egnc.moh.obdetia.login.remote.LoginService;
import egnc.moh.obdetia.nativeLib.model.HighestLevel;
import egnc.moh.obdetia.nativeLib.model.MemberInfo;

import java.util.List;
import java.util.Map;

public class LoginViewModel extends ViewModel {
    /**
     * Nothing in this class assigns or returns this field.
     */
    private MutableLiveData<Boolean> isFirstLogin = new MutableLiveData<>();

    //登录记录
    private MutableLiveData<List<UserInfo>> loginRecord = new MutableLiveData<>();
    /**
     * Taken from the shared DBHelper database when the view model is created, so that database
     * must be ready by then.
     */
    private LoginRecordDao loginRecordDao;

    private LoginService service;

    public LoginViewModel() {
        loginRecordDao = DBHelper.INSTANCE.getDb().loginRecordDao();
        // Created once per view model and reused by every request method below.
        service = ApiClient.create(LoginService.class);
    }

    /**
     * 注册
     */
    public LiveData<BaseBean<Model.UserData>> signUp(Map<String, Object> params) {
        return service.signUp(params);
    }

    /**
     * 檢查實名制
     */
    public LiveData<BaseBean<Boolean>> checkIdAndUpdate(Map<String, Object> params) {
        return service.checkIdAndUpdate(params);
    }

    /**
     * 最高學校
     */
    public LiveData<BaseBean<HighestLevel>> highestLevel(String memberId) {
        return service.highestLevel(memberId);
    }

    public boolean isFirstLogin() {
        // Returns true every time, without reading stored state or asking the server.
        return true;
    }

    /**
     * 獲取用戶信息
     */
    public LiveData<BaseBean<MemberInfo>> getResetUserInfo(String memberId) {
        // Despite the reset wording, this hits the same member_info endpoint that getMemberInfo
        // declares.
        return service.getMemberInfo(memberId);
    }

    /**
     * 短信与Whatsapp的验证
     */
    public LiveData<BaseBean<String>> sendCode(Map<String, Object> params, String captchaVerifyParam) {
        return service.sendCode(params, captchaVerifyParam);
    }

    /**
     * 校验是否支持密码校验和密码编辑
     */
    public LiveData<BaseBean<Model.CheckUser>> needPwdCheck(Map<String, Object> params) {
        return service.needPwdCheck(params);
    }

    /**
     * 更新并返回登录记录
     */
    public LiveData<List<UserInfo>> loginRecords() {
        // Each call starts a new query on a cached thread pool. Several quick calls can therefore
        // run at the same time, and the last one to finish wins.
        ThreadUtils.executeByCached(new ThreadUtils.Task<List<UserInfo>>() {
            @Override
            public List<UserInfo> doInBackground() throws Throwable {
                // Reads every stored login record, off the main thread.
                return loginRecordDao.getAll();
            }

            @Override
            public void onSuccess(List<UserInfo> result) {
                // postValue is safe to call from any thread and hands the value to observers on
                // the main thread.
                loginRecord.postValue(result);
            }

            // Cancellation and failure leave the previous list in place, so observers get no
            // update and no error.
            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable t) {

            }
        });
        // The same instance is returned on every call. Observers may see an older list, or no
        // value, until the background read finishes.
        return loginRecord;
    }

    /**
     * 是否有Ic
     */
    public LiveData<BaseBean<Model.CheckUserIdData>> checkId(Map<String, Object> info) {
        return service.checkId(info);
    }

    /**
     * 檢查用戶是否存在
     */
    public LiveData<BaseBean<Model.CheckMemberData>> checkMember(Map<String, Object> params) {
        return service.checkMember(params);
    }

    /**
     * 新生儿父母信息
     */
    public LiveData<BaseBean<Model.CheckParentData>> checkParent(Map<String, Object> params) {
        return service.checkParent(params);
    }

    /**
     * 检查并创建新用户
     */
    public LiveData<BaseBean<Map<String, Object>>> saveMember(Map<String, Object> submit) {
        return service.saveMember(submit);
    }

    /**
     * 检查是否存在pwd
     */
    public LiveData<BaseBean<Boolean>> checkMemberPwd(Map<String, Object> params) {
        return service.checkMemberPwd(params);
    }

    /**
     * 判断token状态
     */
    public LiveData<BaseBean<Model.LogoutReason>> getTokenState(String token) {
        return service.getTokenState(token);
    }

    /**
     * 查看用户号码是否被其他人绑定
     */
    public LiveData<BaseBean<Model.MobileCheckData>> getMobileState(Map<String, Object> params) {
        return service.getMobileState(params);
    }
}
