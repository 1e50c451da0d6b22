/*
 * Carries the text values read from a vehicle license as plain strings: owner, plate number, VIN,
 * engine number, model, vehicle type, use character, register and issue dates, address and a type
 * field. Each field has a getter and setter with no checks or conversion. Dates stay in whatever
 * string form the caller supplied, and fields never set read as null.
 */
package com.bradetra.anjia.model;

public class DrivingModel {
	/**
	 * These three fields lack the vehicle_license_main_ prefix that the others share, so code that
	 * fills this object must call the setter matching each exact spelling.
	 */
	private String address;
	private String issue_date;
	private String type;
	
	private String vehicle_license_main_engine_no;
	private String vehicle_license_main_vin;
	private String vehicle_license_main_plate_num;
	private String vehicle_license_main_model;
	private String vehicle_license_main_vehicle_type;
	/**
	 * Kept as text like issue_date, so any date comparison or formatting needs parsing by the
	 * caller first.
	 */
	private String vehicle_license_main_register_date;

	public String getVehicle_license_main_vehicle_type() {
		return vehicle_license_main_vehicle_type;
	}

	public void setVehicle_license_main_vehicle_type(
			String vehicle_license_main_vehicle_type) {
		this.vehicle_license_main_vehicle_type = vehicle_license_main_vehicle_type;
	}

	public String getVehicle_license_main_register_date() {
		return vehicle_license_main_register_date;
	}

	public void setVehicle_license_main_register_date(
			String vehicle_license_main_register_date) {
		this.vehicle_license_main_register_date = vehicle_license_main_register_date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	private String vehicle_license_main_owner;
	public String getVehicle_license_main_owner() {
		return vehicle_license_main_owner;
	}

	public void setVehicle_license_main_owner(String vehicle_license_main_owner) {
		this.vehicle_license_main_owner = vehicle_license_main_owner;
	}

	public String getVehicle_license_main_user_character() {
		return vehicle_license_main_user_character;
	}

	public void setVehicle_license_main_user_character(
			String vehicle_license_main_user_character) {
		this.vehicle_license_main_user_character = vehicle_license_main_user_character;
	}

	/**
	 * Declared after its accessors; field order has no effect in Java, so it behaves like the
	 * fields declared above.
	 */
	private String vehicle_license_main_user_character;
	public String getIssue_date() {
		return issue_date;
	}

	public void setIssue_date(String issue_date) {
		this.issue_date = issue_date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVehicle_license_main_engine_no() {
		return vehicle_license_main_engine_no;
	}

	public void setVehicle_license_main_engine_no(String vehicle_license_main_engine_no) {
		this.vehicle_license_main_engine_no = vehicle_license_main_engine_no;
	}

	public String getVehicle_license_main_vin() {
		return vehicle_license_main_vin;
	}

	public void setVehicle_license_main_vin(String vehicle_license_main_vin) {
		this.vehicle_license_main_vin = vehicle_license_main_vin;
	}

	public String getVehicle_license_main_plate_num() {
		return vehicle_license_main_plate_num;
	}

	public void setVehicle_license_main_plate_num(
			String vehicle_license_main_plate_num) {
		this.vehicle_license_main_plate_num = vehicle_license_main_plate_num;
	}

	public String getVehicle_license_main_model() {
		return vehicle_license_main_model;
	}

	public void setVehicle_license_main_model(String vehicle_license_main_model) {
		this.vehicle_license_main_model = vehicle_license_main_model;
	}

}
