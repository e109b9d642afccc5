package com.se.cpodmini.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.google.android.gms.maps.model.GroundOverlay;

/**
 * As interpolatedTime runs from 0 to 1, the overlay grows from 0 to startingSize wide and fades
 * from opaque to invisible.
 */
public class PulsAnimation extends Animation {
	private final int startingSize = 100;
	
	// we have reference to the GroundOverlay we want to operate on
	private GroundOverlay groundOverlay;
	
	// the Animation class sorrounds the GroundOverlay
	public PulsAnimation(GroundOverlay groundOverlay) {
		this.groundOverlay = groundOverlay;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// At half time the overlay is 50 wide and half transparent.
		groundOverlay.setDimensions(startingSize * interpolatedTime);
		groundOverlay.setTransparency(interpolatedTime);
	}
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}
	
}
