/*
 * Orders StopInfo objects by ascending sequenceNo, e.g. stops 5 and 3 sort as 3, 5; compare casts
 * both arguments, so a non-StopInfo throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator implements Comparator {
    public int compareSequenceNo(StopInfo lhs, StopInfo rhs) {
        if (lhs.sequenceNo > rhs.sequenceNo) {
            return 1;
        }
        if (lhs.sequenceNo < rhs.sequenceNo) {
            return -1;
        }
        return 0;
    }
    
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareSequenceNo((StopInfo)lhs, (StopInfo)rhs);
    }
}
