/*
 * Captures the generic type BaseBean<Model.UserData> so Gson can deserialize it with its type
 * argument intact.
 */
package egnc.moh.base.net

import com.google.gson.reflect.TypeToken

import egnc.moh.base.account.model.Model
import egnc.moh.base.model.BaseBean

class UserDataTypeToken : TypeToken<BaseBean<Model.UserData>>() {}
