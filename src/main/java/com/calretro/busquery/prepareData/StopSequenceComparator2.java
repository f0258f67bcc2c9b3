/*
 * Orders StopInfo objects by ascending sequenceNo, returning 0 for equal numbers.
 * BusArrivalBuilder sorts each direction's stops with it, and because Collections.sort is stable,
 * ties keep their list order.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator2 implements Comparator {
  final BusArrivalBuilder builder;

  StopSequenceComparator2(BusArrivalBuilder builder) {
    this.builder = builder;
  }

  @Override
  public int compare(Object arg0, Object arg1) {
    // The raw Comparator entry point casts both arguments and passes them to the typed overload.
    return compare((StopInfo) arg0, (StopInfo) arg1);
  }

  public int compare(StopInfo arg0, StopInfo arg1) {
    if (arg0.sequenceNo > arg1.sequenceNo)
      return 1;
    else if (arg0.sequenceNo < arg1.sequenceNo)
      return -1;
    else
      return 0;
  }
}
