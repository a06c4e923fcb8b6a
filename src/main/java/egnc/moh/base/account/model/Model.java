/*
 * Holds the beans the account calls fill. UserData carries one login outcome and can persist its
 * token and user. The other nested classes expose only getters. save writes the token to SPUtils
 * under Constants.USER_TOKEN and hands the UserInfo to its own save with the DAO, and clear undoes
 * only the token part. CheckUserIdData also crosses Parcels, and its Parcel constructor must read
 * fields in the order writeToParcel writes them.
 */
package egnc.moh.base.account.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;

import java.util.List;

import egnc.moh.base.config.Constants;
import egnc.moh.base.database.login.LoginRecordDao;
import egnc.moh.base.database.login.UserInfo;

/**
 * The account beans the login endpoints answer with.
 */
public class Model {

    /**
     * The login state: loginStatus is INIT, SUCCESS, NOT_LASTDEVICE, GO_SIGN_UP, FAILED,
     * OTHER_ERROR, LOGOUT or LOGOUT_REMOVE_ACCOUNT.
     */
    public static class UserData {
        private String loginStatus;
        private String wlappToken;
        private UserInfo userInfo;
        private String errorMsg;

        public UserData(String loginStatus, String wlappToken, UserInfo userInfo, String errorMsg) {
            this.loginStatus = loginStatus;
            this.wlappToken = wlappToken;
            this.userInfo = userInfo;
            this.errorMsg = errorMsg;
        }

        public String getLoginStatus() {
            return loginStatus;
        }

        public String getWlappToken() {
            return wlappToken;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        /**
         * Stores the token where AccountManager.isLogin reads it, and records the user.
         */
        public void save(LoginRecordDao dao) {
            // A null or empty token leaves any token stored earlier in place rather than
            // overwriting it with nothing.
            if (!TextUtils.isEmpty(wlappToken)) {
                SPUtils.getInstance().put(Constants.USER_TOKEN, wlappToken);
            }
            // A null userInfo skips the row write, so a token can be stored with no user record.
            if (userInfo != null) {
                userInfo.save(dao);
            }
        }

        /**
         * Removes the stored token when removeToken is true; the in-memory token stays.
         */
        public void clear(boolean removeToken) {
            // With removeToken false nothing happens, and the user rows written through save are
            // not touched in either case.
            if (removeToken) {
                SPUtils.getInstance().remove(Constants.USER_TOKEN);
            }
        }
    }

    public static class CheckUser {
        private String status;
        private String message;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Can be written into a Parcel and rebuilt from one through CREATOR.
     */
    public static class CheckUserIdData implements Parcelable {
        /**
         * Boxed, so an absent value stays null; writeValue and readValue carry that null across
         * the Parcel, which writeInt could not.
         */
        private Integer searchStatus;
        private String statusMsg;
        private boolean isMain;
        private int certificateStatus;
        private String regionCode;
        private String mobile;
        private String memberId;

        /**
         * Leaves every field at its default: searchStatus and strings null, isMain false,
         * certificateStatus 0.
         */
        public CheckUserIdData() {
        }

        /**
         * Reads in exactly the order writeToParcel writes; changing one side alone shifts every
         * later field, e.g. statusMsg would be read from the isMain byte.
         */
        protected CheckUserIdData(Parcel in) {
            searchStatus = (Integer) in.readValue(Integer.class.getClassLoader());
            statusMsg = in.readString();
            // isMain travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
            // as true.
            isMain = in.readByte() != 0;
            certificateStatus = in.readInt();
            regionCode = in.readString();
            mobile = in.readString();
            memberId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeValue(searchStatus);
            dest.writeString(statusMsg);
            dest.writeByte((byte) (isMain ? 1 : 0));
            dest.writeInt(certificateStatus);
            dest.writeString(regionCode);
            dest.writeString(mobile);
            dest.writeString(memberId);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no contents flags are set.
            return 0;
        }

        /**
         * Parcel looks this field up by name to rebuild the object; newArray gives a typed array
         * of the asked size with every entry null.
         */
        public static final Creator<CheckUserIdData> CREATOR = new Creator<CheckUserIdData>() {
            @Override
            public CheckUserIdData createFromParcel(Parcel in) {
                return new CheckUserIdData(in);
            }

            @Override
            public CheckUserIdData[] newArray(int size) {
                return new CheckUserIdData[size];
            }
        };

        public Integer getSearchStatus() {
            return searchStatus;
        }

        public String getStatusMsg() {
            return statusMsg;
        }

        public boolean isMain() {
            return isMain;
        }

        public int getCertificateStatus() {
            return certificateStatus;
        }

        public String getRegionCode() {
            return regionCode;
        }

        public String getMobile() {
            return mobile;
        }

        public String getMemberId() {
            return memberId;
        }
    }

    public static class CheckMemberData {
        private String memberId;
        private int status;
        private int certificateStatus;
        private String copyMemberId;
        private String name;
        private String idType;

        public String getMemberId() {
            return memberId;
        }

        public int getStatus() {
            return status;
        }

        public int getCertificateStatus() {
            return certificateStatus;
        }

        public String getCopyMemberId() {
            return copyMemberId;
        }

        public String getName() {
            return name;
        }

        public String getIdType() {
            return idType;
        }
    }

    public static class CheckParentData {
        private String memberId;
        /**
         * Boxed, so an absent value stays null, apart from false.
         */
        private Boolean authStatus;
        private String nickname;
        private String profilePicLink;

        public String getMemberId() {
            return memberId;
        }

        public Boolean getAuthStatus() {
            return authStatus;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfilePicLink() {
            return profilePicLink;
        }
    }

    public static class LogoutReason {
        private String title;
        private String msgContent;

        public String getTitle() {
            return title;
        }

        public String getMsgContent() {
            return msgContent;
        }
    }

    /**
     * The fields have no initial values, so unbindRecord and loginMethodList are null until
     * filled.
     */
    public static class MobileCheckData {
        private boolean unbind;
        private LogoutReason unbindRecord;
        private List<String> loginMethodList;

        /**
         * A primitive, so an unset value reads as false.
         */
        public boolean getUnbind() {
            return unbind;
        }

        public LogoutReason getUnbindRecord() {
            return unbindRecord;
        }

        public List<String> getLoginMethodList() {
            return loginMethodList;
        }
    }
}
