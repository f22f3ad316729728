package com.misator.bobantang;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's ZoomButtonsController builds no zoom controls, so the map's zoom buttons (which
 * osmdroid's MapView updates) have nothing to update here: the host keeps them as no-ops.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomControls extends ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
