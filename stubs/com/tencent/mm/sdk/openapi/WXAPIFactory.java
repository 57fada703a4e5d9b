// Stand-in for the WeChat SDK's WXAPIFactory (WeChat payment, a billing service, not served). There is no WeChat
// here, and the stand-in answers unpaid: a PayReq is answered as WeChat answers a payment that is not made, by
// starting <app package>.wxapi.WXPayEntryActivity on the main thread with type 5 (pay) and ERR_USER_CANCEL in
// its extras; handleIntent reads them back into a BaseResp for the entry activity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    private static final String RESP_TYPE = "wxapi_resp_type";
    private static final String RESP_ERR_CODE = "wxapi_resp_errcode";
    private static final int TYPE_PAY = 5;

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                final Intent answer = new Intent()
                        .setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(RESP_TYPE, TYPE_PAY)
                        .putExtra(RESP_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(answer);
                    }
                });
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(RESP_TYPE) || !intent.hasExtra(RESP_ERR_CODE)) {
                    return false;
                }
                final int type = intent.getIntExtra(RESP_TYPE, 0);
                BaseResp resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
                resp.errCode = intent.getIntExtra(RESP_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
