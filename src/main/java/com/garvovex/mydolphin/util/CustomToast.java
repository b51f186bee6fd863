/*
 * Shows a short toast centered horizontally and raised 300 pixels above the bottom edge of the
 * screen.
 */
package com.garvovex.mydolphin.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {
	public static void middleBottom(Context context, String txt) {
		Toast toast = Toast.makeText(context, txt, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 300);
		toast.show();
	}
}
