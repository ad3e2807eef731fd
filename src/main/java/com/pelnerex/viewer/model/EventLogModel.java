/*
 * Seven string fields, each initialized empty so none starts null.
 */
package com.pelnerex.viewer.model;

public class EventLogModel {

	public String camera_id = "";
	public String time = "";
	public String text = "";
	public String origin = "";
	public String type = "";
	public String timezone = "";
	public String time_tstring = "";

}
