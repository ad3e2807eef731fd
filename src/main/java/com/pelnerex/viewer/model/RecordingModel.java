/*
 * Eight string fields; secs, grab_start and end default to "0", the rest to empty.
 */
package com.pelnerex.viewer.model;

public class RecordingModel {
	public String camera_id1 = "";
	public String secs = "0";
	public String start_tstring = "";
	public String end_tstring = "";
	public String grab_start = "0";
	public String end = "0";
	public String start = "";
	public String node = "";

}
