package com.calretro.busquery.prepareData;

/**
 * One stop's estimate as a fetcher reads it; BusDataFetcher.insertEstimates sorts the items by
 * sequenceNo and stores them in EstimateTimeInfo.
 */
public class EstimateItem {
	public String stopId;
	/** Seconds, or a negative status code (-98: only the clock time in arrivalTime is known). */
	public int estimateSeconds;
	public String arrivalTime;
	public String plateNumb;
	/** Shown after the plate, behind "<>". */
	public String remark;
	/** The next trips, "name@time@@name@time". */
	public String detail;
	public int sequenceNo;

	public EstimateItem(String stopId, int estimateSeconds, String arrivalTime, String plateNumb, String remark, int sequenceNo) {
		this.stopId = stopId;
		this.estimateSeconds = estimateSeconds;
		this.arrivalTime = arrivalTime;
		this.plateNumb = plateNumb;
		this.remark = remark;
		this.sequenceNo = sequenceNo;
	}
}
