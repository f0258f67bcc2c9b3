package com.calretro.busquery.dbinfo;

/** One route, as loaded by ReadBusInfoDB. */
public class RouteInfo {
	public String routeId;
	public String name;
	public String nameSrc;

	public String getNameSrc() {
		return nameSrc;
	}
}
