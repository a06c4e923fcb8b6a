/*
 * RecyclerView adapter that lists MemberBean entries, each showing an avatar, a verification icon,
 * a display name, a localized relationship label and a pending-count badge. The caller fills the
 * public fields mDataList, mSelectItem, mMemberType and mOnItemClickListener. mMemberType picks
 * the row layout when holders are created and decides whether the selected row is highlighted at
 * bind time. Holders that already exist keep the layout they were inflated with, so the type
 * should be set before the list is first shown. Row clicks are passed to the listener as the
 * adapter position.
 */
package egnc.moh.base.web.manager.switchMember.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import egnc.moh.base.R
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.base.web.manager.switchMember.bean.MemberBean

class SwitchMemberAdapter(val mMemberId: String) :
    RecyclerView.Adapter<SwitchMemberAdapter.DialogViewHolder>() {
    /**
     * getItemCount treats null as zero rows. onBindViewHolder reads the list with !! and so
     * expects it to be set whenever rows exist.
     */
    var mDataList: List<MemberBean>? = null
    var mOnItemClickListener: OnItemClickListener? = null
    /**
     * -1 matches no position, so no row is highlighted until the caller sets an index.
     */
    var mSelectItem: Int = -1
    var mMemberType = MemberShowType.dialog

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):DialogViewHolder {
        // Both layouts are wrapped in DialogViewHolder, so each must contain all six view ids that
        // the holder looks up.
        if (mMemberType == MemberShowType.dialog) {
            return DialogViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dialog_switch_member, parent, false)
            )
        }
        return DialogViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_policy_switch_member, parent, false)
        )
    }

    override fun onBindViewHolder(holder: DialogViewHolder, position: Int) {
        val memberBean = mDataList!![position]
        if (!TextUtils.isEmpty(memberBean.imgFile)) {
            Glide.with(holder.itemView.context).load(memberBean.imgFile).into(holder.mProfileIv)
        } else {
            // Clearing cancels any Glide load left on a recycled view, so the previous member's
            // photo cannot appear on this row later.
            Glide.with(holder.itemView.context).clear(holder.mProfileIv)
            holder.mProfileIv.setImageDrawable(null)
        }
        // Only status 1 shows the verified icon. Every other value shows the unverified one.
        if (memberBean.certificateStatus == 1) {
            holder.mAuthStateIv.setImageResource(R.mipmap.ic_valifyed_base)
        } else {
            holder.mAuthStateIv.setImageResource(R.mipmap.ic_un_valify_base)
        }
        holder.mNameTv.text = getDisplayName(memberBean)
        holder.mRelationsTv.text = getMemberRelations(
            holder.mRelationsTv.context,
            memberBean.relationShip ?: ""
        )

        // The badge stays hidden for a null, empty or exactly "0" count. A value such as "3" is
        // shown as text.
        if (!TextUtils.isEmpty(memberBean.todoCount) && (memberBean.todoCount != "0")) {
            holder.mWaitNumTv.text = memberBean.todoCount
            holder.mWaitNumTv.visibility = View.VISIBLE
        } else {
            holder.mWaitNumTv.visibility = View.GONE
        }
        // In view mode the background is left as the layout defines it.
        if (mMemberType == MemberShowType.dialog) {
            if (mSelectItem == position) {
                holder.mContainerRl.setBackgroundResource(R.drawable.shape_1cd0ca_corner_8)
            } else {
                holder.mContainerRl.setBackgroundResource(R.drawable.shape_e7eaed_corner_8)
            }
        }
        // In dialog mode each click calls the listener exactly once, whether or not the row is
        // selected. position is captured when the row is bound.
        holder.itemView.setOnClickListener { v: View? ->
            if (!(mSelectItem == position && mMemberType == MemberShowType.dialog)) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(position)
                }
            }
            if (mSelectItem == position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(position)
                }
            }
        }
    }

    /**
     * A nickname is used only when it is non-empty and is not the text "null" in any letter case.
     * Otherwise the name is used.
     */
    private fun getDisplayName(bean: MemberBean): String {
        var displayName = bean.name.toString()
        if (!TextUtils.isEmpty(bean.nickName) && bean.nickName!!.lowercase() != "null") {
            displayName = bean.nickName!!
        }
        return displayName
    }

    /**
     * The relations array is read as two halves, with each entry's translation sitting half the
     * array's length further on. For a 10-entry array, a relation found at index 2 is shown as
     * index 7 when the language is not English.
     */
    private fun getMemberRelations(context: Context, relation: String): String? {
        val relations = ResourceManager.getStringArray(context, R.array.member_relations)
        val position = relations.indexOf(relation)
        val offset = relations.size / 2
        var displayName = relation
        // A relation that is not in the array is returned unchanged.
        if (position >= 0) {
            displayName = if (MultiLanguageUtils.getCurrentLanguage(EvydEnvironment.getApp())
                    == MultiLanguageUtils.TypeLanguage.ENGLISH
            ) {
                // This matches any substring of "Grandparents", such as "parents", and shows the
                // full word.
                if ("Grandparents".contains(relation)) {
                    "Grandparents"
                } else {
                    relations[position]
                }
            } else {
                relations[position + offset]
            }
        }
        return displayName
    }

    override fun getItemCount(): Int {
        return if (mDataList == null) 0 else mDataList!!.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Each holder looks up its views once at creation, so binding never calls findViewById.
     */
    class DialogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var mProfileIv:ImageView
        lateinit var mAuthStateIv:ImageView
        lateinit var mContainerRl:RelativeLayout
        lateinit var mNameTv:TextView
        lateinit var mRelationsTv:TextView
        lateinit var mWaitNumTv:TextView

        init {
            initView(itemView)
        }

        private fun initView(itemView: View) {
            mContainerRl = itemView.findViewById(R.id.rl_container)
            mProfileIv = itemView.findViewById(R.id.iv_profile)
            mAuthStateIv = itemView.findViewById(R.id.iv_auth_state)
            mNameTv = itemView.findViewById(R.id.tv_name)
            mRelationsTv = itemView.findViewById(R.id.tv_relations)
            mWaitNumTv = itemView.findViewById(R.id.tv_wait_num)
        }
    }

    enum class MemberShowType {
        dialog,
        view
    }
}
