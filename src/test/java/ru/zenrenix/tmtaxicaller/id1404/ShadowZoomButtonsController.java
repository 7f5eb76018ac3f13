/*
 * Replaces ZoomButtonsController's setZoomInEnabled and setZoomOutEnabled with empty methods in
 * Robolectric runs. No other method of the class is shadowed here.
 */
package ru.zenrenix.tmtaxicaller.id1404;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's zoom buttons: the sandbox cannot build the framework's zoom controls, so osmdroid's calls to them do nothing. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
