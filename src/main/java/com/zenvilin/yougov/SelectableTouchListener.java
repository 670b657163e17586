/*
 * Turns raw touches on a view into select and deselect calls that subclasses implement.
 */
package com.zenvilin.yougov;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public abstract class SelectableTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch (View view, MotionEvent motion_event) {
		switch (motion_event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				select (view);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				deselect (view);
				break;
			case MotionEvent.ACTION_MOVE:
				// getX and getY are relative to the view, so adding its left and top puts the
				// point in the same parent coordinates as the rectangle; a finger sliding off
				// deselects, and sliding back does not reselect.
				RectF view_rect = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				if (!view_rect.contains(view.getLeft() + motion_event.getX(), view.getTop() + motion_event.getY()))
					deselect (view);
				break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch and click handling
		// still runs.
		return false;
	}
	
	protected abstract void select (View view);
	
	protected abstract void deselect (View view);

}
