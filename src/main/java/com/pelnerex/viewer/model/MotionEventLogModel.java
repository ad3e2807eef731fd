/*
 * Nine string fields default to empty, while bytes starts null, so readers must check it first.
 */
package com.pelnerex.viewer.model;

public class MotionEventLogModel {
	public String camera_id = "";
	public String time_tstring = "";
	public String value = "";
	public String value_max = "";
	public String chunk_id = "";
	public String url = "";
	public String frame = "";
	public String id = "";
	public String node = "";
	public byte[] bytes = null;


}
