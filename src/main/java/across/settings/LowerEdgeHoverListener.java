/*
 * Handles hover on the lower edge view. A report happens only on a hover-enter while the service
 * is connected (state 2), switching is enabled, the lower edge (activeEdge 1) is selected and
 * edgeActive is set. The pointer x, scaled by 10000 over the screen dimension that matches the
 * orientation, goes to AcrossService.onEdgeReached, and the view is then set to GONE.
 */
package across.settings;

import android.view.MotionEvent;
import android.view.View;

import com.clixon.across.android.AcrossClient.AcrossService;

public final class LowerEdgeHoverListener implements View.OnHoverListener {
    public final AcrossService service;

    public LowerEdgeHoverListener(AcrossService service) {
        this.service = service;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        AcrossService service = this.service;
        if (service.connectionState.get() == 2 && service.switchEnabled.get() && service.activeEdge.get() == 1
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
                // Screen height is the divisor when the current rotation and the base rotation
                // fall in different portrait/landscape groups, for example base 0 with rotation 1.
                extent = service.screenHeight;
            } else {
                float x = event.getX();
                position = event.getXPrecision() * x * 10000.0F;
                extent = service.screenWidth;
            }
            // For example x 270 with extent 1080 and precision 1 gives 2500.
            AcrossService.onEdgeReached(service, (int) (position / extent));
            service.lowerEdgeView.setVisibility(View.GONE);
        }
        return true;
    }
}
