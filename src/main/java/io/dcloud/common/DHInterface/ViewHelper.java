package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.dcloud.RInformation;
import io.dcloud.appstream.R;

/**
 * The runtime's default dialog: icon, title, message and two buttons.
 */
public class ViewHelper {
	/** A dialog on the dialog layout, moved by x and y from the middle of the screen. */
	public static Dialog createDefaultDialog(Activity activity, int x, int y) {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dcloud_dialog);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
		params.x = x;
		params.y = y;
		dialog.getWindow().setAttributes(params);
		return dialog;
	}

	/** Fills and shows the dialog; it dismisses itself after autoDismissMs. */
	public static void showDefaultDialog(final Dialog dialog, View.OnClickListener listener, Bitmap icon,
			String title, String message, String button1, String button2, int autoDismissMs) {
		ImageView iconView = (ImageView) dialog.findViewById(R.id.dcloud_dialog_icon);
		if (icon != null) {
			iconView.setImageBitmap(icon);
		}
		((TextView) dialog.findViewById(R.id.dcloud_dialog_title)).setText(title);
		((TextView) dialog.findViewById(R.id.dcloud_dialog_msg)).setText(message);
		Button btn1 = (Button) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN1);
		Button btn2 = (Button) dialog.findViewById(RInformation.ID_DCLOUD_DIALOG_BTN2);
		btn1.setText(button1);
		btn2.setText(button2);
		btn1.setOnClickListener(listener);
		btn2.setOnClickListener(listener);
		dialog.show();
		btn1.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, autoDismissMs);
	}
}
