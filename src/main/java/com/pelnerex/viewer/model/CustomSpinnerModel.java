/*
 * Holds Id, Value and GroupId strings, each defaulting to empty rather than null.
 */
package com.pelnerex.viewer.model;

public class CustomSpinnerModel {

	public String Id = "";
	public String Value = "";
	public String GroupId = "";
}
