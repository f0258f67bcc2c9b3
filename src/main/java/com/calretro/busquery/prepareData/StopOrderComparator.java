package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders EstimateItem by ascending sequenceNo. Ties compare as 0, and Collections.sort keeps their
 * input order.
 */
class StopOrderComparator implements Comparator {
  StopOrderComparator(BusDataFetcher fetcher) {
  }

  @Override
  public int compare(Object arg0, Object arg1) {
    return Integer.compare(((EstimateItem) arg0).sequenceNo, ((EstimateItem) arg1).sequenceNo);
  }
}
