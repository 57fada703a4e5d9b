/*
 * Plain data holder that Gson fills from the JSON passed to the initSharesdkConfig bridge call: a
 * ShareSDK section with a key pair for each OS, and a list of settings for each platform.
 * MainActivity.initSdk reads the Android app key and walks the platform list to configure each
 * share platform. Gson matches JSON keys to field names, so the fields carry the exact key
 * spellings, capitals included.
 */
package com.priledor.webql.ql;

import java.util.List;

/** 
 * JSon接收
 */
public class JSBean {

	/**
	 * initSdk reads shareSDK.andorid.appkey directly, so the JSON must contain both levels.
	 */
	private ShareSDKEntity shareSDK;
	private List<PlatformEntity> platform;

	public void setShareSDK(ShareSDKEntity ShareSDK) {
		this.shareSDK = ShareSDK;
	}

	public void setPlatform(List<PlatformEntity> Platform) {
		this.platform = Platform;
	}

	public ShareSDKEntity getShareSDK() {
		return shareSDK;
	}

	public List<PlatformEntity> getPlatform() {
		return platform;
	}

	/**
	 * Mirrors a JSON object with an ios member and an andorid member, each holding an appkey and
	 * appsecret pair.
	 */
	public static class ShareSDKEntity {
		private IosEntity ios;
		private AndoridEntity andorid;

		public void setIos(IosEntity Ios) {
			this.ios = Ios;
		}

		public void setAndorid(AndoridEntity Andorid) {
			this.andorid = Andorid;
		}

		public IosEntity getIos() {
			return ios;
		}

		public AndoridEntity getAndorid() {
			return andorid;
		}

		public static class IosEntity {
			private String appkey;
			private String appsecret;

			public void setAppkey(String appkey) {
				this.appkey = appkey;
			}

			public void setAppsecret(String appsecret) {
				this.appsecret = appsecret;
			}

			public String getAppkey() {
				return appkey;
			}

			public String getAppsecret() {
				return appsecret;
			}
		}

		public static class AndoridEntity {
			private String appkey;
			private String appsecret;

			public void setAppkey(String appkey) {
				this.appkey = appkey;
			}

			public void setAppsecret(String appsecret) {
				this.appsecret = appsecret;
			}

			public String getAppkey() {
				return appkey;
			}

			public String getAppsecret() {
				return appsecret;
			}
		}
	}

	/**
	 * Settings for one share platform. initSdk uses name to pick the key set: AppSecret and
	 * RedirectUrl go with SinaWeibo.NAME, and AppId goes with every other name.
	 */
	public static class PlatformEntity {
		private String AppKey;
		private String AppSecret;
		private String AppId;
		/**
		 * Gson leaves fields that are absent from the JSON at Java defaults, so a platform without
		 * SortId gets 0, and one without Enable or ShareByAppClient gets false.
		 */
		private int SortId;
		private boolean Enable;
		private String RedirectUrl;
		private boolean ShareByAppClient;
		private String name;

		public String getRedirectUrl() {
			return RedirectUrl;
		}

		public void setRedirectUrl(String redirectUrl) {
			RedirectUrl = redirectUrl;
		}

		public void setAppKey(String AppKey) {
			this.AppKey = AppKey;
		}

		public void setAppSecret(String AppSecret) {
			this.AppSecret = AppSecret;
		}

		public void setAppId(String AppId) {
			this.AppId = AppId;
		}

		public void setSortId(int SortId) {
			this.SortId = SortId;
		}

		public void setEnable(boolean Enable) {
			this.Enable = Enable;
		}

		public void setShareByAppClient(boolean ShareByAppClient) {
			this.ShareByAppClient = ShareByAppClient;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAppKey() {
			return AppKey;
		}

		public String getAppSecret() {
			return AppSecret;
		}

		public String getAppId() {
			return AppId;
		}

		public int getSortId() {
			return SortId;
		}

		public boolean isEnable() {
			return Enable;
		}

		public boolean isShareByAppClient() {
			return ShareByAppClient;
		}

		public String getName() {
			return name;
		}
	}
}
