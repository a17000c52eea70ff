// Stand-in for MPAndroidChart v2 (com.github.mikephil.charting), because no reachable registry
// serves that library. It holds only what DatalabActivity calls.
package com.github.mikephil.charting.components;

/** The x axis; this stand-in draws it at the bottom, the one position the app uses. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean avoidFirstLastClipping;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }
}
