/*
 * Reports a pointer that enters this edge view while the service shows connection state 2,
 * switching is enabled and edge crossing is armed. The pointer x becomes ten-thousandths of the
 * screen dimension for the current orientation, AcrossService.onEdgeReached receives that value,
 * and the view is hidden. Every hover event returns true, so the view consumes them whether or not
 * anything is reported.
 */
package across.settings;

import android.view.MotionEvent;
import android.view.View;

import com.clixon.across.android.AcrossClient.AcrossService;

/**
 * Left-edge counterpart, requiring activeEdge 2; uses x and the same extents as
 * with the upper and lower edges.
 */
public final class LeftEdgeHoverListener implements View.OnHoverListener {
    public final AcrossService service;

    public LeftEdgeHoverListener(AcrossService service) {
        this.service = service;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        AcrossService service = this.service;
        if (service.connectionState.get() == 2 && service.switchEnabled.get() && service.activeEdge.get() == 2
                && service.edgeActive.get() && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            int rotation = service.display.getRotation();
            int baseRotation = service.baseRotation;
            float position;
            int extent;
            // Width and height are swapped when the current orientation differs from the base one
            if ((baseRotation != 0 && baseRotation != 2 || rotation != 0 && rotation != 2)
                    && (baseRotation != 1 && baseRotation != 3 || rotation != 1 && rotation != 3)) {
                float x = event.getX();
                // Multiplying x by its precision gives the raw coordinate; with precision 1 and
                // extent 2400, x 600 becomes 6,000,000 / 2400 = 2500.
                position = event.getXPrecision() * x * 10000.0F;
                extent = service.screenHeight;
            } else {
                float x = event.getX();
                position = event.getXPrecision() * x * 10000.0F;
                extent = service.screenWidth;
            }
            AcrossService.onEdgeReached(service, (int) (position / extent));
            service.leftEdgeView.setVisibility(View.GONE);
        }
        return true;
    }
}
