package egnc.moh.obdetia.model

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Rows of the account forms.
 */
class Model {

    /**
     * A row of an identity form: name is the submitted key, values the row's choices or preset
     * value; canEdit marks the row as required and emptyInput lets the user type into it; viewType
     * picks the row's layout.
     */
    class ItemData(
        name: String,
        val title: String,
        values: MutableList<out Any?>,
        val hint: String,
        canEdit: Boolean,
        emptyInput: Boolean,
        viewType: Int,
        defValue: String? = null,
        defaultSelector: Int? = null,
        var countryName: String? = null,
        var countryCode: String? = null,
        var countrySendCode: String? = null
    ) : MultiItemEntity {
        val itemKey: String = name

        @Suppress("UNCHECKED_CAST")
        val content: MutableList<Any?> = values as MutableList<Any?>
        val important: Boolean = canEdit
        val isEdit: Boolean = emptyInput
        override val itemType: Int = viewType
        val editorFeedback: String? = defValue
        val selectPosition: Int? = defaultSelector
    }

    /**
     * A row of a member form built from the server config; content[0] is its CompleteInfoItem.
     */
    class CompleteInfoItemData(
        val priority: Int,
        val itemKey: String,
        val title: String,
        @Suppress("UNCHECKED_CAST") content: MutableList<out Any?>,
        val hint: String?,
        val important: Boolean,
        val isEdit: Boolean,
        override val itemType: Int
    ) : MultiItemEntity {
        @Suppress("UNCHECKED_CAST")
        val content: MutableList<Any?> = content as MutableList<Any?>
    }
}
