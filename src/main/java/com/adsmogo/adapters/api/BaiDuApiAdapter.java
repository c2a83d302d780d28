/*
 * Fetches one interstitial ad as JSON from a remote ad endpoint, renders it in a WebView and
 * reports load, show, click and close events back to the SDK core. handle() checks its
 * dependencies, starts a timeout timer and schedules requestAd(), which builds the query from the
 * ration key and device data, downloads it with fetchUrl() and turns it into a Baidu model with
 * parseBaiduAd(). createWebView() is then posted to the handler, and its page-finished callback
 * marks the adapter ready. showInterstitialAd() later shows that WebView in the full-screen dialog
 * and fires impression pings, while link taps go through openLink() and reportClick().
 */
package com.adsmogo.adapters.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.adview.ShowFullScreenDialog;
import com.adsmogo.controller.ClickAdapterRegistry;
import com.adsmogo.controller.adsmogoconfigsource.AdsMogoConfigCenter;
import com.adsmogo.interstitial.AdsMogoConfigInterface;
import com.adsmogo.interstitial.AdsMogoInterstitialCore;
import com.adsmogo.model.obj.Baidu;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;
import com.adsmogo.util.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @description 百度 API 插屏广告适配器
 */
public class BaiDuApiAdapter extends AdsMogoAdapter {

    Activity activity;
    private AdsMogoConfigInterface configInterface;
    Handler handler;

    Baidu baiduAd;
    WebView webView;
    private ShowFullScreenDialog fullScreenDialog;

    AdsMogoConfigCenter configCenter;
    /**
     * Template with 20 %s placeholders; the String.format call in requestAd() must pass exactly 20
     * values in this order.
     */
    String adUrlFormat = "http://mobads.baidu.com/cpro/ui/mads.php?u=default&ie=1&n=1&tm=512&cm=512&md=1&at=2&v=api_adsmogo&" +
    "q=%s&appid=%s&w=%s&h=%s&prod=%s"
			+ "&tp=%s&brd=%s&bdr=%s&sw=%s&sh=%s"
            + "&sn=%s"
            + "&nop=%s&os=android&cid=%s&g=%s&ip=%s"
			+ "&swi=%s&tab=%s&act=%s&pk=%s&mac=%s";
    
    /**
     * Ad size sent unchanged as w and h in the request, and scaled by screen density in handle()
     * to get the dialog size in pixels.
     */
    int adWidth = 300;
    int adHeight = 250;

    /**
     * Pixel size computed once in handle() and passed to the full-screen dialog when the ad is
     * shown.
     */
    private double widthPx;
    private double heightPx;
    private double density;
    private TaskScheduler scheduler;

    public BaiDuApiAdapter(AdsMogoConfigInterface adsMogoConfigCenter, Ration ration) {
        super(adsMogoConfigCenter, ration);
        L.v("AdsMOGO SDK","start BaiDuApiAdapter");
    }

    /**
     * Each missing dependency ends the call without notifying any listener; only ad type 128
     * reaches the request path.
     */
    @Override
    public void handle() {
    	configInterface = adsMogoConfigInterfaceReference.get();
    	if(configInterface!=null){
    		handler = configInterface.getHandler();
    	}else{
    		return;
    	}
    	if(handler == null){
    		return;
    	}
    	WeakReference<Activity> wActivity = configInterface.getActivityReference();
        if(wActivity!=null){
        	activity = wActivity.get();
        }else{
        	return;
        }
        if(activity == null){
        	return;
        }
        scheduler = configInterface.getScheduler();
        if(scheduler == null){
        	return;
        }
        configCenter = configInterface.getAdsMogoConfigCenter();
        if(configCenter == null){
        	return;
        }
        if (configCenter.getAdType() == 128) {
        	// The budget is TIMEOUT_TIME plus 15 s, because the HTTP request alone can use
        	// TIMEOUT_TIME to connect and again to read before the WebView even starts loading.
        	startTimer(TIMEOUT_TIME + 15000);
            fullScreenDialog = new ShowFullScreenDialog(this.activity);
            fullScreenDialog.setAdsMogoAdapter(this);
            density = AdsMogoScreenCalc.getDensity(activity);
            widthPx = AdsMogoScreenCalc.convertToScreenPixels(adWidth, density);
            heightPx = AdsMogoScreenCalc.convertToScreenPixels(adHeight, density);
            
            // Runs requestAd() on the scheduler with no delay; if the scheduler rejects the task,
            // failure is reported at once.
            boolean sAdSuccess = scheduler.schedule(new Runnable() {

                public void run() {
                    requestAd();
                }

            }, 0, TimeUnit.SECONDS);
            if (!sAdSuccess) {
                notifyAdResult(false, null);
            }
        } else {
        	// Every other ad type fails immediately.
        	L.e("AdsMOGO SDK", "nonsupport type");
            notifyAdResult(false, null);
        }
        
    }

    /**
     * 请求百度广告并解析返回的数据
     */
    private void requestAd() {
        try {
            // The ration key must be a JSON object holding AppID and AppSEC; a missing field
            // throws and ends in the catch below as a failure.
            JSONObject keyJson = new JSONObject(getRation().key);
            String appId = keyJson.getString("AppID");
            String appSec = keyJson.getString("AppSEC");
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSec)) {
                // The query is the secret plus a suffix, e.g. AppSEC "abc" gives q=abc_cpr.
                String query = appSec + "_cpr";
                String width = "" + adWidth;
                String height = "" + adHeight;
                String model = encodeUrl(Build.MODEL);
                String brand = encodeUrl(Build.MANUFACTURER);
                String sdkVersion = encodeUrl(String.valueOf(Build.VERSION.SDK_INT));
                int[] widthAndHeight = AdsMogoScreenCalc.getWidthAndHeight(activity);
                String screenWidth = String.valueOf(widthAndHeight[0]);
                String screenHeight = String.valueOf(widthAndHeight[1]);
                String imei = GetUserInfo.getImei(activity);
                String operator = GetUserInfo.getMccInfo(activity) + GetUserInfo.getMncInfo(activity);
                String ipAddress = GetUserInfo.getIpAddress();
                // Network type "2" maps to swi=1; any other value gives 0.
                String wifi = GetUserInfo.getNetworkType(activity).equals("2") ? "1" : "0";
                String packageName = GetUserInfo.getPackageName(activity);
                String mac = GetUserInfo.getIDByMAC(activity);
                // Values map in order to q, appid, w, h, prod, tp, brd, bdr, sw, sh, sn, nop, cid,
                // g, ip, swi, tab, act, pk and mac, so cid and g are sent empty. If fetchUrl()
                // fails it has already reported failure and returns null.
                String response = fetchUrl(String.format(adUrlFormat, query, appId, width, height, "int", model, brand,
                        sdkVersion, screenWidth, screenHeight, imei, operator, "", "", ipAddress, wifi, "0", "LP,DL",
                        packageName, mac));
                L.i("AdsMOGO SDK", "BaiDuApiAdapter response json:" + response);
                baiduAd = parseBaiduAd(response);
                // parseBaiduAd() returns null both for an empty body and for a malformed one.
                // Repeated failure reports are harmless, because notifyAdResult() clears the
                // listener after its first delivery.
                if (baiduAd != null) {
                    // The WebView is created and loaded through the handler rather than on the
                    // scheduler thread.
                    handler.post(new Runnable() {

                        public void run() {
                            createWebView(baiduAd);
                        }

                    });
                } else {
                    notifyAdResult(false, null);
                }
            } else {
                L.e("AdsMOGO SDK", "BaiDuApiAdapter key is null");
                notifyAdResult(false, null);
            }
        } catch (Exception e) {
            notifyAdResult(false, null);
            L.e("AdsMOGO SDK", "BaiDuApiAdapter requestAd error:" + e);
        }
    }

    /**
     * 创建展示广告的 WebView
     */
    private void createWebView(Baidu baidu) {
        if (baidu != null && activity != null) {
            try {
                webView = new WebView(activity);
                webView.getSettings().setDefaultTextEncodingName("UTF-8");
                webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                webView.getSettings().setJavaScriptEnabled(true);
                // Returning true from shouldOverrideUrlLoading keeps the WebView from navigating
                // itself, so every tapped link goes to openLink() instead.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        openLink(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // Readiness is signalled only when the HTML has finished loading, not when
                        // the JSON arrives.
                        notifyReady();
                    }

                });
                String head = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}</style>";
                // For type "image", the picture is wrapped in a link to a redirect URL built from
                // the URL-encoded curl, the IMEI as sn, and clk=1, and it is stretched to 100% in
                // both directions. Any other type loads only the meta and style header.
                String html = baidu.getType().equals("image")
                        ? head + String.format("<a href='%s'><img width='%s' height='%s' src='%s'></img></a>",
                                "http://mobads.baidu.com/ad.html?url=" + encodeUrl(baidu.getCurl()) + "&sn="
                                        + GetUserInfo.getImei(activity) + "&clk=1", "100%", "100%", TextUtils.htmlEncode(baidu.getPicurl()))
                        : head;
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开广告链接，失败时交给系统浏览器
     */
    private void openLink(String url) {
        // Nothing happens when the activity is gone.
        if (activity != null) {
            ClickAdapterRegistry.getInstance();
            // The adapter is stored in the registry under its toString() key, and the same key is
            // put into the intent extras.
            String key = toString();
            try {
                ClickAdapterRegistry.getAdapters().put(key, this);
                Intent intent = new Intent(activity, AdsMogoWebView.class);
                Bundle bundle = new Bundle();
                bundle.putString("link", url);
                bundle.putString("sendClickSingleton", key);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } catch (Exception e) {
                ClickAdapterRegistry.getAdapters().remove(key);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                reportClick();
            }
        }
    }

    /**
     * 广告加载完成，通知已就绪
     */
    private void notifyReady() {
        // The timer is stopped first, then readiness is reported only while the activity is alive.
        shoutdownTimer();
        if (activity != null && !activity.isFinishing()) {
            setReadyed(true);
            if (adsMogoReadyCoreListener != null) {
                String name = getRation().name;
                // When the ration has no name, a fixed fallback label is sent instead.
                adsMogoReadyCoreListener.onReadyed(TextUtils.isEmpty(name) ? "\u8865\u4f59" : name);
            }
            // The listener is cleared so readiness is delivered at most once.
            adsMogoReadyCoreListener = null;
        }
    }

    @Override
    public void onPageComplete() {
        reportClick();
    }

    @Override
    public void showInterstitialAd() {
        super.showInterstitialAd();
        // The WebView is shown at the density-scaled pixel size. The clklogurl ping runs here at
        // show time, with fixed v and extra2 parameters appended.
        this.startFullTimer();
        if (this.activity != null && !this.activity.isFinishing()) {
            if (fullScreenDialog != null) {
				fullScreenDialog.showFullAdDialog(webView, true, (int) widthPx,
						(int) heightPx);
				if (baiduAd != null) {
					if (baiduAd.getClklogurl() != null
							&& ! baiduAd.getClklogurl().equals("")) {
						final String reportUrl = baiduAd.getClklogurl()
								+ "&v=mgKGg1D8nafb&extra2=nj0snjDsnj0snj0snj0sniskrHTsnjDsnH0snj0sn0Cb";
						// Pings run on the scheduler, and their results are only logged.
						scheduler.schedule(
								new Runnable() {

									public void run() {
										String urlResponse = pingUrl(reportUrl);
										if (urlResponse != null) {
											L.i("AdsMOGO SDK","baidu click url:"+reportUrl);
										}
										
									}

								}, 0, TimeUnit.SECONDS);
					}
					// The mon.s URL, when present, is also pinged on display.
					if (!TextUtils.isEmpty(baiduAd.getMonS())) {
						scheduler.schedule(new Runnable() {

							public void run() {
								String urlResponse = pingUrl(baiduAd.getMonS());
								if (urlResponse != null) {
									L.d("AdsMOGO SDK","BaiDuApiAdapter load MonS:"+baiduAd.getMonS()+","+urlResponse);
								} 
							}

						}, 0, TimeUnit.SECONDS);
					}
				}
				// Success is reported whether or not the dialog exists; failure is reported only
				// when the activity is missing or finishing.
				notifyAdResult(true, null);
			} else {
                notifyAdResult(true, null);
            }
        } else {
        	notifyAdResult(false, null);
        }
    }

    @Override
    public Ration click() {
        return null;
    }

    @Override
    public void finish() {
    }

    /**
     * Reports failure; because this clears the listener, a result arriving later is dropped.
     */
    @Override
    public void requestTimeOut() {
    	L.e("AdsMOGO SDK","BaiDuApiAdapter time out");
        notifyAdResult(false, null);
    }

    /**
     * configCenter is dereferenced, so this relies on handle() having set it. The click is counted
     * in the interstitial core only for ad type 128, and then the mon.c URL is pinged if present.
     */
    final void reportClick() {
        if (this.configCenter.getAdType() == 128) {
            if (adsMogoInterstitialCoreReference != null) {
            	AdsMogoInterstitialCore adsMogoInterstitialCore = adsMogoInterstitialCoreReference.get();
                if(adsMogoInterstitialCore!=null)
                	adsMogoInterstitialCore.countClick(getRation());
            }
        }
        if (baiduAd != null) {
            if (!TextUtils.isEmpty(baiduAd.getMonC())) {
                scheduler.schedule(new Runnable() {

                    public void run() {
                        String urlResponse = pingUrl(baiduAd.getMonC());
                        if (urlResponse != null) {
                        	L.d("AdsMOGO SDK","BaiDuApiAdapter load MonC:"+baiduAd.getMonC()+","+urlResponse);
                        } 
                    }

                }, 0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Stops the timer. If the activity is gone or finishing, the result is dropped and the
     * listener is kept. Otherwise failure calls requestAdFail, success calls requestAdSuccess with
     * 44 only for type 128, and the listener is then cleared so at most one result is delivered.
     */
    final void notifyAdResult(boolean success, ViewGroup viewGroup) {
    	shoutdownTimer();
    	if(activity==null || activity.isFinishing()){
    		return;
    	}
    	if(adsMogoCoreListener==null)
    	{
    		return;
    	}
        if (!success) {
            adsMogoCoreListener.requestAdFail(null);
        } else {
            if (this.configCenter.getAdType() == 128) {
                adsMogoCoreListener.requestAdSuccess(null, 44);
            }
        }
        adsMogoCoreListener = null;
       
    }

    /**
     * Returns the UTF-8 body only for status 200. An empty URL, any other status, or an exception
     * reports failure and returns null. Connect and read time limits are each TIMEOUT_TIME.
     */
    final String fetchUrl(String url) {

        String response = null;
        if (TextUtils.isEmpty(url)) {
        	L.e("AdsMOGO SDK","BaiDuApiAdapter url is null");
            notifyAdResult(false, null);
        } else {
            try {
                final HttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams,
                        TIMEOUT_TIME);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);
                final HttpClient httpClient = new DefaultHttpClient(httpParams);
                L.i("AdsMOGO SDK","url:"+url);
                HttpGet httpGet = new HttpGet(url);

                final HttpResponse httpResp = httpClient.execute(httpGet);
                int statusCode = httpResp.getStatusLine().getStatusCode();

                if (HttpStatus.SC_OK == statusCode) {

                    response = EntityUtils.toString(httpResp.getEntity(), "utf-8");

                } else {
                	L.e("AdsMOGO SDK","BaiDuApiAdapter http request error code:"+statusCode);
                    notifyAdResult(false, null);
                }

            } catch (Exception e) {
            	L.e("AdsMOGO SDK","BaiDuApiAdapter http request err:"+e);
                notifyAdResult(false, null);
            }

        }

        return response;
    }

    /**
     * On UnsupportedEncodingException the input is returned unencoded.
     */
    static String encodeUrl(String url) {
        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }
    
    /**
     * Returns the status code as text for any status, e.g. a 404 gives "404", and returns null
     * only when the request throws. The body is not read, and the connection manager is shut down
     * in every case.
     */
    static  String pingUrl(String url) {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_TIME);
		HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_TIME);
		final HttpClient httpClient = new DefaultHttpClient(httpParams);
		final HttpGet httpGet = new HttpGet(url);
		String str = null;
		try {
			HttpResponse httpResp = httpClient.execute(httpGet);
			int statusCode = httpResp.getStatusLine().getStatusCode();
			str = statusCode + "";
		} catch (Exception e) {
			L.e("AdsMOGO SDK","BaiDuApiAdapter load URL err:"+e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return str;
	}
    
    /**
     * 解析百度广告的信息
     */
    final Baidu parseBaiduAd(final String response) {
    	Baidu adInfo = null;
        JSONObject jo;
        if (TextUtils.isEmpty(response)) {
        	L.e("AdsMOGO SDK","BaiDuApiAdapter json is null");
            notifyAdResult(false, null);
        } else {
            try {
                JSONObject jobj = new JSONObject(response);

                jo = jobj.getJSONArray("ad").getJSONObject(0);
                adInfo = new Baidu();
                adInfo.setType(jo.getString("type"));
                adInfo.setAct(jo.getInt("act"));
                adInfo.setCurl(jo.getString("curl"));
                adInfo.setPicurl(jo.getString("w_picurl"));
                adInfo.setClklogurl(jo.getString("clklogurl"));
                // appname is required only when act is 2.
                if (adInfo.getAct() == 2) {
                    adInfo.setAppName(jo.getString("appname"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The mon block is optional; if it or either field is absent, MonC and MonS stay unset
            // and the matching pings are skipped.
            try {
                JSONObject jos = jo.getJSONObject("mon");
                adInfo.setMonC(jos.getString("c"));
                adInfo.setMonS(jos.getString("s"));
            } catch (Exception e) {
            }
        }
        return adInfo;
    }

	/**
	 * Stops the timer and notifies the close listener once, skipping it if the activity is gone or
	 * finishing.
	 */
	@Override
	public void sendMogoCloseed() {
		shoutdownTimer();
		if(activity==null || activity.isFinishing()){
    		return;
    	}
		if(adsMogoInterstitialCloseedListener!=null){
			adsMogoInterstitialCloseedListener.onInterstitialCloseed();
		}
		adsMogoInterstitialCloseedListener = null;
	}
}
