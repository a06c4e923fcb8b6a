package egnc.moh.base.utils

import com.blankj.utilcode.util.SPUtils

object  BioJumpUtils {

    // 生物识别在密码策略中是否跳转
    @JvmStatic
    fun getBitJumpState(): Boolean {
            // The flag lives in two stores, a boolean in the default one and a string in
            // obdetia_h5, and either one reading true, in any case, makes it true.
            val spUtil = SPUtils.getInstance()
            val spJump: SPUtils = SPUtils.getInstance("obdetia_h5")
            val decodeBool = spUtil.getBoolean("key_jump_bio_in_pwd_policy", false)
            val decodeBoolJump = spJump.getString("key_jump_bio_in_pwd_policy", "")
            return (decodeBool || decodeBoolJump.equals("true", true))
    }

    @JvmStatic
    fun setBitJumpState(value: Boolean) = if (value){
            SPUtils.getInstance().put("key_jump_bio_in_pwd_policy", true)
            SPUtils.getInstance("obdetia_h5").put("key_jump_bio_in_pwd_policy", "true")
        } else {
            SPUtils.getInstance().put("key_jump_bio_in_pwd_policy",false)
            SPUtils.getInstance("obdetia_h5").put("key_jump_bio_in_pwd_policy", "false")
        }

}
