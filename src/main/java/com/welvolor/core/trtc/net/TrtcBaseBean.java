package com.welvolor.core.trtc.net;

import egnc.moh.base.model.BaseBean;

/**
 * The video server envelope: the app's {code, msg, data} envelope.
 */
public class TrtcBaseBean<T> extends BaseBean<T> {
}
