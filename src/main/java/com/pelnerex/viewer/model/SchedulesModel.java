/*
 * Seventeen string fields without initializers, so each starts null; hours, minutes and days are
 * kept as text rather than numbers.
 */
package com.pelnerex.viewer.model;

public class SchedulesModel {
	public String id;
	public String name;
	public String camera_id;
	public String group_id;
	public String enabled;
	public String action;
	public String rate;
	public String camorgrp;
	public String noalerts;
	public String start_hour;
	public String end_hour;
	public String start_min;
	public String end_min;
	public String start_days;
	public String end_days;
	public String enabled_text;
	public String prio;

}
