// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here).
package com.contrarywind.interfaces;

/** A picker row that names its own text. */
public interface IPickerViewData {
    String getPickerViewText();
}
