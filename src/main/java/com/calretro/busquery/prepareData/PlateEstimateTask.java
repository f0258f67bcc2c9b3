/*
 * A Callable that, for one route and plate number, pulls the route's current arrivals through a
 * shared HklrtStopArrivalFetcher. It appends the matching vehicle to a caller-supplied list and
 * returns that plate's estimate times from EstimateTimeInfo, never null.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

class PlateEstimateTask implements Callable {
   
    final HklrtStopArrivalFetcher fetcher;
    
    String routeId;
    String plateNum;
    ArrayList vehicles;
    
    public PlateEstimateTask(HklrtStopArrivalFetcher fetcher, String routeId, String plateNum,
    ArrayList vehicles) {
        this.fetcher = fetcher;
        this.routeId = routeId;
        this.plateNum = plateNum;
        this.vehicles = vehicles;
    }
    
    public HashMap fetchPlateEstimate() {
        ArrayList<BusLocationInfo> arivals = new ArrayList();
        fetcher.fetch(this.routeId, "ALL", "ALL", true, arivals);
        for (BusLocationInfo bi : arivals) {
            // Only the first entry whose plate matches is added; if none match, the list is left
            // unchanged.
            if (bi.plateNum.equals(this.plateNum)) {
                this.vehicles.add(bi);
                break;
            }
        }
        
        HashMap seqETA = EstimateTimeInfo.getPlateNumEstimateTime(this.routeId, this.plateNum);
        return seqETA == null ? new HashMap() : seqETA;
    }
    
    @Override
    public Object call() {
        return fetchPlateEstimate();
    }
}
