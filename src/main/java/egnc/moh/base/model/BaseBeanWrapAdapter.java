/*
 * Lets an observer of BaseBean accept ApiSuccessResponse values by passing on only the response
 * body; with a null observer every update is dropped.
 */
package egnc.moh.base.model;

import androidx.lifecycle.Observer;

import egnc.moh.base.net.api.ApiSuccessResponse;

public  class BaseBeanWrapAdapter<T> implements Observer<ApiSuccessResponse<BaseBean<T>>> {

    private Observer<BaseBean<T>> observer;

    public BaseBeanWrapAdapter(Observer<BaseBean<T>> observer) {
        this.observer = observer;
    }

    @Override
    public void onChanged(ApiSuccessResponse<BaseBean<T>> o) {
        if (null == observer) {
            return;
        }
        BaseBean<T> body = o.getBody();
        observer.onChanged(body);
    }
}
