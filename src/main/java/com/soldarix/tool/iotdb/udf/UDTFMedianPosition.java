package com.soldarix.tool.iotdb.udf;

/**
 * Names the two median sides; the lowercase string is the accepted attribute value.
 */
public enum UDTFMedianPosition {
    LEFT("left"),
    RIGHT("right");

    private final String position;

    UDTFMedianPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

}
