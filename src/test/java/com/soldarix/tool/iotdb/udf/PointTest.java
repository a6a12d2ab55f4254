/*
 * Checks the ordering that Point's compareTo defines: sorting ranks points by value and breaks
 * ties by time, a null value sorts after the others in this case, and comparing values held in
 * different Number wrapper classes throws.
 */
package com.soldarix.tool.iotdb.udf;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PointTest {

    private static Point point(long time, Number value) {
        return Point.PointBuilder.aPoint().withTime(time).withValue(value).build();
    }

    @Test
    public void sortsByValueThenTimeWithNullValuesLast() {
        List<Point> points = Arrays.asList(point(1, null), point(2, 5L), point(3, 2L), point(0, 5L));
        Collections.sort(points);
        // Values null, 5, 2, 5 at times 1, 2, 3, 0 sort to time 3 (value 2), then 0 before 2 (tied
        // 5s), then 1 (null).
        assertEquals(Arrays.asList(3L, 0L, 2L, 1L),
                points.stream().map(Point::getTime).collect(Collectors.toList()));
    }

    @Test(expected = RuntimeException.class)
    public void valuesOfDifferentWrapperClassesThrow() {
        point(1, 1).compareTo(point(2, 1L));
    }
}
