/*
 * Plain data holder for a car brand: its id, its name and imgurl, the address of its logo. It has
 * getters and setters only.
 */
package com.bradetra.anjia.model;

/**
 * A car brand with its logo address.
 */
public class CarModel {
	private String id;
	private String name;
	private String imgurl;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getImgurl() { return imgurl; }
	public void setImgurl(String imgurl) { this.imgurl = imgurl; }
}
