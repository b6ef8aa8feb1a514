/*
 * Shows an application's description page in a WebView, with Download and Purchase buttons.
 * onCreate configures the WebView, registers as a protocol observer and requests the application
 * status. When the reply arrives, its status fields from ProtocolData are copied into this
 * activity. Then webViewInit reads the launching intent's extras and sets up the buttons and mUrl,
 * and webView loads mUrl and installs the clients; the order matters because webView reads the
 * mUrl that webViewInit sets. The buttons pass their URL to the default browser through interNet,
 * while links inside the page stay in the WebView.
 */
package com.chinamobile.iot.smarthome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.iot.smarthome.protocol.ELiveCommand;
import com.chinamobile.iot.smarthome.protocol.IProtocolInterface;
import com.chinamobile.iot.smarthome.protocol.data.ProtocolData;
import com.chinamobile.iot.smarthome.protocol.data.UserData;
import com.chinamobile.iot.smarthome.util.LogFactory;

public class WebViewActivity extends BaseActivity implements View.OnClickListener, IProtocolInterface {
    private final static String DEBUG_TAG = "WebViewActivity";
    private ImageView imgBack;
    private TextView mTextView;
    private Bundle bundle;
    private String applicationID = null;//应用ID
    private String applicationLogoURL = null;//应用logo
    private String applicationDesURL = null;//应用介绍
    private Button mBtnDownload;//下载
    private Button mBtnPurchase;//购买
    private LinearLayout webBtnLayout;//下载按钮加载布局
    private WebView mWebView;
    /**
     * For downloadStatus and saleStatus, 0 shows the matching button and any other value hides it;
     * the status reply replaces the texts and URLs next to them.
     */
    private int downloadStatus = 0;//下载正常状态 0
    private String downloadStatusContent = "下载";//下载正常状态文字
    private String downloadURL = null;//下载链接
    private int saleStatus = 0;//购买正常状态 0
    private String saleStatusContent = "购买";//购买正常状态文字
    private String saleURL = null;//购买连接
    /**
     * 1 hides Download whatever downloadStatus says.
     */
    private int downMiss = 0;//0下载购买都显示 1不显示下载
    /**
     * Page to load; it is overwritten by the download or sale URL when one of those buttons is
     * tapped.
     */
    private String mUrl;
    /**
     * API level used when Build.VERSION.SDK cannot be parsed.
     */
    private final static int DEFAULT_WEBVIEW_VALUE = 7;
    private Intent intent;
    private Uri uri;

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the feature request; it enables the
        // title-bar progress that onProgressChanged drives.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview);
        // Closed in onProtocolNotifycation whatever the status result.
        showProgressDialog(getString(R.string.refresh_message));
        bundle = getIntent().getExtras();
        //控件初始化
        mBtnDownload = (Button) findViewById(R.id.webBtnDownload);
        mBtnPurchase = (Button) findViewById(R.id.webBtnPurchase);
        imgBack = (ImageView) findViewById(R.id.webImgeBack);
        mTextView = (TextView) findViewById(R.id.webTitleText);
        mWebView = (WebView) findViewById(R.id.webView);
        webBtnLayout = (LinearLayout) findViewById(R.id.webBtn_Layout);
        //监听
        imgBack.setOnClickListener(this);
        mBtnDownload.setOnClickListener(this);
        mBtnPurchase.setOnClickListener(this);
        //WebSettings配置
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置支持javascript脚本
        webSettings.setAllowFileAccess(false);// 不允许访问本地文件
        webSettings.setBuiltInZoomControls(true);// 设置显示缩放按钮
        // SDK holds the level as a string: '19' gives 19 > 11 and hides the on-screen zoom buttons
        // while pinch zoom stays on; an unparsable value falls back to 7 and leaves the buttons
        // shown.
        if (toInt(android.os.Build.VERSION.SDK, DEFAULT_WEBVIEW_VALUE) > 11) {
            mWebView.getSettings().setDisplayZoomControls(false);//隐藏webview缩放按钮
        }
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Overview mode together with a wide viewport fits the page width to the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        mProtocolEngine.addObserver(this);
        mProtocolEngine.sendHttpRequest(ELiveCommand.CMD_APPLICATIONSTATUS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the WebView pauses and resumes together with the activity.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        mProtocolEngine.delObserver(this);
        super.onDestroy();
    }

    /**
     * Returns defValue for any parse failure, including null input.
     */
    private int toInt(String str, int defValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
        }
        return defValue;
    }

    /**
     * webView页面初始化
     */
    public void webViewInit() {

        // The extras are read only here, after the status reply; missing keys give null for the
        // strings and 0 for downMiss.
        applicationID = bundle.getString("applicationID");//应用ID
        applicationLogoURL = bundle.getString("applicationLogoURL");//应用logo
        applicationDesURL = bundle.getString("applicationDesURL");//应用介绍
        downMiss = bundle.getInt("downMiss");//应用按钮显示

        mBtnDownload.setText(downloadStatusContent);//下载
        mBtnPurchase.setText(saleStatusContent);//购买
        // downMiss 1 hides Download; otherwise Download is visible only when downloadStatus is 0.
        if (downMiss == 1) {
            mBtnDownload.setVisibility(View.GONE);
        } else {
            mBtnDownload.setVisibility(View.VISIBLE);
            if (downloadStatus == 0) {
                mBtnDownload.setVisibility(View.VISIBLE);
            } else {
                mBtnDownload.setVisibility(View.GONE);
            }
        }

        if (saleStatus == 0) {
            mBtnPurchase.setVisibility(View.VISIBLE);
        } else {
            mBtnPurchase.setVisibility(View.GONE);
        }

        // Without a description URL, mUrl keeps its previous value (null at first), and webView
        // then loads nothing.
        if (applicationDesURL != null) {
            mUrl = applicationDesURL;
        }

    }

    /**
     * webView加载网页
     */
    public void webView() {

        try {
            // isNetworkUrl accepts only http and https and rejects null or empty strings, so any
            // other URL is skipped without a message.
            if (URLUtil.isNetworkUrl(mUrl)) {
                mWebView.loadUrl(mUrl);
            }
        } catch (Exception e) {
            LogFactory.e(DEBUG_TAG, e.toString());
        }
        mWebView.setWebViewClient(new WebViewClient() {
            // 加载超过连接重写
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true always takes navigation away from the WebView: http and https
                // links load again in this same view, and any other scheme is dropped.
                if (URLUtil.isNetworkUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            // 加载页面完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The button bar appears only after a page finishes loading, so it stays in its
                // layout state if nothing loads.
                webBtnLayout.setVisibility(View.VISIBLE);
                LogFactory.d("test", "lxh test onPageFinished:" + url);
            }

            // 加载页面开始调用
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

        });
        // 设置WebChromeClient类
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Returning true makes the page wait for this dialog; because the dialog is not
                // cancelable, OK is the only way out and it always resolves the JsResult, so the
                // script does not stay blocked.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        WebViewActivity.this);
                builder.setTitle("提示对话框");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                // Same pattern, with OK mapped to confirm() and Cancel to cancel(), so the page's
                // confirm() gets true or false.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        WebViewActivity.this);
                builder.setTitle("带选择的对话框");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView progress runs from 0 to 100 while the window progress scale runs to
                // 10000, so 50 percent becomes 5000.
                WebViewActivity.this.getWindow().setFeatureInt(
                        Window.FEATURE_PROGRESS, newProgress * 100);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    //设置金回退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back steps through the WebView history first, and falls through to the default handling,
        // which closes the screen, only when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 用户首选浏览器调用网络
     */
    public void interNet() {
        // Passes the URL to whatever app handles ACTION_VIEW, usually the browser; both callers
        // check isNetworkUrl first.
        uri = Uri.parse(mUrl);
        intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onProtocolNotifycation(int cmd, int errcode) {
        switch (cmd) {
            case ELiveCommand.CMD_APPLICATIONSTATUS:
                dismissProgressDialog();
                // Only success fills in the button data and loads the page; on failure a toast is
                // shown and the WebView stays empty.
                if (errcode == 0) {
                    UserData userData = ProtocolData.getInstance().userData;
                    downloadStatus = userData.appStatus.downloadStatus;
                    downloadStatusContent = userData.appStatus.downloadStatusContent;
                    downloadURL = userData.appStatus.downloadURL;
                    saleStatus = userData.appStatus.saleStatus;
                    saleStatusContent = userData.appStatus.saleStatusContent;
                    saleURL = userData.appStatus.saleURL;
                    webViewInit();
                    webView();
                } else {
                    showErrorToast(errcode);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.webImgeBack:
                finish();
                break;

            case R.id.webBtnDownload:
                // mUrl holds the download URL from here on, even if the check below rejects it;
                // the Purchase case does the same with saleURL.
                mUrl = downloadURL;
                if (URLUtil.isNetworkUrl(mUrl)) {
                    interNet();
                }
                break;
            case R.id.webBtnPurchase:
                mUrl = saleURL;
                if (URLUtil.isNetworkUrl(mUrl)) {
                    interNet();
                }
                break;
            default:
                break;
        }
    }

}
