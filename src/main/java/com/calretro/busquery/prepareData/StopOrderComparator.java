package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Orders EstimateItem by ascending sequenceNo. Ties compare as 0, and Collections.sort keeps their
 * input order.
 */
class StopOrderComparator implements Comparator {
  final BusDataFetcher fetcher;

  StopOrderComparator(BusDataFetcher fetcher) {
    this.fetcher = fetcher;
  }

  @Override
  public int compare(Object arg0, Object arg1) {
    return compare((EstimateItem) arg0, (EstimateItem) arg1);
  }

  public int compare(EstimateItem arg0, EstimateItem arg1) {
    if (arg0.sequenceNo > arg1.sequenceNo)
      return 1;
    else if (arg0.sequenceNo < arg1.sequenceNo)
      return -1;
    else
      return 0;
  }
}
