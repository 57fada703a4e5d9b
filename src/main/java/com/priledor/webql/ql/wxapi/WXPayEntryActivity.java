/*
 * Receives WeChat SDK responses and turns a payment response (type 5) into a message chosen by its
 * error code. It then broadcasts a "pay" intent, limited to this app's package, carrying the
 * errCode, the message and PAY_RESULT_TOKEN, which Web2's receiver forwards to the web page.
 * Intents reach the SDK through handleIntent in both onCreate and onNewIntent, so a response is
 * handled whether the activity is new or reused.
 */
package com.priledor.webql.ql.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.priledor.webql.ql.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
	/**
	 * Created afresh each time the class loads. Web2's receiver ignores "pay" broadcasts whose
	 * token differs from it.
	 */
	public static final String PAY_RESULT_TOKEN = UUID.randomUUID().toString();
	@ViewInject(R.id.txt_result)
	private TextView txt_result;
	
    private IWXAPI api;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pay_result);
        ViewUtils.inject(this);
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5: 微信支付的回调类型
		if (resp.getType() == 5) {
			Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		}

		// Stays empty for error codes that aren't listed below.
		String res="";
		// Only payment responses are broadcast and close the activity; other responses are only
		// logged.
		if(resp.getType() == 5){
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				res="支付成功";
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				res="支付认证失败";
				break;
			case BaseResp.ErrCode.ERR_COMM:
				res="支付发送错误";
				break;
			case BaseResp.ErrCode.ERR_SENT_FAILED:
				res="支付请求发送失败";
				break;
			case BaseResp.ErrCode.ERR_UNSUPPORT:
				res="微信支付不支持你的APP";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				res="取消支付";
				break;

			default:
				break;
			}
			
			// 将支付结果广播给网页页面
			sendBroadcast(new Intent("pay").setPackage(getPackageName())
					.putExtra("code", resp.errCode).putExtra("msg", res)
					.putExtra("token", PAY_RESULT_TOKEN));

			finish();
		}
	}
}
