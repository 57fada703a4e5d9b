/*
 * Read-only holder for a share request parsed from the page's JSON, keeping its title, text, title
 * link, image link and site.
 */
package com.priledor.webql.ql;

/** 
 * 分享内容的JSon接收
 */
public class ShareBean {

	private String title;
	private String text;
	private String titleurl;
	private String imageurl;
	private String site;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getTitleurl() {
		return titleurl;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getSite() {
		return site;
	}
}
