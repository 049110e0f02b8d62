/*
 * Right-edge hover handler. With connection state 2, switching enabled, activeEdge 3 and
 * edgeActive set, a hover-enter has its x turned into ten-thousandths of the orientation-matched
 * screen dimension. AcrossService.onEdgeReached receives that value before rightEdgeView is
 * hidden. Other event kinds and states pass without effect.
 */
package across.settings;

import android.view.MotionEvent;
import android.view.View;

import com.clixon.across.android.AcrossClient.AcrossService;

public final class RightEdgeHoverListener implements View.OnHoverListener {
    public final AcrossService service;

    public RightEdgeHoverListener(AcrossService service) {
        this.service = service;
    }

    @Override
    public final boolean onHover(View view, MotionEvent event) {
        AcrossService service = this.service;
        if (service.connectionState.get() == 2 && service.switchEnabled.get() && service.activeEdge.get() == 3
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
                // When base and current rotation share a group, for example base 1 and rotation 3,
                // the width is the divisor; x 960 on width 1920 gives 5000.
                extent = service.screenWidth;
            }
            AcrossService.onEdgeReached(service, (int) (position / extent));
            service.rightEdgeView.setVisibility(View.GONE);
        }
        // True is returned even when nothing was reported.
        return true;
    }
}
