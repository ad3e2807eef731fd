/*
 * Three string fields, id, name and user_id, each initialized empty.
 */
package com.pelnerex.viewer.model;

public class GroupModel {

	public String id = "";
	public String name = "";
	public String user_id = "";

}
