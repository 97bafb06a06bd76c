/*
 * Copies resource ids from the generated R class into static int fields, so the launcher's code
 * refers to layouts, view ids and drawables through these names; each value is taken once, when
 * the class loads.
 */
package io.dcloud;

import io.dcloud.appstream.R;

/**
 * The resource ids the launcher's code reads, taken from R.
 */
public class RInformation {
	/**
	 * The progress layout and the id of the progress bar inside it.
	 */
	public static int LAYOUT_SNOW_BLACK_PROGRESS = R.layout.snow_black_progress;
	public static int ID_PROGRESSBAR = R.id.progressBar;

	/**
	 * The list row layout and the ids of its views: icon, summary, title, star icon, clickable
	 * left part, clickable star part and divider.
	 */
	public static int STREAMAPP_LAYOUT_LISTITEM = R.layout.streamapp_list_item;
	public static int STREAMAPP_LIST_ITEM_APPICON = R.id.streamapp_list_item_appicon;
	public static int STREAMAPP_LIST_ITEM_APPSUMMARY = R.id.streamapp_list_item_appsummary;
	public static int STREAMAPP_LIST_ITEM_APPTITLE = R.id.streamapp_list_item_apptitle;
	public static int STREAMAPP_LIST_ITEM_STOREUPICON = R.id.streamapp_list_item_storeupicon;
	public static int STREAMAPP_LIST_ITEM_LEFTPART = R.id.streamapp_list_item_leftpart;
	public static int STREAMAPP_LIST_ITEM_STOREUP = R.id.streamapp_list_item_storeup;
	public static int STREAMAPP_LIST_ITEM_DIVIDER = R.id.streamapp_list_item_divider;

	/**
	 * The default app icon and the two star images for stored and unstored apps.
	 */
	public static int STREAMAPP_DRAWABLE_APPDEFULTICON = R.drawable.streamapp_appdefulticon;
	public static int STREAMAPP_DRAWABLE_STOREUP = R.drawable.streamapp_storeup;
	public static int STREAMAPP_DRAWABLE_UNSTOREUP = R.drawable.streamapp_unstoreup;

	/**
	 * The two buttons of the dialog layout that ViewHelper.showDefaultDialog fills.
	 */
	public static int ID_DCLOUD_DIALOG_BTN1 = R.id.dcloud_dialog_btn1;
	public static int ID_DCLOUD_DIALOG_BTN2 = R.id.dcloud_dialog_btn2;
}
