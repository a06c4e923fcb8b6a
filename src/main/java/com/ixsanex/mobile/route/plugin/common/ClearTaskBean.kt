package com.ixsanex.mobile.route.plugin.common

/**
 * clearTask flag 属性
 */
class ClearTaskBean constructor(var className: String) {}
