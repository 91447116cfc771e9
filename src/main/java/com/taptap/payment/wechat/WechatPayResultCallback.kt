package com.taptap.payment.wechat

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * How WechatHandler hands a response from WeChat to the waiting WechatPayActivity.
 */
interface WechatPayResultCallback {
    fun onResponse(res: BaseResp?)
}
