package io.dcloud.appstream.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import io.dcloud.appstream.StreamAppMainActivity;

/**
 * The right part of a list row, the star: a tap stores or unstores the row's app.
 */
public class streamapp_RigthLelativelayout extends RelativeLayout implements View.OnClickListener {
	public StreamAppMainActivity mcontext;
	public String sCurrentAppid;

	public streamapp_RigthLelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mcontext.stroeUpApplication(sCurrentAppid);
	}
}
