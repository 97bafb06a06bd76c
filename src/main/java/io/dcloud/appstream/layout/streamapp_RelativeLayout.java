package io.dcloud.appstream.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.appstream.StreamAppMainActivity;

/**
 * The left part of a list row: a tap starts the row's app.
 */
public class streamapp_RelativeLayout extends RelativeLayout implements View.OnClickListener {
	public StreamAppMainActivity mcontext;
	public String sCurrentAppid;

	public streamapp_RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mcontext.startApplicationUnStoreup(sCurrentAppid);
	}
}
