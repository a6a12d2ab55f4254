/*
 * Holds one timestamped numeric sample and orders samples by value, then by time, so a sorted list
 * puts the median sample in the middle. The nested builder assembles instances through chained
 * setters.
 */
package com.soldarix.tool.iotdb.udf;

import java.util.Objects;

public class Point implements Comparable<Point>{


    private long time;
    private Number value;


    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }


    /**
     * Orders ascending by value, and equal values fall back to ascending timestamp so ties keep a
     * fixed order. A null argument sorts after this point.
     */
    @Override
    public int compareTo(Point p2) {
        if (Objects.isNull(p2)) return -1;
        Number v1 = this.getValue();
        Number v2 = p2.getValue();
        int c1 = compareValue(v1, v2);
        if (c1 == 0){
            Long t1 = this.getTime();
            Long t2 = p2.getTime();
            return t1.compareTo(t2);
        }
        return c1;
    }

    /**
     * Both values must be the same boxed class among Integer, Long, Float and Double. For example,
     * an Integer compared with a Long throws instead of converting.
     */
    private int compareValue(Number v1, Number v2) {
        // A null value on this side ranks after the other, even when both are null.
        if (Objects.isNull(v1)) return 1;
        if (Objects.isNull(v2)) return -1;

        if (Integer.class == v1.getClass() && Integer.class == v2.getClass()){
            return ((Integer)v1).compareTo((Integer) v2);
        }

        if (Long.class == v1.getClass() && Long.class == v2.getClass()){
            return ((Long)v1).compareTo((Long)v2);
        }

        if (Float.class == v1.getClass() && Float.class == v2.getClass()){
            return ((Float) v1).compareTo((Float) v2);
        }

        if (Double.class == v1.getClass() && Double.class == v2.getClass()){
            return ((Double)v1).compareTo((Double)v2);
        }


        throw new RuntimeException("Point compare value only support int, long, float, double, and both point class is same.");
    }

    public static final class PointBuilder {
        private long time;
        private Number value;

        private PointBuilder() {
        }

        public static PointBuilder aPoint() {
            return new PointBuilder();
        }

        public PointBuilder withTime(long time) {
            this.time = time;
            return this;
        }

        public PointBuilder withValue(Number value) {
            this.value = value;
            return this;
        }

        public Point build() {
            Point point = new Point();
            point.setTime(time);
            point.setValue(value);
            return point;
        }
    }
}
