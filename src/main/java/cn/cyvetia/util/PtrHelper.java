/*
 * Static helpers for pull-to-refresh screens: setupHeader gives a frame a Material-style header
 * with the app's refresh colours, and isTouchInside tests a touch event against a view's bounds on
 * screen.
 */
package cn.cyvetia.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import cn.cyvetia.ph.R;

import com.mivolia.base.util.DensityUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrHelper {

	public static void setupHeader(Context context, PtrClassicFrameLayout ptrFrame) {
		in.srain.cube.views.ptr.header.MaterialHeader header = new in.srain.cube.views.ptr.header.MaterialHeader(context);
		header.setPtrFrameLayout(ptrFrame);
		header.setColorSchemeColors(context.getResources().getIntArray(R.array.refresh_colors));
		// -1 and -2 are the match-parent and wrap-content sizes, so the header spans the width and
		// takes its own height.
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		// 20 dp top and bottom padding is converted to pixels for the current screen density.
		header.setPadding(0, DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20));
		
		ptrFrame.setHeaderView(header);
		// The header is also registered as a UI handler so it follows the pull and refresh
		// progress.
		ptrFrame.addPtrUIHandler(header);
	}
	
	public static boolean isTouchInside(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		// Raw event coordinates and getLocationOnScreen both use screen space, and the edges count
		// as inside: a view at x 100 with width 50 accepts rawX 150 but not 150.5.
		if (ev.getRawX() < x
				|| ev.getRawX() > (x + view.getWidth())
				|| ev.getRawY() < y 
				|| ev.getRawY() > (y + view.getHeight())) {
			return false;
		} else {
			return true;
		}
	}
	
}
