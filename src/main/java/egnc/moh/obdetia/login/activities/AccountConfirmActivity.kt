/*
 * Shows an identity-confirmation screen for the user passed in the intent extra "data": the
 * profile picture, the ID number and the formatted ID type. It then offers two choices. Login
 * either goes straight to password entry with scene code 3, or first requests a token with scene
 * code 7 through SceneViewModel and passes successful data to SignUpHandler. Signup routes to the
 * registration entry. initView and the login listener both read user, which initData fills in.
 */
package egnc.moh.obdetia.login.activities

import android.os.Parcelable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar

import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.compone.GlideApp
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.FormatUtils
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.vm.SceneViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R

class AccountConfirmActivity : SceneActivity() {

    private lateinit var tv_prompt: TextView
    private lateinit var iv_face: ImageView
    private lateinit var tv_title: TextView
    private lateinit var tv_user_id: TextView
    private lateinit var btn_login: LoadingButton
    private lateinit var btn_signup: Button
    private lateinit var user: UserInfo
    private lateinit var sceneModel: SceneViewModel

    override fun initData() {
        super.initData()
        // The cast throws if the extra is missing or is not a UserInfo, so every later use of user
        // can assume it is set.
        user = intent.getParcelableExtra<Parcelable>("data") as UserInfo
        // The ViewModel is scoped to this activity and is created with the application instance
        // from App.app.
        sceneModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app))
            .get(SceneViewModel::class.java)
    }

    override fun title(): String = ResourceManager.getString(this, R.string.id_verification)

    override fun hasShadow(): Boolean = true

    override fun hasTitle(): Boolean = true

    override fun getLayoutId(): Int = R.layout.activity_id_verify

    override fun initView() {
        super.initView()
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        // The literal is a Long in Kotlin, so toInt() is needed to pass it as an ARGB int color.
        viewContainer.toolbar.setBackgroundColor(0xFFFCFDFF.toInt())

        tv_prompt = findViewById(R.id.tv_prompt)
        iv_face = findViewById(R.id.iv_face)
        tv_title = findViewById(R.id.tv_title)
        tv_user_id = findViewById(R.id.tv_user_id)
        btn_login = findViewById(R.id.btn_login)
        btn_signup = findViewById(R.id.btn_signup)

        // The placeholder stays visible while the picture loads and whenever the link gives
        // nothing to load.
        GlideApp.with(this)
            .load(user.profilePicLink)
            .placeholder(R.mipmap.face_pic)
            .into(iv_face)
        tv_user_id.text = user.idNumber
        tv_title.text = FormatUtils.formatType(this, user.idType)
        tv_prompt.text = ResourceManager.getString(this, R.string.account_confirm)
        btn_login.text = ResourceManager.getString(this, R.string.proceed_login)
        btn_signup.text = ResourceManager.getString(this, R.string.signup_a)
    }

    override fun setListener() {
        super.setListener()
        btn_login.setOnClickListener {
            uploadClickEvent("yes", null)
            // Certificate status "1" goes straight to password entry, otherwise a token is requested first
            if ("1".equals(user.certificateStatus!!.trim(), true)) {
                ARouter.getInstance().build("/main/password_enter")
                    .withParcelable("data", user).withInt("key_scene_code", 3).navigation()
            } else {
                // The button enters loading state here and leaves it in the observer before the
                // success check, so a failed request also ends the loading state.
                btn_login.startLoading()
                val param = mutableMapOf<String, Any>()
                param["sceneCode"] = 7
                // The observer is bound to this activity's lifecycle. A failed response only stops
                // loading, with no navigation.
                sceneModel.getToken(param).observe(this, SimpleObserverFactory.wrap {
                    btn_login.stopLoading()
                    if (it.isSuccess) {
                        SignUpHandler.handleStatus(it.data)
                    }
                })
            }
        }
        btn_signup.setOnClickListener {
            uploadClickEvent("no", null)
            // Signup does not finish this screen, so back navigation from registration returns
            // here.
            ARouter.getInstance().build("/main/register_entry").navigation()
        }
    }
}
