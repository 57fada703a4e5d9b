/*
 * Hosts a bridged WebView that loads the app's web pages and exposes native services to page
 * scripts: ShareSDK setup and sharing, payment through the WXAPI SDK, page closing and navigation,
 * reload, and the push client id. Page scripts call handlers registered in jsSet, and pay results
 * come back as a "pay" broadcast that WebReceiver forwards to the page's wxPaySateToJs handler. A
 * main-thread Handler owns the UI changes posted from timers and progress callbacks. The goState
 * and closeState fields, set by bridge calls, steer new-page opening and the back key.
 */
package com.priledor.webql.ql;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.priledor.webql.ql.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    private final static String TAG = "PayActivity";
    private Context context;
    private BridgeWebView webView;
    /**
     * Start page used when the launching intent has no url extra; the back key also reloads it
     * while the network is up.
     */
    String homeUrl = "https://app.webapp.example";
    IWXAPI msgApi;
    private boolean isNewPage = false;
    /**
     * Navigation mode from the last loadPage call: 2 for target none, 3 for target blank. The
     * value is copied to webView.goState, and 3 also lets the Handler's default branch open Web2.
     */
    private int goState = 0;
    /**
     * Exit mode from pageClose: 0 after close_webview or message 1001, 1 after close_app so the
     * back key asks to exit instead of going home, and 2 after close_app_now.
     */
    private int closeState = 0;
    WebReceiver receiver = new WebReceiver();
    
    private RelativeLayout flayout;
    private ImageView anim;
    AnimationDrawable animationDrawable=new AnimationDrawable();
    /**
     * Set after the first complete initSdk run; later initSharesdkConfig calls are ignored and get
     * no callback.
     */
    private boolean isInitSdk=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        ViewUtils.inject(this);
        // Sets context and the progress dialog; it has to run before jsSet, which reads the push
        // client id through context.
        init();
        // Registers the app id with the WXAPI so that sendPayReq can later send pay requests
        // through msgApi.
        msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        webView = findViewById(R.id.webView1);
        flayout = findViewById(R.id.flayout);
        flayout.setVisibility(View.VISIBLE);
        animationSet();
        // Gives the web view the same Handler, so it can post messages into the switch that drives
        // the overlay and page opening.
        webView.handler = handler;

        webView.setWebChromeClient(new WebChromeClient(){
             @Override
             public void onProgressChanged(WebView view,int newProgress) 
             {   
            	 super.onProgressChanged(view,newProgress);
            	 // Each progress change queues a dismiss of the loading dialog 200 ms later.
            	 handler.sendEmptyMessageDelayed(3, 200);
             }
        });
        jsSet();
        String url=getIntent().getStringExtra("url");
        // An empty url extra counts as missing and falls back to homeUrl.
        if(url!=null&&!url.equals("")){
        	webView.loadUrl(url);
        	LogUtils.e("ff");
        }else{
        	webView.loadUrl(homeUrl);
        	LogUtils.e("ee");

        }

        IntentFilter filter = new IntentFilter("pay");
        // Paired with unregisterReceiver in onDestroy; pay results arrive as broadcasts with
        // action pay.
        registerReceiver(receiver, filter);
    }
    
    /**
     * Plays the seven-frame splash once (250+250+5×300 = 2000 ms) and hides the overlay with
     * message 1 at 2500 ms, half a second after the last frame. The timer fires on a background
     * thread, so it posts to the Handler instead of touching flayout itself.
     */
    private void animationSet() {
    	 anim = findViewById(R.id.anim);
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_1), 250); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_2), 250); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_3), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_4), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_5), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_6), 300); 
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.progress_7), 300); 
        animationDrawable.setOneShot(true); 
        anim.setImageDrawable(animationDrawable); 
        handler.sendEmptyMessage(0);
        new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		},2500);
	}

	/**
	 * Registers each handler that page scripts can call by name; each handler receives the
	 * script's data string and a CallBackFunction for replying.
	 */
	private void jsSet() {
        // 初始化ShareSDK分享
        webView.registerHandler("initSharesdkConfig", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
            	LogUtils.e("initSharesdkConfig");
            	if(!isInitSdk){
            		LogUtils.e("initSharesdkConfig:data=" + data);
            		Gson gson = new Gson();
            		// Gson maps the data into JSBean; initSdk then needs shareSDK.andorid and
            		// platform to be present.
            		JSBean jsBean = gson.fromJson(data, JSBean.class);
            		initSdk(jsBean, function);
            	}
            }
        });
        webView.registerHandler("shareMsg", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("shareMsg:data=" + data);
                Gson gson = new Gson();
                ShareBean shareBean = gson.fromJson(data, ShareBean.class);
                showShare(shareBean, function);
            }
        });
        // 调起微信支付
        webView.registerHandler("wxAppPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("wxAppPay:data=" + data);
                try {
                    // Invalid JSON is only logged and nothing reaches the page. A valid object
                    // goes to sendPayReq, whose result returns later through WebReceiver.
                    sendPayReq(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // 退出程序或关闭WebView
        webView.registerHandler("pageClose", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("closeApp:data=" + data);
                String type = "";
                try {
                    // If data is not JSON or has no type, type stays empty and no branch below
                    // runs.
                    type = new JSONObject(data).getString("type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (type.equals("close_webview")) {
                    closeState = 0;
                    finish();
                } else if (type.equals("close_app")) {
                    closeState = 1;
                } else if (type.equals("close_app_now")) {
                    closeState = 2;
                    closeApp();
                }
            }
        });

        webView.registerHandler("refreshPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtils.e("refreshPage:data=" + data);
                webView.reload();
            }
        });

        // 页面处理
        webView.registerHandler("loadPage", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG, "-------->收到loadPage-->时间:" + System.currentTimeMillis());
                LogUtils.e("loadPage:data=" + data);
                try {
                    // Both target and url must be present. A missing key throws before goState
                    // changes, and the old goState is still copied to webView below. Any other
                    // target value also leaves goState as it was.
                    String target = new JSONObject(data).getString("target");
                    String url = new JSONObject(data).getString("url");
                    if (target.equals("none")) {// 本页面打开
                        goState = 2;
                    } else if (target.equals("blank")) {// 新页面打开
                        goState = 3;
                        startActivity(new Intent(context, Web2.class).putExtra("url", url));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                webView.goState = goState;
            }
        });
        // The client id is read once, when the handlers are registered. Every getClientId call
        // therefore answers with the same JSON built here, or with the fallback string if building
        // it fails.
        final String clientId = PushManager.getInstance().getClientid(context);
        String clientData = "{code:\"00000\"}";
        try {
            JSONObject obs = new JSONObject();
            obs.put("code", 111111);
            obs.put("msg", "正常");
            obs.put("clientid", clientId);
            obs.put("plant", "android");
            clientData = obs.toString();
        } catch (Exception e) {
        }
        final String cd = clientData;
        webView.registerHandler("getClientId", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                function.onCallBack(cd);
            }
        });
    }

    /**
     * Asks before exiting. Confirming wipes the WebView databases and cache folders, then ends the
     * whole process with System.exit; the negative button only dismisses the dialog.
     */
    void closeApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("你将退出齐料,是否确认退出?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        clearWebViewCache();
                        System.exit(0);

                    }
                })
                .setNegativeButton("再看看", null).create().show();
    }

    /**
     * The callback reports success as soon as the share UI is shown, not when the share finishes.
     * titleurl fills both the title URL and the share URL.
     */
    private void showShare(final ShareBean shareBean, final CallBackFunction function) {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(shareBean.getTitle());
        oks.setText(shareBean.getText());
        oks.setTitleUrl(shareBean.getTitleurl());
        oks.setImageUrl(shareBean.getImageurl());
        LogUtils.e("shareBean.getImageurl():" + shareBean.getImageurl());
        oks.setUrl(shareBean.getTitleurl());
        oks.setSite(shareBean.getSite());
        oks.show(this);
        function.onCallBack("{code:111111,msg:成功}");
    }

    /**
     * Starts ShareSDK with the Android app key, then registers each platform's settings by name.
     * Example: a list with SinaWeibo.NAME and one other name makes two setPlatformDevInfo calls,
     * the first with AppKey, AppSecret and RedirectUrl, the second with AppKey and AppId.
     * isInitSdk is set only after the loop and the callback, so a throw partway through leaves it
     * false and a later call runs again.
     */
    private void initSdk(JSBean jsBean, CallBackFunction function) {
        ShareSDK.initSDK(context, jsBean.getShareSDK().getAndorid().getAppkey());
        List<JSBean.PlatformEntity> platForms = jsBean.getPlatform();
        for (int i = 0; i < platForms.size(); i++) {
            JSBean.PlatformEntity platForm = platForms.get(i);
            if (platForm.getName().equals(SinaWeibo.NAME)) {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("SortId", platForm.getSortId());
                hashMap.put("AppKey", platForm.getAppKey());
                hashMap.put("AppSecret", platForm.getAppSecret());
                hashMap.put("RedirectUrl", platForm.getRedirectUrl());
                hashMap.put("ShareByAppClient", platForm.isShareByAppClient());
                hashMap.put("Enable", platForm.isEnable());
                ShareSDK.setPlatformDevInfo(SinaWeibo.NAME, hashMap);
            } else {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("SortId", platForm.getSortId());
                hashMap.put("AppKey", platForm.getAppKey());
                hashMap.put("AppId", platForm.getAppId());
                hashMap.put("ShareByAppClient", platForm.isShareByAppClient());
                hashMap.put("Enable", platForm.isEnable());
                ShareSDK.setPlatformDevInfo(platForm.getName(), hashMap);
            }
        }
        function.onCallBack("{code:111111,msg:成功}");
        isInitSdk=true;
    }

    private void init() {
        context = this;
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
    }

    private ProgressDialog dialog;
    /**
     * Built on the thread that creates the activity, the main thread, so timer and bridge code
     * post here to change views. Codes: 0 starts the splash animation, 1 hides the overlay, 3
     * dismisses the loading dialog, and 1001 resets closeState. Returning false passes the message
     * on to the Handler's own handleMessage.
     */
    private Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				 animationDrawable.start(); 
				break;
			case 1:
				flayout.setVisibility(View.GONE);
				break;
			case 3:
				dialog.dismiss();
				break;
			case 1001:
                closeState = 0;
                break;
			// Any other code lands here; only when goState is 3 does it open Web2, using msg.obj
			// as a String URL.
			default:
				 LogUtils.e("TAG--->2");
		            if (goState == 3) {
		            	LogUtils.e("TAG--->3");
		              Intent i = new Intent(context,Web2.class);
		                i.putExtra("url",  (String)msg.obj);
		                startActivity(i);
		            }
				break;
			}
			return false;
		}
	});

    /**
     * Builds and sends the request on a new thread, off the UI thread. A json with retcode is
     * treated as an error reply, and only its retmsg is logged. Otherwise all seven keys from
     * appid through sign must be present, or the exception is logged and nothing is sent.
     */
    private void sendPayReq(final JSONObject json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (json != null && !json.has("retcode")) {
                        PayReq req = new PayReq();
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("partnerid");
                        req.prepayId = json.getString("prepayid");
                        req.nonceStr = json.getString("noncestr");
                        req.timeStamp = json.getString("timestamp");
                        req.packageValue = json.getString("package");
                        req.sign = json.getString("sign");
                        req.extData = "app data"; // optional
                        LogUtils.e("正常调起支付");
                        msgApi.sendReq(req);
                    } else {
                        LogUtils.e("返回错误" + json.getString("retmsg"));
                    }
                } catch (Exception e) {
                    Log.e("PAY_GET", "异常：" + e.getMessage());

                }
            }
        }).start();
    }

    // 监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never falls through to the default finish. With a network, it loads homeUrl, or
        // asks to exit when closeState is 1; without a network, it always asks to exit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (isNetworkAvailable(context)) {
                    if (closeState == 1) {
                        closeApp();
                    } else {
                        webView.loadUrl(homeUrl);
                    }

                } else {
                    closeApp();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this activity sets the web view's goState to 2, same-page mode, while the
        // activity's own goState keeps its last value.
        webView.goState = 2;
    }

    /**
     * Forwards a pay result to the page only when the broadcast carries
     * WXPayEntryActivity.PAY_RESULT_TOKEN; other pay broadcasts are dropped. Example: extras code
     * 0 and msg "ok" give {"return_code":0,"return_msg":"ok"}, and a missing code extra reads as
     * 0. If building the JSON fails, the page gets the fallback string.
     */
    class WebReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("pay")) {
                if (!WXPayEntryActivity.PAY_RESULT_TOKEN.equals(intent.getStringExtra("token"))) {
                    return;
                }
                String data = "异常";
                try {
                    JSONObject ob = new JSONObject();
                    ob.put("return_code", intent.getIntExtra("code", 0));
                    ob.put("return_msg", intent.getStringExtra("msg"));
                    data = ob.toString();
                } catch (Exception e) {
                }
                LogUtils.e("发送js数据:" + data);
                webView.callHandler("wxPaySateToJs", data, new CallBackFunction() {

                    @Override
                    public void onCallBack(String data) {
                        LogUtils.e("callHandler:data" + data);
                    }
                });
                LogUtils.e("发送js数据:完成");
            }
        }
    }
    
    /**
     * Deletes two WebView database names, then the webview folder under files and the webviewCache
     * folder under cache, skipping any folder that does not exist.
     */
    public void clearWebViewCache() {

        // 清理数据库
        try {
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // WebView 缓存文件
        File appCacheDir = new File(context.getFilesDir().getAbsolutePath() + "/webview");
        Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(context.getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        // 删除webview 缓存目录
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }
        // 删除webview 缓存 缓存目录
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

    /**
     * Works depth-first: children are removed before their directory, because File.delete fails on
     * a non-empty directory.
     */
    private void deleteFile(File file) {
        Log.i(TAG, "delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }

}
