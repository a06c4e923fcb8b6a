/*
 * Runs an identity check in which the user photographs an identity document (IC, birth certificate
 * or passport). Each photo is scaled, saved and uploaded for an OCR check, and a final commit
 * opens the password page. initOCR fetches the member's document info, which sets the document
 * type and the screen texts. It also requests an ocrCertificateId, which every later upload and
 * the commit carry. Camera results return through onActivityResult under request codes 100 to 102.
 * uploadPhoto then decides whether submit is enabled. One dialog builder, reminderDialog, serves
 * every confirm, failure, template switch and retake, and handleReminderListener routes its
 * buttons.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider

import com.alibaba.android.arouter.launcher.ARouter
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.view.OptionsPickerView
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast
import com.gyf.immersionbar.ImmersionBar

import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.model.NewORCAuthBean
import egnc.moh.obdetia.nativeLib.utils.BitmapUtils
import egnc.moh.obdetia.nativeLib.utils.CameraCertificateManager
import egnc.moh.obdetia.nativeLib.view.EmailDialog
import egnc.moh.obdetia.nativeLib.view.IdentityCardView
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import egnc.moh.obdetia.nativeLib.viewmodel.EmailViewModel
import egnc.moh.obdetia.nativeLib.viewmodel.OCRViewModel
import egnc.moh.obdetia.scheme.LoginNative
import egnc.moh.obdetia.scheme.methods.showPermissionDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the IdentityCardViewListener of all three card views, and tells them apart only by the
 * reminder type each view passes in.
 */
class OCRRecognitionActivity : SceneActivity(), IdentityCardView.IdentityCardViewListener {

    /**
     * Holds the intent extra keys read in initData, the document type values compared against
     * mIDType, and the page id and name pairs used by RemindLogPageInfo for log events.
     */
    companion object {
        const val MEMBER_ID = "member_id"
        const val MEMBER_INFO = "member_info"
        const val COUNTRY = "country"
        const val CARD_NUMBER_NEW = "card_number_new"
        const val SHOW_AGREEMENT = "show_agreement"
        const val IS_REGISTER = "is_register"
        const val SUCCESS_TITLE = "successTitle"
        const val CARD_NUMBER = "card_number"
        const val ID_TYPE_NEW = "id_type_new"
        const val ID_TYPE = "id_type"
        const val LOG_TAG = "OCRRecognitionActivity_LOG"

        /**
         * These three values are the only mIDType values that setViewTxt and
         * handleTemplateCopywrite handle. Any other type leaves the texts at their layout defaults
         * and the template list empty.
         */
        const val TYPE_IC = "icNumber"
        const val TYPE_BIRTH = "birthCertificateId"
        const val TYPE_PASSPORT = "passport"

        /**
         * Each attention page has an id with spaces and a name with underscores, and both are
         * passed to LogReportUtils.
         */
        const val PAGE_ID_IC_ATTENTION_1 = "IC ocr attention 1"
        const val PAGE_NAME_IC_ATTENTION_1 = "IC_ocr_attention_1"
        const val PAGE_ID_IC_ATTENTION_2 = "IC ocr attention 2"
        const val PAGE_NAME_IC_ATTENTION_2 = "IC_ocr_attention_2"
        const val PAGE_ID_IC_ATTENTION_3 = "IC ocr attention 3"
        const val PAGE_NAME_IC_ATTENTION_3 = "IC_ocr_attention_3"

        const val PAGE_ID_BC_ATTENTION_1 = "BC ocr attention 1"
        const val PAGE_NAME_BC_ATTENTION_1 = "BC_ocr_attention_1"
        const val PAGE_ID_BC_ATTENTION_2 = "BC ocr attention 2"
        const val PAGE_NAME_BC_ATTENTION_2 = "BC_ocr_attention_2"

        const val PAGE_ID_PASSPORT_ATTENTION_1 = "passport ocr attention 1"
        const val PAGE_NAME_PASSPORT_ATTENTION_1 = "passport_ocr_attention_1"
        const val PAGE_ID_PASSPORT_ATTENTION_2 = "passport ocr attention 2"
        const val PAGE_NAME_PASSPORT_ATTENTION_2 = "passport_ocr_attention_2"

        /**
         * initLogParam assigns this to moduleId, and the reminder log calls pass it directly.
         */
        const val TOTAL_LOG_MODULE_ID = "Authentication"

    }

    /**
     * Its image always follows isChecked, because the click handler sets the image from the old
     * value and then flips the flag.
     */
    private lateinit var mCheckProtocolIv: ImageView//是否选中了协议
    private lateinit var mProtocolLl: LinearLayout//隐私协议
    private lateinit var mAuthAgreementTv: TextView//隐私协议文案显示
    private lateinit var mCardFrontView: IdentityCardView
    private lateinit var mCardBackView: IdentityCardView
    private lateinit var mCardHoldView: IdentityCardView
    private lateinit var mCardTv: TextView
    private lateinit var mHoldCardTv: TextView
    /**
     * lateinit, but initData always assigns it, with an empty fallback. initOCR replaces it with
     * the server's idNumber when no new ID type was passed in.
     */
    private lateinit var mCardNumber: String
    private lateinit var mMemberId: String
    private lateinit var mCountry: String
    private var successTitle: String? = null
    private lateinit var mSubmitLb: LoadingButton
    /**
     * Server document info from getNewOCRInfo. It stays null until the first successful response,
     * so until then getEventExtInfo reports an empty idValue.
     */
    private var mMemberInfo: NewORCAuthBean? = null
    /**
     * Only 0 is tested, in showPageByConfig; any other value keeps the protocol row visible.
     */
    private var mShowAgreement = 0//0-不显示协议
    private lateinit var mSwitchPassportTv: TextView
    /**
     * Set by uploadPhoto, so that the upload and certificate failure dialogs can retry, reset or
     * retake the same card.
     */
    private var mCurrentCardView: IdentityCardView? = null
    /**
     * Sent as agreement 1 or 0 in commitCertificate; submitting does not require it.
     */
    private var isChecked = false
    private var mRemiderDialog: PhotoRemiderDialog? = null
    /**
     * The document type behind the texts, the template list, each upload and the commit. initOCR
     * overwrites it from the server or from mIDTypeNew.
     */
    private var mIDType = TYPE_IC//默认为IC,passport,birthCertificate,IC
    /**
     * When non-empty, it wins over the server's idType in initOCR. The passport switch dialog sets
     * it to TYPE_PASSPORT.
     */
    private var mIDTypeNew: String = ""
    /**
     * Defaults to true. false makes commitCertificate request reset_certified_pwd_by_auth instead
     * of set_certified_pwd.
     */
    private var isRegister: Boolean = true
    private var isMemberForgetPwd = false
    private lateinit var mOcrVM: OCRViewModel
    /**
     * Replaced on every successful initOCR session response, for example after a passport or
     * template switch. Every upload and the commit send the current value.
     */
    private var mOcrCertificateId = ""
    //增加对templateType的兼容
    private lateinit var mCardTemplateLl: LinearLayout
    private lateinit var mCardTemplateTv: TextView
    private lateinit var mUploadPhotoTv: TextView
    /**
     * Both views sit inside the included v_type layout, so they are looked up through that view.
     */
    private lateinit var mTypeItemNameTv: TextView
    private lateinit var mTypeItemSelectAtv: AppCompatTextView
    //动态切换模版
    private var mOptionPicker:OptionsPickerView<String>? = null
    //模版列表
    private lateinit var mTemplateList:ArrayList<String>
    //当前的模版Type
    private var mCurrentTemplate = 0//0-旧模版，1-新模版
    /**
     * Passed as the first argument to openPasswordPage after a successful check.
     */
    private var mResetPwdNoLogin = false//是否是未登入时进行的密码重置
    /**
     * Parcelable read from the intent; only its gender is used, in showEmailDialog.
     */
    private var mMemberInfo2: MemberInfo? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_ocr_recognition
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF).fitsSystemWindows(true).init()
    }

    /**
     * initView calls initOCR, which needs mOcrVM and mMemberId, so these fields must be set first.
     * The ViewModel is scoped to this activity and built with the application factory.
     */
    override fun initData() {
        super.initData()
        successTitle = intent.getStringExtra(SUCCESS_TITLE)
        mShowAgreement = intent.getIntExtra(SHOW_AGREEMENT, 0)//默认隐私政策协议不显示
        // CARD_NUMBER_NEW takes precedence over CARD_NUMBER. If neither extra is present, the card
        // number becomes an empty string.
        mCardNumber = intent.getStringExtra(CARD_NUMBER_NEW) ?: intent.getStringExtra(CARD_NUMBER) ?: ""
        mIDTypeNew = intent.getStringExtra(ID_TYPE_NEW) ?: ""
        mIDType = intent.getStringExtra(ID_TYPE) ?: TYPE_IC
        mCountry = intent.getStringExtra(COUNTRY) ?: ""
        mMemberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mMemberInfo2 = intent.getParcelableExtra(MEMBER_INFO)
        isRegister = intent.getBooleanExtra(IS_REGISTER, true)
        // These two flags are read with literal keys rather than companion constants; both default
        // to false.
        isMemberForgetPwd = intent.getBooleanExtra("isMemberForgetPwd",false)
        mResetPwdNoLogin = intent.getBooleanExtra("resetPwdNoLogin",false)
        EvydLog.d(LOG_TAG,"input mResetPwdNoLogin:$mResetPwdNoLogin")
        mOcrVM = ViewModelProvider(this,ViewModelProvider.AndroidViewModelFactory(App.app)).get(OCRViewModel::class.java)
        initLogParam()
    }

    /**
     * Also called after each successful info response. Both values are constants, so repeating the
     * call changes nothing.
     */
    private fun initLogParam() {
        realPageName = "app-ucenter-OCR_Recogition"
        moduleId = TOTAL_LOG_MODULE_ID
    }

    /**
     * The template views must be bound before initOCR, because its success callback calls
     * setViewTxt, which writes to them.
     */
    override fun initView() {
        super.initView()
        mCheckProtocolIv = findViewById(R.id.iv_check_protocol)
        mCardFrontView = findViewById(R.id.view_front_identity)
        mCardBackView = findViewById(R.id.view_back_identity)
        mCardHoldView = findViewById(R.id.view_hold_identity)
        mProtocolLl = findViewById(R.id.ll_protocol)
        mCardTv = findViewById(R.id.tv_identify_card)
        mHoldCardTv = findViewById(R.id.tv_hold_card)
        mSubmitLb = findViewById(R.id.lb_submit)
        mAuthAgreementTv = findViewById(R.id.tv_auth_agreement)
        mSwitchPassportTv = findViewById(R.id.tv_switch_passport)
        //赋值
        handleSelectTemplateView()
        //获取ocr授权信息
        initOCR(isFirstEnter = true)
    }
    //处理模版选择View
    private fun handleSelectTemplateView(){
        mCardTemplateLl = findViewById(R.id.ll_card_template)
        mCardTemplateTv = findViewById(R.id.tv_card_template)
        mUploadPhotoTv = findViewById(R.id.tv_upload_photos)
        val mTypeV:View = findViewById(R.id.v_type)
        mTypeItemNameTv = mTypeV.findViewById(R.id.type_tv_item_name)
        mTypeItemSelectAtv = mTypeV.findViewById(R.id.type_et_type_select)
    }

    /**
     * Registers every click handler and then applies the agreement config. The protocol, passport
     * and template views are bound in initView, and these handlers need them.
     */
    override fun setListener() {
        super.setListener()
        viewContainer.toolbar.setNavigationOnClickListener {
            uploadClickEvent("navBack", getEventExtInfo())
            finish()
        }
        //获取验证方式的初始值登记
        CameraCertificateManager.getInstance().fetchData()
        // The manager gets the country only after fetchData has been called on it.
        CameraCertificateManager.getInstance().mCountry = mCountry
        mCheckProtocolIv.setOnClickListener {
            if (isChecked) {
                mCheckProtocolIv.setImageResource(R.mipmap.ic_protocol_unchecked)
            } else {
                mCheckProtocolIv.setImageResource(R.mipmap.ic_protocol_checked)
            }
            isChecked = !isChecked
        }
        // Submit only opens the CONFIRM dialog. The commit itself starts from that dialog's right
        // button, through handleCommitParams.
        mSubmitLb.setOnClickListener {
            clickEvent("submit")
            reminderDialog(DialogType.CONFIRM)
        }
        // All three views report to this activity, which makes onFirstClick, onTakePhotoClick and
        // onRefreshClick shared across cards.
        mCardFrontView.mIdentityCardViewListener = this
        mCardBackView.mIdentityCardViewListener = this
        mCardHoldView.mIdentityCardViewListener = this
        //切换护照的点击监听
        mSwitchPassportTv.setOnClickListener {
            // Left button: switch to passport. Right button: keep IC, which only closes the
            // dialog.
            SimpleDialog.Builder().markResource(-1)
                .content(ResourceManager.getString(this, R.string.switch_card_desc))
                .customView(
                    R.layout.view_switch_passport_content,
                    ContentInflateListener()
                )
                .leftOpt(
                    object : SimpleDialog.SimpleDialogListener {
                        // Existing photos are cleared because the passport uses different cards.
                        // Setting mIDTypeNew too keeps initOCR from replacing the passport type
                        // with the server's idType.
                        override fun onClick() {
                            //切换为护照认证并重新获取授权信息
                            mIDTypeNew = TYPE_PASSPORT
                            mIDType = TYPE_PASSPORT
                            resetIdentifyCards()
                            initOCR()
                        }
                    },
                    ResourceManager.getString(this, R.string.auth_with_passport),
                    SimpleDialog.TypeButton.DEFAULT_SOLID
                )
                .rightOpt(
                    object : SimpleDialog.SimpleDialogListener {
                        override fun onClick() {
                            //继续使用IC，无需处理
                        }
                    },
                    ResourceManager.getString(this, R.string.continue_with_ic),
                    SimpleDialog.TypeButton.DEFAULT_CORNER
                )
                .setOrientation(SimpleDialog.TypeOrientation.TYPE_vertical)
                .build()
                .show(supportFragmentManager, "switch_passport")
            // Logged when the dialog opens, not when an option is chosen.
            clickEvent("I do not have an Identity Card")
        }
        //选择模版信息，点击弹出选择器
        mTypeItemSelectAtv.setOnClickListener {
            // The picker is built on the first click and reused. Later clicks only reselect the
            // current index and show it.
            if (null == mOptionPicker){
                mOptionPicker = OptionsPickerBuilder(this) { options1, _, _, _ ->
                    //判断是否要刷新界面
                    if (mCurrentTemplate != options1){
                        // Choosing the index that is already active does nothing; another index
                        // goes through handleSwitchTemplate.
                        handleSwitchTemplate(options1)
                    }
                }
                .setLayoutRes(R.layout.option_pickerview_custom) {
                    //下面的代码时处理弹出层的事件
                    val mCancelConfig = it.findViewById<TextView>(R.id.tv_cancel)
                    // The custom layout has its own cancel and confirm texts. Confirm calls
                    // returnData, which fires the select callback above with the chosen index, and
                    // then dismisses.
                    val mConfirmConfig = it.findViewById<TextView>(R.id.tv_confirm)
                    mCancelConfig.text = ResourceManager.getString(this,R.string.cancel)
                    mConfirmConfig.text = ResourceManager.getString(this,R.string.confirm)
                    mCancelConfig.setOnClickListener {
                        mOptionPicker?.dismiss()
                    }
                    mConfirmConfig.setOnClickListener {
                        mOptionPicker?.returnData()
                        mOptionPicker?.dismiss()
                    }
                }
                .setTypeface(Typeface.DEFAULT)
                .build()
                //添加数据
                mOptionPicker!!.setPicker(mTemplateList)
            }
            // Preselects the active template, so the wheel opens on 0 (old) or 1 (new).
            mOptionPicker!!.setSelectOptions(mCurrentTemplate)
            mOptionPicker!!.show()
        }
        //控制界面的显示
        showPageByConfig()
    }
    //设置渲染的文本信息
    @SuppressLint("StringFormatInvalid")
    private fun setViewTxt(){
        // Runs after each successful info response. It hides the passport switch first, so that
        // only the IC branch shows it. mCardBackView is only ever hidden here, never shown again.
        // Each branch also picks the reminder types that map to camera request codes.
        mSwitchPassportTv.visibility = View.GONE
        when(mIDType){
            //IC card
            TYPE_IC->{
                // IC starts on the old template types; updateCardType later swaps these for the
                // _NEW types.
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_1)
                mCardBackView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_2)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_3)
                // mCardNumber fills the format argument, and it may be the server's idNumber.
                mCardTv.text = ResourceManager.getString(this,R.string.take_ic_card_313,mCardNumber)
                mHoldCardTv.text = ResourceManager.getString(this,R.string.holde_ic_card_313)
                mCardFrontView.setPhotoText(ResourceManager.getString(this,R.string.ocr_front_ic_tips_313))
                mCardBackView.setPhotoText(ResourceManager.getString(this,R.string.ocr_back_ic_tips_313))
                mSwitchPassportTv.visibility = View.VISIBLE
                mSwitchPassportTv.text = ResourceManager.getString(this,R.string.ocr_switch_passport)
                //多套模版
                mCardTemplateLl.visibility = View.VISIBLE
                mCardTemplateTv.text = ResourceManager.getString(this,R.string.using_card_ic_tip,mCardNumber)
                mTypeItemNameTv.text = ResourceManager.getString(this,R.string.select_ic_version)
                mTypeItemSelectAtv.text = ResourceManager.getString(this,R.string.old_ic_template)
                mCardHoldView.setPhotoText(ResourceManager.getString(this,R.string.ocr_hold_ic))
            }
            //birth card
            TYPE_BIRTH->{
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_1)
                mCardBackView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_2)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_3)
                mCardTv.text = ResourceManager.getString(this,R.string.take_birth_card_313,mCardNumber)
                mHoldCardTv.text = ResourceManager.getString(this,R.string.holde_birth_card_313)
                mCardFrontView.setPhotoText(ResourceManager.getString(this,R.string.ocr_front_birth_tips_313))
                mCardBackView.setPhotoText(ResourceManager.getString(this,R.string.ocr_back_birth_tips))
                // A birth certificate needs only the front and holding photos, so the back card is
                // hidden.
                mCardBackView.visibility = View.GONE
                //多套模版
                mCardTemplateLl.visibility = View.VISIBLE
                mCardTemplateTv.text = ResourceManager.getString(this,R.string.using_card_birth_tip,mCardNumber)
                mTypeItemNameTv.text = ResourceManager.getString(this,R.string.select_birth_version)
                mTypeItemSelectAtv.text = ResourceManager.getString(this,R.string.old_birth_template)
                mCardHoldView.setPhotoText(ResourceManager.getString(this,R.string.ocr_hold_birth))
            }
            //passport
            TYPE_PASSPORT->{
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Passport_1)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Passport_2)
                mCardTv.text = ResourceManager.getString(this,R.string.take_passport_card_313,mCardNumber)
                mHoldCardTv.text = ResourceManager.getString(this,R.string.holde_passport_card_313)
                mCardFrontView.setPhotoText(ResourceManager.getString(this,R.string.ocr_front_passport_tips_313))
                // A passport has no template choice, so the template row is hidden and the picker
                // cannot be opened.
                mCardBackView.visibility = View.GONE
                //多套模版
                mCardTemplateLl.visibility = View.GONE
                mCardHoldView.setPhotoText(ResourceManager.getString(this,R.string.ocr_hold_passport))
            }
        }
        //处理模版信息
        handleTemplateCopywrite()
    }

    /**
     * Only hides the protocol row, when mShowAgreement is 0; the three texts are set in every
     * case.
     */
    private fun showPageByConfig() {
        if (mShowAgreement == 0){
            //不展示
            mProtocolLl.visibility = View.GONE
        }
        mAuthAgreementTv.text = ResourceManager.getString(this,R.string.ocr_protocol)
        mSubmitLb.text = ResourceManager.getString(this,R.string.submit)
        mUploadPhotoTv.text = ResourceManager.getString(this,R.string.upload_photos)
    }

    //模版的列表信息
    private fun handleTemplateCopywrite(){
        // Rebuilt on each setViewTxt call. Index 0 is the old template and 1 the new one, matching
        // mCurrentTemplate and updateCardType. Passport leaves the list empty.
        mTemplateList = ArrayList()
        if (mIDType == TYPE_IC){
            //对应ic的模版
            mTemplateList.add(ResourceManager.getString(this,R.string.old_ic_template))
            mTemplateList.add(ResourceManager.getString(this,R.string.new_ic_template))
        }else if (mIDType == TYPE_BIRTH){
            mTemplateList.add(ResourceManager.getString(this,R.string.old_birth_template))
            mTemplateList.add(ResourceManager.getString(this,R.string.new_birth_template))
        }

    }

    /**
     * The camera route returns the saved file path in the "photo" extra. The request code picks
     * the card: 100 front, 101 back, 102 holding. A missing path or any other code, including -1,
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val path = data?.getStringExtra("photo")
        if (path != null) {
            val bitmap = BitmapFactory.decodeFile(path)
            when (requestCode) {
                100 -> {
                    // The preview path is set before the upload, so imagePath is already filled
                    // when handleCommitOpt checks it after a successful upload.
                    mCardFrontView.setResourceView(path)
                    uploadPhoto(mCardFrontView,bitmap!!)
                }
                101 -> {
                    mCardBackView.setResourceView(path)
                    uploadPhoto(mCardBackView,bitmap!!)
                }
                102 -> {
                    mCardHoldView.setResourceView(path)
                    uploadPhoto(mCardHoldView,bitmap!!)
                }
            }
        }
    }

    /**
     * Cancels any reminder dialog that is still open, so only one exists, and falls back to IC_1
     * for a null type. Its confirm button goes to onTakePhotoClick with the dialog's type.
     */
    override fun onFirstClick(reminderType: PhotoRemiderDialog.PhotoReminderType?) {
        mRemiderDialog?.cancel()
        mRemiderDialog = PhotoRemiderDialog(this)
        mRemiderDialog?.setReminderType(reminderType ?: PhotoRemiderDialog.PhotoReminderType.IC_1)
            ?.setReminderListener(object : PhotoRemiderDialog.OnClickListener {
                override fun onClick(reminderType: PhotoRemiderDialog.PhotoReminderType) {
                    //打开相机
                    onTakePhotoClick(reminderType)
                }
            })?.show()
    }


    /**
     * Looks up the page name and id for the type and logs an "OK" click. A type with no
     * RemindLogPageInfo entry gives null for both.
     */
    private fun uploadReminderConfirmClickEvent(reminderType: PhotoRemiderDialog.PhotoReminderType){
        val pageId = RemindLogPageInfo.getPageIdByType(reminderType)
        val pageName = RemindLogPageInfo.getPageNameByType(reminderType)
        LogReportUtils.getInstance().addClickLog(
            pageName,"OK",pageId, TOTAL_LOG_MODULE_ID, HashMap(), HashMap()
        )
    }

    /**
     * Does nothing for a null type; otherwise logs a display event under the attention page that
     * matches the type.
     */
    private fun uploadReminderDisplayEvent(reminderType: PhotoRemiderDialog.PhotoReminderType?){
        reminderType?.let {
            val pageId = RemindLogPageInfo.getPageIdByType(it)
            val pageName = RemindLogPageInfo.getPageNameByType(it)
            LogReportUtils.getInstance().addDisplayLog(
                pageName, pageId,
                null, TOTAL_LOG_MODULE_ID, HashMap(), HashMap()
            )
        }
    }

    /**
     * Logs the click first. With camera permission already granted, it goes straight to the
     * camera; otherwise it asks first and routes to the granted or denied handler.
     */
    override fun onTakePhotoClick(reminderType: PhotoRemiderDialog.PhotoReminderType?) {
        clickEvent(getClickTitle(reminderType!!,false))
        if (PermissionUtils.isGranted(Manifest.permission.CAMERA)){
            onTakePhotoClickGranted(reminderType, this)
        }else{
            showPermissionDialog("camera") { granted ->
                if (granted) {
                    onTakePhotoClickGranted(reminderType, this)
                } else {
                    onTakePhotoClickDenied(this)
                }
            }
        }
    }

    /**
     * Re-reads the camera permission when it logs, so the event records the state after the dialog
     * closed. Then it tells the user to enable the permission in settings.
     */
    internal fun onTakePhotoClickDenied(activity: OCRRecognitionActivity) {
        val eventExtInfo = activity.getEventExtInfo()
        eventExtInfo["camera_permission"] = PermissionUtils.isGranted(Manifest.permission.CAMERA)
        activity.uploadClickEvent("permission-deny", eventExtInfo)
        EvydToast.showShort(ResourceManager.getString(activity,R.string.open_permission_to_set))
    }

    /**
     * Starts the camera route for a result. The request code comes from the type: for example,
     * IC_2_NEW maps to 101, so the photo lands on the back card in onActivityResult.
     */
    internal fun onTakePhotoClickGranted(type: PhotoRemiderDialog.PhotoReminderType, activity: OCRRecognitionActivity) {
        ARouter.getInstance().build("/main/camera")
            .withSerializable("reminder_type",type)
            .navigation(activity,activity.getRequestCodeByType(type))
    }

    /**
     * 重拍
     */
    override fun onRefreshClick(reminderType: PhotoRemiderDialog.PhotoReminderType?) {
        // A null type does nothing. Otherwise it logs, for example, "frontRefresh" and shows
        // RETAKE_PHOTO, whose right button calls onTakePhotoClick with the same type. The old
        // photo stays until a new result arrives.
        reminderType?.let {
            clickEvent(getClickTitle(it,true))
            reminderDialog(DialogType.RETAKE_PHOTO,callback = { onTakePhotoClick(it) })
        }
    }

    /**
     * 打开相机的requestCode
     *
     * @param reminderType
     * @return
     */
    internal fun getRequestCodeByType(reminderType: PhotoRemiderDialog.PhotoReminderType?): Int= when(reminderType){
        // Front types map to 100, back types to 101 and holding types to 102; anything else gives
        // -1. The codes must match the branches in onActivityResult.
        PhotoRemiderDialog.PhotoReminderType.IC_1,PhotoRemiderDialog.PhotoReminderType.Birth_1
            ,PhotoRemiderDialog.PhotoReminderType.Passport_1,PhotoRemiderDialog.PhotoReminderType.IC_1_NEW
            ,PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW->{
            100
        }
        PhotoRemiderDialog.PhotoReminderType.IC_2,PhotoRemiderDialog.PhotoReminderType.Birth_2
            ,PhotoRemiderDialog.PhotoReminderType.IC_2_NEW->{
            101
        }
        PhotoRemiderDialog.PhotoReminderType.IC_3,PhotoRemiderDialog.PhotoReminderType.Birth_3
            ,PhotoRemiderDialog.PhotoReminderType.Passport_2,PhotoRemiderDialog.PhotoReminderType.IC_3_NEW
            ,PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW-> {
            102
        }
        else->{
            -1
        }
    }

    //=====================提交检查
    private fun reminderDialog(type: DialogType, isCommit: Boolean = false,callback:()->Unit = {}) {
        // Six parallel when expressions pick the icon, title, content, button texts and button
        // styles for each type. Because they are exhaustive expressions over the enum, a new
        // DialogType fails to compile until every one of them covers it. Only CONFIRM logs a
        // display event and has no title.
        val mIcon = when (type){
            DialogType.CONFIRM->{
                //加强打点
                LogReportUtils.getInstance()
                    .addSkimLog(pageRoute, null, pageId, "ocr_double_confirm_display", moduleId
                        , null, getEventExtInfo())
                R.mipmap.dialog_authen_icon
            }
            DialogType.UPLOAD->{
                R.mipmap.ic_ocr_failed
            }
            DialogType.CERTIFICATE->{
                R.mipmap.ic_ocr_failed
            }
            DialogType.SWITCH_TEMPLATE->{
                R.mipmap.ic_ocr_change_template
            }
            DialogType.RETAKE_PHOTO->{
                R.mipmap.ic_retake_photo
            }
        }
        val mTitle = when(type){
            DialogType.CONFIRM->{
                null
            }
            DialogType.UPLOAD->{
                ResourceManager.getString(this,R.string.upload_failed)
            }
            DialogType.CERTIFICATE->{
                ResourceManager.getString(this,R.string.certification_failed)
            }
            DialogType.SWITCH_TEMPLATE->{
                ResourceManager.getString(this,R.string.change_template_version)
            }
            DialogType.RETAKE_PHOTO->{
                ResourceManager.getString(this,R.string.retake_photo)
            }
        }
        val mContent = when(type){
            DialogType.CONFIRM->{
                ResourceManager.getString(this,R.string.submit_ocr_info)
            }
            DialogType.UPLOAD->{
                ResourceManager.getString(this,R.string.upload_failed_tips_313)
            }
            DialogType.CERTIFICATE->{
                ResourceManager.getString(this,R.string.certification_failed_tips_313)
            }
            DialogType.SWITCH_TEMPLATE->{
                ResourceManager.getString(this,R.string.change_template_version_desc)
            }
            DialogType.RETAKE_PHOTO->{
                ResourceManager.getString(this,R.string.retake_photo_desc)
            }
        }
        // Every type except CONFIRM uses cancel on the left; CONFIRM uses back.
        val mLeftTxt = when (type){
            DialogType.CONFIRM->{
                ResourceManager.getString(this,R.string.back)
            }
            DialogType.UPLOAD->{
                ResourceManager.getString(this,R.string.cancel)
            }
            DialogType.CERTIFICATE->{
                ResourceManager.getString(this,R.string.cancel)
            }
            DialogType.SWITCH_TEMPLATE->{
                ResourceManager.getString(this,R.string.cancel)
            }
            DialogType.RETAKE_PHOTO->{
                ResourceManager.getString(this,R.string.cancel)
            }
        }
        val mRightTxt = when (type){
            DialogType.CONFIRM->{
                ResourceManager.getString(this,R.string.confirm)
            }
            DialogType.UPLOAD->{
                ResourceManager.getString(this,R.string.try_again)
            }
            DialogType.CERTIFICATE->{
                ResourceManager.getString(this,R.string.try_again)
            }
            DialogType.SWITCH_TEMPLATE->{
                ResourceManager.getString(this,R.string.change)
            }
            DialogType.RETAKE_PHOTO->{
                ResourceManager.getString(this,R.string.retake)
            }
        }
        val mLeftStyle:SimpleDialog.TypeButton = when(type){
            DialogType.CONFIRM->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
            DialogType.UPLOAD->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
            DialogType.CERTIFICATE->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
            DialogType.SWITCH_TEMPLATE->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
            DialogType.RETAKE_PHOTO->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
        }
        // CONFIRM gives its right button DEFAULT_CORNER, like the left; every other type uses
        // DEFAULT_SOLID on the right.
        val mRightStyle:SimpleDialog.TypeButton = when(type){
            DialogType.CONFIRM->{
                SimpleDialog.TypeButton.DEFAULT_CORNER
            }
            DialogType.UPLOAD->{
                SimpleDialog.TypeButton.DEFAULT_SOLID
            }
            DialogType.CERTIFICATE->{
                SimpleDialog.TypeButton.DEFAULT_SOLID
            }
            DialogType.SWITCH_TEMPLATE->{
                SimpleDialog.TypeButton.DEFAULT_SOLID
            }
            DialogType.RETAKE_PHOTO->{
                SimpleDialog.TypeButton.DEFAULT_SOLID
            }
        }

        //building
        SimpleDialog.Builder().title(mTitle).content(mContent)
            .leftOpt(object : SimpleDialog.SimpleDialogListener {
                // The left button never gets the callback, so only the right button can run a
                // retake or a template switch.
                override fun onClick() {
                    handleReminderListener(type, true, isCommit)
                }
            }, mLeftTxt, mLeftStyle)
            .rightOpt(object : SimpleDialog.SimpleDialogListener {
                // isCommit and the callback are passed through unchanged, so the listener can tell
                // a failed commit from a failed photo upload.
                override fun onClick() {
                    handleReminderListener(type, false, isCommit,callback)
                }
            }, mRightTxt, mRightStyle)
            .markResource(mIcon)
            .build().show(supportFragmentManager, "simpleDialog")
    }

    /**
     * Routes a dialog button by type and side (isLeft true is the left button).
     */
    private fun handleReminderListener(type: DialogType, isLeft: Boolean, isCommit: Boolean,callback:()->Unit = {}){
        when (type) {
            DialogType.CONFIRM -> {
                if (!isLeft) {
                    clickEvent("ocr_double_confirm_confirm")
                    handleCommitParams()
                }else{
                    clickEvent("ocr_double_confirm_back")
                }
            }
            // isCommit is true when the commit failed, so the right button retries
            // commitCertificate. Otherwise a photo upload failed: the right button re-uploads the
            // same card's bitmap, and the left button clears the card.
            DialogType.UPLOAD -> {
                if (isCommit){
                    if (!isLeft) {
                        //重新提交认证
                        commitCertificate()
                    }
                }else{
                    if (!isLeft) {
                        uploadPhoto(mCurrentCardView!!,mCurrentCardView?.getBitmap()!!)
                    }else{
                        mCurrentCardView?.reset()
                    }
                }
            }
            // The card is reset whichever button is pressed. The right button then reopens the
            // camera for that card's reminder type.
            DialogType.CERTIFICATE -> {
                // 直接重拍
                mCurrentCardView?.reset()
                if (!isLeft) {
                    onTakePhotoClick(mCurrentCardView?.mRemiderType)
                }
            }
            // Both types run their callback on the right button only; the left button just closes
            // the dialog.
            DialogType.SWITCH_TEMPLATE,DialogType.RETAKE_PHOTO->{
                if (!isLeft) {
                    callback()
                }
            }
        }
    }

    /**
     * The reminder dialog is cancelled and dropped, so it is not left attached to the destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRemiderDialog?.cancel()
        mRemiderDialog = null
    }

    override fun title(): String {
        return ResourceManager.getString(this,R.string.ocr_recognition)
    }

    //=========网络请求==============
    //调用初始化OCR前置接口;isFirstEnter 判断是否是第一次进入的
    private fun initOCR(successListener:()->Unit = {},isFirstEnter:Boolean = false) {
        // Starts two requests at once and shows the loading state. The session request reads
        // mIDType at call time, before the info response may change it, so on first entry it uses
        // the intent's ID_TYPE. Only the session response restores the content view.
        // successListener runs only when that response succeeds.
        viewContainer.multiStateView.setMode(0)
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        //获取最新的ocr证件信息
        mOcrVM.getNewOCRInfo(mMemberId).observe(this, SimpleObserverFactory.wrap { newOCRBean->
            if (newOCRBean != null && newOCRBean.isSuccess){
                //对证件类型进行重新赋值
                mMemberInfo = newOCRBean.data
                // Example: with mIDTypeNew empty and a server idType of "birthCertificateId", both
                // the type and the card number come from the server. With mIDTypeNew "passport",
                // the type is passport and mCardNumber keeps its earlier value.
                if (mIDTypeNew.isEmpty()){
                    mIDType = mMemberInfo?.idType ?: TYPE_IC
                    mCardNumber = mMemberInfo?.idNumber ?: ""
                }else{
                    mIDType = mIDTypeNew
                }
                //给界面赋值信息
                setViewTxt()
                //修改后更新打点
                initLogParam()
                // On first entry the skim event is logged here, once the type and the info are
                // known; see initSkimEvent.
                if (isFirstEnter){
                    initSkimEventSelf()
                }
            }
        })
        mOcrVM.initOCR(mMemberId,mIDType,mCurrentTemplate).observe(this, SimpleObserverFactory.wrap { mBean ->
            viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
            if (mBean.isSuccess){
                // The session id is read from the "ocrCertificateId" key of the response map and
                // cast to String.
                mOcrCertificateId = mBean.data!!["ocrCertificateId"] as String
                successListener()
            }
        })
    }
    //获取图片类型的key值
    private fun getImageType(reminderType: PhotoRemiderDialog.PhotoReminderType):String{
        // Gives the imgType key sent with each upload. The _NEW types share their old
        // counterpart's key. Types without a case, such as Birth_2_NEW, give "".
        return when(reminderType){
            PhotoRemiderDialog.PhotoReminderType.IC_1,
            PhotoRemiderDialog.PhotoReminderType.IC_1_NEW->{
                "ic_front"
            }
            PhotoRemiderDialog.PhotoReminderType.Birth_1,
            PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW->{
                "birth_certificate_front"
            }
            PhotoRemiderDialog.PhotoReminderType.Passport_1->{
                "passport_front"
            }
            PhotoRemiderDialog.PhotoReminderType.IC_2,
            PhotoRemiderDialog.PhotoReminderType.IC_2_NEW->{
                "ic_back"
            }
            PhotoRemiderDialog.PhotoReminderType.Birth_2->{
                "birth_certificate_back"
            }
            PhotoRemiderDialog.PhotoReminderType.IC_3,
            PhotoRemiderDialog.PhotoReminderType.IC_3_NEW->{
                "ic_handheld"
            }
            PhotoRemiderDialog.PhotoReminderType.Birth_3,
            PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW->{
                "birth_certificate_handheld"
            }
            PhotoRemiderDialog.PhotoReminderType.Passport_2->{
                "passport_handheld"
            }
            else->{
                ""
            }
        }
    }

    /**
     * Records the card for the failure dialogs, scales the bitmap, saves it to a file and uploads
     * it with the current type and session id. Old birth front and back are scaled to 400 px wide:
     * a 1600 px wide photo gets scale 0.25. Birth_1_NEW is scaled to 700 px wide. Everything else
     * is scaled to 400 px tall: a 3000 px tall photo gets scale about 0.133.
     */
    private fun uploadPhoto(cardView: IdentityCardView,bitmap: Bitmap){
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        mCurrentCardView = cardView
        val scale = when(cardView.mRemiderType){
            PhotoRemiderDialog.PhotoReminderType.Birth_1,PhotoRemiderDialog.PhotoReminderType.Birth_2->{
                400f / bitmap.width
            }
            PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW->{
                700f / bitmap.width
            }
            else->{
                400f /bitmap.height
            }
        }
        // Both axes use the same factor, so the aspect ratio is kept. The last argument asks
        // ImageUtils to recycle the source bitmap.
        val mCompressBitmap=ImageUtils.compressByScale(bitmap,scale,scale,true)
        //保存到本地，返回文件路径
        val path = BitmapUtils.saveBitmap2File(mCompressBitmap!!)
        //图片类型
        val imgType = getImageType(cardView.mRemiderType!!)
        mOcrVM.uploadPhoto(mIDType,imgType,mMemberId,mOcrCertificateId,path).observe(this, SimpleObserverFactory.wrap { mBean ->
            viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
            if (mBean.isSuccess){
                val map = mBean?.data!!
                // Only an explicit 0 counts as a rejection and opens CERTIFICATE. A missing
                // isValid, or a value such as 1, passes and re-checks the submit button.
                val isValid = map["isValid"] as Int?
                if (isValid == null || isValid != 0){
                    handleCommitOpt()
                }else{
                    //提示验证不通过
                    reminderDialog(DialogType.CERTIFICATE)
                }
            }else{
                //弹出提示
                reminderDialog(DialogType.UPLOAD)
            }
        })
    }

    /**
     * A card counts as done if it is hidden or has an imagePath. Example: for a passport the back
     * card is hidden, so front and holding photos enable submit. The front check assigns the flag
     * directly, so it must stay first.
     */
    private fun handleCommitOpt(){
        //判断是否所有要拍摄的框已经赋值；控件不可见时视为已赋值
        var isEnabled = true
        if (mCardFrontView.visibility != View.GONE){
            isEnabled = !TextUtils.isEmpty(mCardFrontView.imagePath)
        }
        if (mCardBackView.visibility != View.GONE){
            if (TextUtils.isEmpty(mCardBackView.imagePath)){
                isEnabled = false
            }
        }
        if (mCardHoldView.visibility != View.GONE){
            if (TextUtils.isEmpty(mCardHoldView.imagePath)){
                isEnabled = false
            }
        }
        //控制按钮是否可用
        mSubmitLb.setEnable(isEnabled)
    }

    /**
     * Returns true if any visible card already has a photo. It decides whether a template switch
     * needs confirmation, because switching clears the photos.
     */
    private fun isHaveUploadPhotos():Boolean{
        var mFlag = false
        if (mCardFrontView.visibility != View.GONE){
            mFlag = !TextUtils.isEmpty(mCardFrontView.imagePath)
        }
        if (mCardBackView.visibility != View.GONE){
            if (!TextUtils.isEmpty(mCardBackView.imagePath)){
                mFlag = true
            }
        }
        if (mCardHoldView.visibility != View.GONE){
            if (!TextUtils.isEmpty(mCardHoldView.imagePath)){
                mFlag = true
            }
        }
        return mFlag
    }

    /**
     * If photos exist, it asks first, and after the new session succeeds it clears the cards and
     * applies the template. With no photos, it switches directly.
     */
    private fun handleSwitchTemplate(option: Int){
        //提示用户模版的选择会刷新界面的
        if (isHaveUploadPhotos()){
            reminderDialog(DialogType.SWITCH_TEMPLATE,callback = {
                initOCRWithTemplate(option) {
                    resetIdentifyCards()
                    updateCardType(option)
                }
            })
        }else{
            initOCRWithTemplate(option) { updateCardType(option) }
        }
    }

    /**
     * mCurrentTemplate is set before initOCR, so the session request carries the new index.
     * previous is restored if successListener has not run by the time initOCR returns.
     */
    private fun initOCRWithTemplate(option: Int, successListener: () -> Unit) {
        val previous = mCurrentTemplate
        var done = false
        mCurrentTemplate = option
        initOCR(successListener = { done = true; successListener() })
        if (!done) mCurrentTemplate = previous
    }



    /**
     * Resets a card only if it is visible and holds a photo; other cards are left alone.
     */
    private fun resetIdentifyCard(identityCardView: IdentityCardView){
        if (identityCardView.visibility != View.GONE){
            if (!TextUtils.isEmpty(identityCardView.imagePath)){
                identityCardView.reset()
            }
        }
    }

    /**
     * Clears every card's photo, used before the passport switch and after a confirmed template
     * switch.
     */
    fun resetIdentifyCards(){
        resetIdentifyCard(mCardFrontView)
        resetIdentifyCard(mCardBackView)
        resetIdentifyCard(mCardHoldView)
    }

    /**
     * Stores the index and the selector label, then sets the reminder types for the chosen
     * template. Any type other than IC takes the birth branch, and that branch sets no back type
     * because the birth back card is hidden.
     */
    fun updateCardType(option: Int){
        mCurrentTemplate = option
        mTypeItemSelectAtv.text = mTemplateList[option]
        if (option == 0){
            //旧的模版
            if (mIDType == TYPE_IC) {
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_1)
                mCardBackView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_2)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_3)
            }else{
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_1)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_3)
            }
        }else{
            //新模版
            if (mIDType == TYPE_IC){
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_1_NEW)
                mCardBackView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_2_NEW)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.IC_3_NEW)
            }else{
                mCardFrontView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW)
                mCardHoldView.setReminderType(PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW)
            }
        }
    }

    /**
     * The confirm dialog's right button commits directly.
     */
    private fun handleCommitParams(){
        commitCertificate()
    }

    /**
     * The dialog gets the member id, the profile picture link and the gender. Its result saves the
     * email first, and the commit follows only if the save succeeds.
     */
    private fun showEmailDialog() {
        EmailDialog(this)
            .configData(
                mMemberId,
                "",
                mMemberInfo?.profilePicLink ?: "",
                mMemberInfo2?.gender ?: ""
            )
            .setOnResultListener(object : EmailDialog.OnResultListener{
                override fun onResult(email: String) {
                    //先提交邮箱，再提交认证信息
                    submitEmail(email)
                }
            })
            .show()
    }

    //提交邮箱
    private fun submitEmail(email: String){
        // The commit runs only when the HTTP call succeeds, the body code is 0 and data is true.
        // Otherwise the server msg is shown if present, else a poor-network toast. A network
        // failure shows the poor-network toast too.
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        EmailViewModel().saveEmail(mMemberId,email).enqueue(object : Callback<BaseBean<Boolean>> {
            override fun onResponse(call: Call<BaseBean<Boolean>>, response: Response<BaseBean<Boolean>>) {
                viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
                if (response.isSuccessful){
                    val mBean = response.body()
                    if (mBean != null && mBean.code == 0 && mBean.data == true){
                        commitCertificate()
                        return
                    }
                    mBean?.msg?.let {
                        EvydToast.showShort(it)
                        return
                    }
                }
                EvydToast.showShort(
                    ResourceManager.getString(EvydEnvironment.getApp(),egnc.moh.base.R.string.network_poor))
            }

            override fun onFailure(call: Call<BaseBean<Boolean>>, t: Throwable) {
                viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
                EvydToast.showShort(
                    ResourceManager.getString(EvydEnvironment.getApp(),egnc.moh.base.R.string.network_poor))
            }
        })
    }



    //提交真实性验证
    private fun commitCertificate() {
        // The loading state is shown on the submit button, not the whole page. The agreement is 1
        // if the protocol box is ticked, otherwise 0.
        val agreement = if (isChecked) 1 else 0
        //真实性验证的时候需要正在加载中展示
        mSubmitLb.startLoading()
        mOcrVM.commitCertificate(mIDType,agreement,mMemberId,mOcrCertificateId).observe(this, SimpleObserverFactory.wrap { mBean->
            mSubmitLb.stopLoading()
            uploadResponseEvent("submit", getEventExtInfo(), mBean)

            if (mBean.isSuccess){
                val map = mBean.data!!

                // Status 2 means the check passed. Any other or missing status, or a failed
                // response, opens UPLOAD with isCommit, whose right button retries the commit.
                val status = map["status"] as Int?
                //2-表示验证通过；其他-验证不通过
                if (status != null && status == 2){
                    // This code only produces two request types. Example: isRegister true gives
                    // set_certified_pwd with successTitle as the title, which may be null; false
                    // gives reset_certified_pwd_by_auth with reset_success_tips.
                    var requestType = "set_certified_pwd"
                    if (!isRegister) requestType = "reset_certified_pwd_by_auth"
                    val logTitle = when (requestType) {
                        "set_certified_pwd" -> {
                            successTitle
                        }
                        "reset_certified_pwd_by_old_pwd" -> {
                            ResourceManager.getString(this,R.string.change_success_tips)
                        }
                        else -> {
                            ResourceManager.getString(this,R.string.reset_success_tips)
                        }
                    }

                    //开启密码页,并传递密码设置页需要的信息
                    LoginNative.getInstance().openPasswordPage(
                        mResetPwdNoLogin,requestType,mMemberId,"identity",mOcrCertificateId
                        ,null,scene,logTitle,isMemberForgetPwd
                    ) {
                        //密码页处理完成后关闭当前页
                        setResult(RESULT_OK, Intent().putExtra("data", it))
                        // The password page's result is returned to this activity's caller under
                        // "data" with RESULT_OK, and then this page closes.
                        finish()
                    }
                }else{
                    reminderDialog(DialogType.UPLOAD,isCommit = true)
                }
            }else{
                reminderDialog(DialogType.UPLOAD,isCommit = true)
            }
        })
    }

    /**
     * Gives the click log title by card position: front, back or hold, with "Refresh" appended for
     * retakes. Example: IC_2_NEW with isRefresh gives "backRefresh". Unmatched types give "".
     */
    private fun getClickTitle(reminderType: PhotoRemiderDialog.PhotoReminderType, isRefresh: Boolean): String {
        return when(reminderType){
            PhotoRemiderDialog.PhotoReminderType.IC_1
                 ,PhotoRemiderDialog.PhotoReminderType.Birth_1
                 ,PhotoRemiderDialog.PhotoReminderType.Passport_1
                 ,PhotoRemiderDialog.PhotoReminderType.IC_1_NEW
                 ,PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW->{
                     if (isRefresh)"frontRefresh" else "front"
            }
            PhotoRemiderDialog.PhotoReminderType.IC_2
                 ,PhotoRemiderDialog.PhotoReminderType.Birth_2
                 ,PhotoRemiderDialog.PhotoReminderType.IC_2_NEW->{
                        if (isRefresh)"backRefresh" else "back"
            }
            PhotoRemiderDialog.PhotoReminderType.IC_3
                 ,PhotoRemiderDialog.PhotoReminderType.Birth_3
                 ,PhotoRemiderDialog.PhotoReminderType.Passport_2
                 ,PhotoRemiderDialog.PhotoReminderType.IC_3_NEW
                 ,PhotoRemiderDialog.PhotoReminderType.Birth_3_NEW->{
                    if (isRefresh)"holdRefresh" else "hold"
            }
            else->{
                ""
            }
        }
    }

    private fun clickEvent(cTitle: String){
        uploadClickEvent(cTitle,getEventExtInfo())
    }

    /**
     * Builds a new ordered map on each call, so a caller such as onTakePhotoClickDenied can add
     * keys without affecting other events.
     */
    private fun getEventExtInfo(): MutableMap<String, Any> {
        return linkedMapOf<String, Any>().apply {
            put("idType",mIDType)
            put("idValue",mMemberInfo?.idNumber ?: "")
            put("moduleId", moduleId)
            put("pageName",realPageName)
        }
    }

    /**
     * Base-class hook. It logs only once idNumber is known; on first entry initOCR logs the same
     * event itself after the info arrives.
     */
    override fun initSkimEvent() {
        //证件号码存在时再进行打点
        if (!TextUtils.isEmpty(mMemberInfo?.idNumber ?: "")){
            initSkimEventSelf()
        }
    }

    private fun initSkimEventSelf(){
        val map= getEventExtInfo()
        LogReportUtils.getInstance().addSkimLog(
            pageRoute, lastRoute, pageId, null, moduleId
            , null, map)
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun hasTitle(): Boolean {
        return true
    }

    /**
     * Maps a photo reminder type to the attention page name and id used in reminder logs.
     */
    enum class RemindLogPageInfo(val reminderType: PhotoRemiderDialog.PhotoReminderType,
                                 val pageName:String,val pageId:String) {
        //IC
        IC_1(PhotoRemiderDialog.PhotoReminderType.IC_1, PAGE_NAME_IC_ATTENTION_1, PAGE_ID_IC_ATTENTION_1),
        IC_1_NEW(PhotoRemiderDialog.PhotoReminderType.IC_1_NEW, PAGE_NAME_IC_ATTENTION_1, PAGE_ID_IC_ATTENTION_1),
        IC_2(PhotoRemiderDialog.PhotoReminderType.IC_2, PAGE_NAME_IC_ATTENTION_2, PAGE_ID_IC_ATTENTION_2),
        IC_2_NEW(PhotoRemiderDialog.PhotoReminderType.IC_2_NEW, PAGE_NAME_IC_ATTENTION_2, PAGE_ID_IC_ATTENTION_2),
        IC_3(PhotoRemiderDialog.PhotoReminderType.IC_3, PAGE_NAME_IC_ATTENTION_3, PAGE_ID_IC_ATTENTION_3),
        IC_3_NEW(PhotoRemiderDialog.PhotoReminderType.IC_3_NEW, PAGE_NAME_IC_ATTENTION_3, PAGE_ID_IC_ATTENTION_3),
        //BC
        BC_1(PhotoRemiderDialog.PhotoReminderType.Birth_1, PAGE_NAME_BC_ATTENTION_1, PAGE_ID_BC_ATTENTION_1),
        BC_1_NEW(PhotoRemiderDialog.PhotoReminderType.Birth_1_NEW, PAGE_NAME_BC_ATTENTION_1, PAGE_ID_BC_ATTENTION_1),
        BC_2(PhotoRemiderDialog.PhotoReminderType.Birth_3, PAGE_NAME_BC_ATTENTION_2, PAGE_ID_BC_ATTENTION_2),
        BC_2_NEW(PhotoRemiderDialog.PhotoReminderType.Birth_3, PAGE_NAME_BC_ATTENTION_2, PAGE_NAME_BC_ATTENTION_2),
        //PASSPORT
        PASSPORT_1(PhotoRemiderDialog.PhotoReminderType.Passport_1, PAGE_NAME_PASSPORT_ATTENTION_1,
            PAGE_ID_PASSPORT_ATTENTION_1),
        PASSPORT_2(PhotoRemiderDialog.PhotoReminderType.Passport_2, PAGE_NAME_PASSPORT_ATTENTION_2,
            PAGE_ID_PASSPORT_ATTENTION_2);

        companion object {
            /**
             * find returns the first entry in declaration order whose reminderType matches, or
             * null when none does.
             */
            fun getPageIdByType(type: PhotoRemiderDialog.PhotoReminderType): String? {
                return entries.find { it.reminderType == type }?.pageId
            }
            fun getPageNameByType(type: PhotoRemiderDialog.PhotoReminderType): String? {
                return entries.find { it.reminderType == type }?.pageName
            }
        }
    }

    /**
     * A new constant must also be covered by every when in reminderDialog and by
     * handleReminderListener.
     */
    enum class DialogType{
        //第一次确认
        CONFIRM,
        //上传证件照
        UPLOAD,
        //验证真伪
        CERTIFICATE,
        //切换模版
        SWITCH_TEMPLATE,
        //重拍
        RETAKE_PHOTO
    }
}
