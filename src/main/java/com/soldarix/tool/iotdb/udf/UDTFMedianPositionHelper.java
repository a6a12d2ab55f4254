/*
 * Looks up a median side by its exact, case-sensitive attribute text, so "Left" is rejected.
 * exists backs validation and from backs setup, and from returns null for unknown text.
 */
package com.soldarix.tool.iotdb.udf;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public class UDTFMedianPositionHelper {

    private static final Map<String, UDTFMedianPosition> positions =
            Arrays.stream(UDTFMedianPosition.values()).collect(
            Collectors.toMap(
                UDTFMedianPosition::getPosition,
                udtfMedianPosition -> udtfMedianPosition));

    public static boolean exists(final String position){
        return positions.containsKey(position);
    }

    public static UDTFMedianPosition from(final String position){
        return positions.get(position);
    }

}
