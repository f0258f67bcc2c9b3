package com.calretro.busquery.prepareData;

import java.util.Arrays;
import java.util.List;

/**
 * The city codes whose route ids are the code, a 4-character route number and a branch, as in
 * "int53500" (route 5350, branch 0).
 */
public class CityCodeLookup {
	static final List<String> codes = Arrays.asList("int");

	/** The code's position in the list, -1 when it is not listed. */
	public static int indexOf(String cityCode) {
		return codes.indexOf(cityCode);
	}
}
