package egnc.moh.base.account;

import androidx.lifecycle.LiveData;

import java.util.Map;

import egnc.moh.base.account.model.Model;
import egnc.moh.base.model.BaseBean;
import egnc.moh.base.utils.eventlog.interfaces.DomId;

/**
 * One way of logging in, run by AccountManager.login.
 */
public interface ILogin extends DomId {
    LiveData<BaseBean<Model.UserData>> login();

    String loginType();

    Map<String, Object> getParams();
}
