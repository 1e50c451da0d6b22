/*
 * Plain data holder for a province: its id, its name, and cityjson, which holds the province's
 * cities as unparsed JSON text for the caller to read.
 */
package com.bradetra.anjia.model;

/**
 * A province with its cities as the JSON text of "allcitys"[id].
 */
public class ProvinceModel {
	private String id;
	private String name;
	private String cityjson;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCityjson() { return cityjson; }
	public void setCityjson(String cityjson) { this.cityjson = cityjson; }
}
