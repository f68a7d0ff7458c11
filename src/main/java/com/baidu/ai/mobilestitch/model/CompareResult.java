/*
 * Holds the outcome of comparing frames: a direction, one of four overlap status codes, a growing
 * list of points, and flags for whether the direction is valid and whether it should be checked.
 * The overlap status is fixed at construction, while the direction and both flags can change later
 * through setters.
 */
package com.baidu.ai.mobilestitch.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** 比较的结果，包括方向和重叠状态
 */
public class CompareResult {
    /**
     * 重叠面积太小
     */
    public static final int OVERLAP_TOO_FAR = 0;
    /**
     * 重叠面积太大
     */
    public static final int OVERLAP_TOO_CLOSE = 1;
    /**
     * 重叠面积合适
     */
    public static final int OVERLAP_CORRECT = 2;
    /**
     * 没有重叠
     */
    public static final int OVERLAP_NO = 3;
    
    private int direction;
    /**
     * The constructor does not set this, so it stays false until setDirectionValid is called.
     */
    private boolean directionValid;
    private final int overlapStatus;
    /**
     * Starts empty and grows only through addPoint; getPoints returns this same list, so changes a
     * caller makes to it are seen here.
     */
    private List<PointF> points;
    private boolean checkDirection;
    
    /**
     * @param direction 方向
     * @param overlapStatus [{@link #OVERLAP_TOO_FAR}, {@link #OVERLAP_TOO_CLOSE}, {@link #OVERLAP_CORRECT}, {@link #OVERLAP_NO}]
     * @param checkDirection 是否检查方向
     */
    public CompareResult(int direction, int overlapStatus, boolean checkDirection){
        this.direction = direction;
        this.overlapStatus = overlapStatus;
        this.checkDirection = checkDirection;
        points = new ArrayList<>();
    }
    
    public void addPoint(PointF point){
        points.add(point);
    }
    
    public int getDirection() {
        return direction;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }
    public int getOverlapStatus() {
        return overlapStatus;
    }

    public List<PointF> getPoints() {
        return points;
    }

    public boolean isDirectionValid() {
        return directionValid;
    }

    public void setDirectionValid(boolean directionValid) {
        this.directionValid = directionValid;
    }

    public boolean needCheckDirection() {
        return checkDirection;
    }

    public void setCheckDirection(boolean checkDirection) {
        this.checkDirection = checkDirection;
    }
}
