package it.smart21.android.listview.util;

/**
 * An entry of the application menu, read from an item "TYPE|title|link|login" of the
 * R.array.menu_application array. type is e.g. SECTION, USER_PROFILE, ITEM_WEBVIEW_URL,
 * ITEM_BROWSER_URL, ADD_ITEM or ITEM_FUNCTION; link is a URL or a function name; login is
 * LOGIN_REQUESTED when the entry needs a logged user.
 */
public class MenuItem {

	private String type;
	private String title;
	private String link;
	private String loginRequirement;

	public MenuItem(String type, String title, String link, String loginRequirement) {
		this.type = type;
		this.title = title;
		this.link = link;
		this.loginRequirement = loginRequirement;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

}
