/*
 * Ten string fields for one camera, each initialized empty so none starts null.
 */
package com.pelnerex.viewer.model;

public class Caminfomodel {
	public String Cam_ID = "";
	public String Cam_Name = "";
	public String Grp_Name = "";
	public String Cam_Model = "";
	public String Status = "";
	public String enabled_text = "";
	public String currently = "";
	public String enabled = "";
	public String recordallowed = "";
	public String pt_enabled = "";

}
