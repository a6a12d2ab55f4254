/*
 * Computes the median of one numeric series as an IoTDB user-defined table function. validate
 * checks the input and the position attribute, and beforeStart records the data type and the
 * chosen side. transform buffers each non-null row as a Point, and terminate sorts the buffer and
 * emits a single point. The data type read in beforeStart drives both the boxing of input and the
 * typed write of output, so those two switch statements must stay in step.
 */
package com.soldarix.tool.iotdb.udf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.iotdb.db.query.udf.api.UDTF;
import org.apache.iotdb.db.query.udf.api.access.Row;
import org.apache.iotdb.db.query.udf.api.collector.PointCollector;
import org.apache.iotdb.db.query.udf.api.customizer.config.UDTFConfigurations;
import org.apache.iotdb.db.query.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.db.query.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.db.query.udf.api.customizer.strategy.RowByRowAccessStrategy;
import org.apache.iotdb.db.query.udf.api.exception.UDFInputSeriesDataTypeNotValidException;
import org.apache.iotdb.tsfile.file.metadata.enums.TSDataType;

public class UDTFMedian implements UDTF {

    private static final String ATTRIBUTE = "position";
    private static final String MSG = "position only can be left or right";

    private static final int VALUE_INDEX = 0;
    private TSDataType dataType;
    /**
     * Every row is kept in memory until terminate, so memory grows with the length of the series.
     */
    private List<Point> points;
    /**
     * Decides which middle element wins when the count is even.
     */
    private UDTFMedianPosition position;

    @Override
    public void validate(UDFParameterValidator validator) throws Exception {
        // 校验，一个数值序列（int、long、float、double）、必选一个属性、只能是 left 或者 right
        validator.validateInputSeriesNumber(1)
                .validateInputSeriesDataType(VALUE_INDEX, TSDataType.INT32, TSDataType.INT64, TSDataType.FLOAT, TSDataType.DOUBLE)
                .validateRequiredAttribute(ATTRIBUTE)
                .validate(o -> UDTFMedianPositionHelper.exists(((UDFParameters)o).getAttributes().get(ATTRIBUTE))
                        , MSG, validator.getParameters());
    }

    @Override
    public void beforeStart(UDFParameters udfParameters, UDTFConfigurations udtfConfigurations) throws Exception {
        dataType = udfParameters.getDataType(VALUE_INDEX);
        points = new ArrayList<>();
        position = UDTFMedianPositionHelper.from(udfParameters.getAttributes().get(ATTRIBUTE));
        udtfConfigurations
                .setAccessStrategy(new RowByRowAccessStrategy())
                .setOutputDataType(dataType);
    }

    @Override
    public void transform(Row row, PointCollector collector) throws Exception {
        // Null rows are skipped, so they neither count toward the size nor shift the median.
        if (!row.isNull(VALUE_INDEX)) {
            points.add(Point.PointBuilder.aPoint()
                    .withTime(row.getTime())
                    .withValue(boxNumber(row))
                    .build());
        }
    }

    /**
     * Boxes each value to the Java class that matches the series type. This keeps every stored
     * value the same class, as Point.compareValue requires, and lets put cast it back without
     * failure.
     */
    private Number boxNumber(Row row) throws Exception {
        Number v = null;
        switch (dataType){
            case INT32:
                v = row.getInt(VALUE_INDEX);
                break;
            case INT64:
                v = row.getLong(VALUE_INDEX);
                break;
            case FLOAT:
                v = row.getFloat(VALUE_INDEX);
                break;
            case DOUBLE:
                v = row.getDouble(VALUE_INDEX);
                    break;
            default:
                throw new UDFInputSeriesDataTypeNotValidException(VALUE_INDEX, dataType, TSDataType.INT32, TSDataType.INT64, TSDataType.FLOAT, TSDataType.DOUBLE);
        }
        return v;
    }


    @Override
    public void terminate(PointCollector collector) throws Exception {
        // An empty series produces no output at all.
        if (points.isEmpty()) return;
        Collections.sort(points);
        int size = points.size();
        Point point;
        // With four sorted values 1,2,3,4, LEFT picks index 1 (value 2) and RIGHT picks index 2
        // (value 3). With five values, both pick index 2. The emitted timestamp is the one of the
        // chosen sample.
        if (size % 2 == 0 && position == UDTFMedianPosition.LEFT){
            point = points.get(size / 2 - 1);
        }else{
            point = points.get(size / 2);
        }
        put(point, collector);
    }

    /**
     * Writes the chosen sample with its own timestamp, using the collector method for the series
     * type.
     */
    private void put(Point point, PointCollector collector) throws Exception {
        switch (dataType){
            case INT32:
                collector.putInt(point.getTime(), (Integer)point.getValue());
                break;
            case INT64:
                collector.putLong(point.getTime(), (Long)point.getValue());
                break;
            case FLOAT:
                collector.putFloat(point.getTime(), (Float)point.getValue());
                break;
            case DOUBLE:
                collector.putDouble(point.getTime(), (Double)point.getValue());
                break;
            default:
                throw new UDFInputSeriesDataTypeNotValidException(VALUE_INDEX, dataType, TSDataType.INT32, TSDataType.INT64, TSDataType.FLOAT, TSDataType.DOUBLE);
        }
    }

}
