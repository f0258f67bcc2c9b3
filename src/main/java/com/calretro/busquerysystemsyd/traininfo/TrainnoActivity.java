package com.calretro.busquerysystemsyd.traininfo;

/** Settings of the train number screen that the server config sets (the screen is not part of this code). */
public class TrainnoActivity {
	public static boolean directTrainTicketOrderFromOfficial = false;
	public static String traOrderTicketURL = null;
	public static String thsrOrderTicketURL = null;
}
