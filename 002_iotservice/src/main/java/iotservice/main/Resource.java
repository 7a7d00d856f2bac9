package iotservice.main;

/**
 * Where images and resource files are loaded from; main sets it to <work home>/res/.
 */
public class Resource {
	public static String resFold = "./res/";
}
