/*
 * Shows one small centered progress popup over the app list and removes it again, holding the
 * popup and its activity in static fields. showWaiting closes any earlier popup first, so at most
 * one is on screen. closeWaitting clears both fields and can be called when nothing is shown.
 * GetWaitingInstance separately returns a detached progress bar built from the same layout for
 * callers to place themselves.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import io.dcloud.RInformation;

public class StreamAppWaiting {
	
	
	/**
	 * Only one popup is held: showWaiting closes the earlier one first.
	 */
	static private PopupWindow msPopupWindow;
	/**
	 * Kept only to scale the popup size by density; cleared on close.
	 */
	static private StreamAppMainActivity mListActivity= null;

	public static void showWaiting(StreamAppMainActivity context,ListView listView )
	{
		closeWaitting();
		msPopupWindow = new PopupWindow(context.getApplicationContext() );
		mListActivity = context;
		LinearLayout layOut = new LinearLayout(context.getApplicationContext());
		
		
		LayoutInflater li = (LayoutInflater)context.getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = li.inflate(RInformation.LAYOUT_SNOW_BLACK_PROGRESS,null);
		ProgressBar mProgressBar = (ProgressBar)view.findViewById(RInformation.ID_PROGRESSBAR);
		// The bar is detached from its inflated parent because Android refuses to add a view that
		// already has a parent to another layout.
		if( mProgressBar.getParent() != null ) {
			((ViewGroup)(mProgressBar.getParent())).removeView(mProgressBar);
		}
		layOut.addView(mProgressBar);
		msPopupWindow.setContentView(layOut);
		// 48 is scaled by density, giving a 96×96 pixel popup at density 2.0.
		msPopupWindow.setWidth(StreamAppUtil.getDeivceSuitablePixel(mListActivity,48));
		msPopupWindow.setHeight(StreamAppUtil.getDeivceSuitablePixel(mListActivity,48));
		msPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Anchored to the list's window, centered, with zero offsets.
		msPopupWindow.showAtLocation(listView,Gravity.CENTER,0,0);
	}
	
	
	public static ProgressBar GetWaitingInstance(Context context){
		LayoutInflater li = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = li.inflate(RInformation.LAYOUT_SNOW_BLACK_PROGRESS,null);
		ProgressBar mProgressBar = (ProgressBar)view.findViewById(RInformation.ID_PROGRESSBAR);
		if( mProgressBar.getParent() != null ) {
			((ViewGroup)(mProgressBar.getParent())).removeView(mProgressBar);
		}
		return mProgressBar;
	}
	
	public static void closeWaitting(){		
		if(msPopupWindow != null)
		{
			msPopupWindow.dismiss();
			msPopupWindow = null;
		}
		mListActivity = null;

	} 
}
