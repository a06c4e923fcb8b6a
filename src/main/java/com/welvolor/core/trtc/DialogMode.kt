/*
 * Dialog kinds for CallInState.dialogMode: permission request, permission denied, call end.
 */
package com.welvolor.core.trtc

enum class DialogMode{
    PermissionRequest,PermissionDenied,CallEnd,
}
