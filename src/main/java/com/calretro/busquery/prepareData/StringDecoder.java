package com.calretro.busquery.prepareData;

/**
 * Placeholder: decodes nothing. The code keeps some of its own strings (hosts, paths, settings)
 * in an encoded form and reads them through this class; the encoding is not part of this
 * project, so every string reads as "" and the jobs that need one end at their download.
 */
public class StringDecoder {
	public static String decode(String encoded) {
		return "";
	}
}
