/*
 * Holds the mutable state of one detected spot: its position, radius and roundness, plus public
 * counters and a point history.
 */
package org.telvavia;

import java.util.ArrayList;

import org.opencv.core.Point;

public class spot{

    public Point center;
    public Point firstcenter;
    public int radius;
    public int index;
    public int timesaw;
    public float speed_index;
    public double round_index;
    public int event;
    public int orphanTimeOut;
    public ArrayList<Point> pointHistory;

    public spot(Point center,int radius,double round_index){
        this.center = center;
        // A separate copy, so changing center's coordinates leaves the starting position intact.
        this.firstcenter = new Point(center.x, center.y);
        this.radius = radius;
        this.round_index = round_index;
    }

    public spot(){

    }
    

    
}
