package across.settings;

import android.view.MotionEvent;
import android.view.View;

import com.clixon.across.android.AcrossClient.AcrossService;

/**
 * On hover entry at the upper edge while connected and this edge is active, reports the position
 * in ten-thousandths of the extent and hides the edge view.
 */
public final class UpperEdgeHoverListener implements View.OnHoverListener {
    public final AcrossService service;

    public UpperEdgeHoverListener(AcrossService service) {
        this.service = service;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        AcrossService service = this.service;
        // State 2 and edge 0 must both match.
        if (service.connectionState.get() == 2 && service.switchEnabled.get() && service.activeEdge.get() == 0
                && service.edgeActive.get() && event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            int rotation = service.display.getRotation();
            int baseRotation = service.baseRotation;
            float position;
            int extent;
            // Width and height are swapped when the current orientation differs from the base one
            if ((baseRotation != 0 && baseRotation != 2 || rotation != 0 && rotation != 2)
                    && (baseRotation != 1 && baseRotation != 3 || rotation != 1 && rotation != 3)) {
                float x = event.getX();
                position = event.getXPrecision() * x * 10000.0F;
                extent = service.screenHeight;
            } else {
                float x = event.getX();
                position = event.getXPrecision() * x * 10000.0F;
                extent = service.screenWidth;
            }
            // For example x 540 on a 1080 extent with precision 1 gives 5400 / 1080 = 5000.
            AcrossService.onEdgeReached(service, (int) (position / extent));
            service.upperEdgeView.setVisibility(View.GONE);
        }
        return true;
    }
}
