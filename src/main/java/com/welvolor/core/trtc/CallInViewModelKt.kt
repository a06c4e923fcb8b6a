package com.welvolor.core.trtc
