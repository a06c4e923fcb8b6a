/*
 * Shows a full-width RecyclerView of MemberBean rows, built fresh on every show(), with the row
 * whose memberId matches the configured id marked as selected. configData must run before show()
 * because show() reads the list and the current id. The mPicked flag tells the dismiss listener
 * whether a row was chosen.
 */
package egnc.moh.base.view

import android.app.Activity
import android.app.Dialog
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import egnc.moh.base.web.manager.switchMember.adapter.SwitchMemberAdapter
import egnc.moh.base.web.manager.switchMember.bean.MemberBean
import egnc.moh.base.web.manager.switchMember.interfaces.OnSwitchMemberResultListener

/**
 * Lists the members to switch to. Picking one reports it and closes the dialog; closing it
 * without a pick reports onFail.
 */
class SwitchMemberDialog(activity: Activity) : Dialog(activity) {

    private var mMemberId: String = ""
    private var mList: List<MemberBean> = emptyList()
    private var mListener: OnSwitchMemberResultListener? = null
    private var mPicked = false

    fun configData(memberId: String?, list: List<MemberBean>?) {
        // Null inputs become an empty id and an empty list, so show() then lists nothing and marks
        // no row.
        mMemberId = memberId ?: ""
        mList = list ?: emptyList()
    }

    fun setResuleListener(listener: OnSwitchMemberResultListener?) {
        mListener = listener
    }

    override fun show() {
        // Reset on every show so a pick from an earlier showing does not hide a later close
        // without a pick.
        mPicked = false
        val adapter = SwitchMemberAdapter(mMemberId)
        adapter.mDataList = mList
        // indexOfFirst gives -1 when no member has that id, and also when the list is empty.
        adapter.mSelectItem = mList.indexOfFirst { it.memberId == mMemberId }
        adapter.mOnItemClickListener = object : SwitchMemberAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Set before dismiss() so the dismiss listener sees the pick and does not also
                // report onFail.
                mPicked = true
                dismiss()
                mListener?.onResult(mList[position])
            }
        }
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        setContentView(recyclerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setOnDismissListener {
            if (!mPicked) mListener?.onFail()
        }
        super.show()
    }
}
