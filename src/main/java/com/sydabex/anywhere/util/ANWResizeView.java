/*
 * Animates a view's layout width and height from its current size toward a target size. setParams
 * must run before the animation starts, because it records the starting size and the deltas that
 * applyTransformation scales on each frame.
 */
package com.sydabex.anywhere.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ANWResizeView extends Animation 
{
	private View view;
	private int deltaHeight;
	private int startHeight;
	private int deltaWidth;
	private int startWidth;
	
	public ANWResizeView(View v) 
	{
		this.view = v;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime,Transformation t) 
	{
		// For example, a start height of 100 and a target of 300 give a delta of 200, so at
		// interpolatedTime 0.5 the height is 200.
		view.getLayoutParams().height = (int) (startHeight + deltaHeight *interpolatedTime);
		view.getLayoutParams().width = (int) (startWidth + deltaWidth * interpolatedTime);
		view.requestLayout();
	}

	@Override
	public void setDuration(long durationMillis) 
	{
		super.setDuration(durationMillis);
	}
	
	@Override
	public boolean willChangeBounds() 
	{
		return true;
	}

	public void setParams(int width, int height)
	{
		startHeight =  view.getHeight();
		startWidth = view.getWidth();
		deltaHeight = height - startHeight;
		deltaWidth = width - startWidth;
	}
}
