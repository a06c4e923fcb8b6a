/*
 * Shows wheel values as localized month names instead of numbers, by mapping each numeric item to
 * an entry of a string array.
 */
package egnc.moh.obdetia.login.adpter;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;

import egnc.moh.base.compat.ResourceManager;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.obdetia.nativeLib.R;

public class MonthWheelAdapter  extends NumericWheelAdapter {
    /**
     * Loaded from resources when the adapter is constructed. Entry 0 is month 1.
     */
    String[] month = ResourceManager.getStringArray(EvydEnvironment.getApp(), R.array.date_month);

    public MonthWheelAdapter(int minValue, int maxValue) {
        super(minValue, maxValue);
    }

    @Override
    public Object getItem(int index) {
        Object o = super.getItem(index);
        if (o instanceof Integer){
            int num = (int) o;
            // For example, value 3 returns month[2]. Zero, negative values, values past the array
            // length and non-Integer items fall through and are shown unchanged.
            if (num > 0 && num <= month.length){
                return month[num - 1];
            }
        }

        return o;
    }
}
