package org.telvavia;

import java.util.Arrays;
import java.util.List;

import com.sun.jna.Structure;

/**
 * JNA mirror of the CoreGraphics point: two doubles, x then y.
 */
public class CGPoint extends Structure {
    public double x;
    public double y;

    public CGPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Passed by value, as CGEventCreateMouseEvent takes it.
     */
    public static class ByValue extends CGPoint implements Structure.ByValue {
        public ByValue(double x, double y) {
            super(x, y);
        }
    }

    @Override
    protected List<String> getFieldOrder() {
        return Arrays.asList("x", "y");
    }
}
