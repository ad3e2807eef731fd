/*
 * Seven string fields without initializers, so each starts null.
 */
package com.pelnerex.viewer.model;

public class AlertsModel {
	public String id;
	public String name;
	public String camera_id;
	public String group_id;
	public String enabled;
	public String action;
	public String camorgrp;
}
