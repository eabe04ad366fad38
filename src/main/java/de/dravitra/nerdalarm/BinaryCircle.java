package de.dravitra.nerdalarm;

import android.graphics.Point;

/**
 * One circle of the binary timer: its centre, its label (the bit's value) and whether it is lit.
 */
class BinaryCircle {

    private final Point point;
    private final String value;
    private boolean active;

    BinaryCircle(Point point, String value) {
        this.point = point;
        this.value = value;
    }

    public Point getPoint() {
        return point;
    }

    public String getValue() {
        return value;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
