/*
 * Sends one audience report as a GET request to a randomly chosen configuration host, with the app
 * id, device identifiers, app version and network and screen details in the query string. The
 * constructor keeps the activity and app id, and sendAudience() builds the URL, executes it
 * through HttpHelper and logs the returned status code.
 */
package com.adsmogo.audience;

import android.app.Activity;
import android.os.Build;

import com.adsmogo.informationflow.util.AdsMogoRequestDomain;
import com.adsmogo.informationflow.util.DeviceInfo;
import com.adsmogo.informationflow.util.HttpHelper;
import com.adsmogo.informationflow.util.L;

import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;

/**
 * @description 用于收集受众信息的类
 */
public final class AudienceSender {

	private Activity activity;
	private String appId;
	public AudienceSender(Activity activity,String appId){
		this.activity = activity;
		this.appId = appId;
	}
	
	/**
	 * Description 发送一条受众数据
	 */
	public final void sendAudience(){
		
		L.i("AdsMOGO SDK","sendAudiance start");
		// With no activity, nothing is sent.
		if(activity != null){
			// Picks a suffix index from a random int, e.g. with 3 suffixes a draw of -7 gives 7 %
			// 3 = 1. The list must hold at least one entry.
			String domainSuffix = AdsMogoRequestDomain.getDomainSuffixes().get(Math.abs(new Random().nextInt()) % AdsMogoRequestDomain.getDomainSuffixes().size());
			// 14 values fill 14 placeholders; si combines the device id and the id suffix, vr is
			// fixed at "1.4.1", and the OS release and model are URL-encoded.
			String audianceUrl = String.format("http://"+"cfg."+AdsMogoRequestDomain.getDomainName()+domainSuffix+"/Audiance.ashx?aid=%s" +
					"&uid=%s&vr=%s&pn=%s&uv=%s" +
					"&uc=%s&nt=%s&mn=%s&os=%s&dn=%s" +
					"&si=%s%s&ra=%s&cn=%s", appId,
					DeviceInfo.getUserId(activity),"1.4.1",
					DeviceInfo.getPackageName(activity),
					DeviceInfo.getVersionName(activity), DeviceInfo.getVersionCode(activity)+"",
					DeviceInfo.getNetworkType(activity), 
					DeviceInfo.getMobileNetwork(activity), URLEncoder.encode(Build.VERSION.RELEASE), 
					URLEncoder.encode(Build.MODEL), DeviceInfo.getDeviceId(activity),
					DeviceInfo.getIdSuffix(),DeviceInfo.getScreenResolution(activity),"cn");
			L.i("AdsMOGO SDK","audianceUrl>>>>>"+audianceUrl);
			HttpGet getRequest = new HttpGet(audianceUrl);
			HttpHelper httpHelper = new HttpHelper();
			int statusCode  = httpHelper.execute(getRequest);
			L.i("AdsMOGO SDK","sendAudiance finish status code-->"+statusCode);
		}
	}
}
