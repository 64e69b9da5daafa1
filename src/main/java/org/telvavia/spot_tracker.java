/*
 * Keeps finger identity across camera frames. track first merges spots lying closer than 30
 * pixels, then matches each live spot from the previous frame to a nearby current spot so that
 * spot inherits the index. index_pendings then sets event codes and gives unmatched spots fresh
 * indexes. Its result is stored in last_clean_frame, the only state carried between calls, so
 * frames must arrive in capture order. Event 0 marks a new spot, 2 a matched spot, and 1 a
 * previous spot left without a match; each released spot is reported once and then skipped.
 */
package org.telvavia;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class spot_tracker {
    ArrayList<spot> last_clean_frame;
    final  String TAG="spot_tracker";
    /**
     * Half-width in pixels of the square box join_closer_points uses to merge spots.
     */
    final int  nearby_points_thresold=30;
    /**
     * A matched spot that moved less than this distance keeps the previous center, which damps
     * jitter.
     */
    final double  smooth_thresold=4;
    float min_step_delta;
    private int current_index=0;

    public spot_tracker()  {
        min_step_delta=50;
    }
    public  ArrayList<spot> track(ArrayList<spot> current_spots, boolean debug) {
        current_spots = new ArrayList<>(join_closer_points(current_spots));
        // With no history the counter resets, so indexes restart at 1.
        if(last_clean_frame ==null ||  last_clean_frame.isEmpty() ) {current_index=0; return index_pendings(current_spots,debug); }
        for (int i = 0; i < last_clean_frame.size(); i++) {
            if (last_clean_frame.get(i).event == 1) continue;
            for (int j = 0; j < current_spots.size(); j++) {
                float dyn_threshold;
                // For example, speed_index 10 gives 50 + 20 = 70, while spots seen fewer than
                // three times use a fixed 100.
                dyn_threshold = (min_step_delta+(float)(last_clean_frame.get(i).speed_index*2));
                if(last_clean_frame.get(i).timesaw<3) dyn_threshold=(min_step_delta+50); //initial speed correction
                if (is_related_point(current_spots.get(j), last_clean_frame.get(i),dyn_threshold )) {
                    //necessary double check
                    double dis=get_distance(current_spots.get(j).center, last_clean_frame.get(i).center);
                    // The box test accepts diagonal offsets up to threshold times sqrt 2, so the
                    // Euclidean check narrows the match to a circle.
                    if (dis<dyn_threshold) {
                        current_spots.get(j).timesaw =last_clean_frame.get(i).timesaw +1;
                        if (dis < smooth_thresold) { current_spots.get(j).center = last_clean_frame.get(i).center; }
                        if (current_spots.get(j).index == 0) {
                            current_spots.get(j).index = last_clean_frame.get(i).index;
                            // Zeroing the old index stops index_pendings from reporting that
                            // previous spot as released.
                            last_clean_frame.get(i).index = 0;
                            // For example, dis 20 with previous speed 10 gives (20 + 10 + 1) / 2 =
                            // 15 after int truncation.
                            current_spots.get(j).speed_index= (int) ((dis + last_clean_frame.get(i).speed_index + 1)/2);
                            break;
                        }
                    }
                }
            }
        }
        return  index_pendings(current_spots,debug);
    }

    private Point interpolate_simple(Point novel, List <Point> path_memory){
        // Computes the weighted mean (a + 2b + novel) / 4, truncated; points 0, 10 and 20 give 10.
        int inter_x= (int) ((0.50*(path_memory.get(0).x+2*path_memory.get(1).x +novel.x))/2d);
        int inter_y= (int) ((0.50*(path_memory.get(0).y+2*path_memory.get(1).y +novel.y))/2d);
        return new Point(inter_x,inter_y);
    }

    private ArrayList<spot> index_pendings(ArrayList <spot> current_frame, boolean debug){



        // With no spots, every previous spot still owning an index and not yet released comes back
        // with event 1, and the history is cleared.
        if (current_frame.isEmpty()){

            if (last_clean_frame !=null && !last_clean_frame.isEmpty()) {
                for (int i=0;i<last_clean_frame.size();i++) {
                    if (last_clean_frame.get(i).index == 0) {continue;}
                    if (last_clean_frame.get(i).event==1) continue;
                    last_clean_frame.get(i).event=1;
                    current_frame.add(last_clean_frame.get(i));
                }

            }
            last_clean_frame =null;
            return current_frame;
        }
        try{
            //Set as touch by default
            for (int j=0;j<current_frame.size();j++){
                // Only spots that inherited an index in track get 2 here; new spots get 0 below.
                if (current_frame.get(j).index>0) current_frame.get(j).event=2;
            }
            //------------
            //UPDATE PENDING FINGERS
            //------------

            if (last_clean_frame !=null)
                for (int i=0;i<last_clean_frame.size();i++) {
                    // Previous spots that still hold a nonzero index found no match in this frame,
                    // so they are appended as releases.
                    if (last_clean_frame.get(i).index == 0) {continue;}
                    if (last_clean_frame.get(i).event==1) continue;
                    last_clean_frame.get(i).event=1;
                    current_frame.add(last_clean_frame.get(i));
                }
            //------------
            //FIND NEW FINGERS
            //------------
            for (int j=0;j<current_frame.size();j++){
                if (current_frame.get(j).index==0){
                    //search the next free index slot available
                    current_index++;
                    // An index still held by a spot of this frame is skipped, so no two spots share
                    // one.
                    while (current_frame.stream().anyMatch(s -> s.index == current_index)) current_index++;
                    // Past 16 the search wraps to the lowest unused value. Index 0 is always held
                    // by the spot being indexed, so the wrap yields 1 to 16 when one is free and
                    // otherwise leaves current_index at 17 or more.
                    if (current_index>=17){
                        for (int i = 0; i < 17; i++) {
                            Boolean flag = false;
                            for (int k = 0; k < current_frame.size(); k++) {
                                if (current_frame.get(k).index == i) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) { current_index = i;break;}
                        }
                    }
                    current_frame.get(j).event=0;
                    current_frame.get(j).index=current_index;
                }
            }
        }catch (Exception e){
        }
        // Listeners receive the spots in index order.
        current_frame.sort((a, b) -> Integer.compare(a.index, b.index));
        last_clean_frame = new ArrayList<>(current_frame);

        return current_frame;
    }


    public List<spot> join_closer_points(List<spot> collection){
        // Null, empty or single-element input is returned as the same object.
        if ( collection==null || collection.isEmpty()) return collection;
        if (collection.size()==1) return collection;
        List<spot> joined_list = new ArrayList<>();
        spot main_point;
        for (int i=0; i<collection.size(); i++){
            boolean related = false;
            main_point=collection.get(i);
            for (spot point : joined_list) {
                // Each spot is compared only against spots already kept, so the earliest spot of a
                // group survives.
                if (is_related_point(main_point, point, nearby_points_thresold)) {
                    related = true;
                    break;
                }
            }
            if (!related) joined_list.add(main_point);
        }
        return joined_list;
    }


    public static boolean is_related_point(spot p1, spot p2, float thr) {
        // This is a strict square test: offsets of 29 and 29 count as related at threshold 30,
        // though their distance is about 41.
        if ( Math.abs(p1.center.x - p2.center.x) < thr && Math.abs(p1.center.y - p2.center.y) < thr ) return true;
        else return false;
    }


    public static double get_distance(Point a, Point b) {
        return Math.sqrt(Math.pow((a.x - b.x), 2) + Math.pow((a.y - b.y), 2));
    }

}
