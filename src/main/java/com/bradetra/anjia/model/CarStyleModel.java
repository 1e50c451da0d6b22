/*
 * Holds one vehicle style record as plain strings (maker, brand, series, model, name, model year,
 * emission standard, vehicle type, guide price) plus a selection flag. Each field has a getter and
 * setter with no checks or conversion, so values are null until set.
 */
package com.bradetra.anjia.model;

public class CarStyleModel {

	/**
	 * Selection state kept next to the record; it defaults to false and changes only through
	 * setSelected.
	 */
	private boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 厂家
	 */
	private String CJ;

	public String getCJ() {
		return CJ;
	}

	public void setCJ(String cJ) {
		CJ = cJ;
	}

	/**
	 * 品牌
	 */
	private String PP;

	public String getPP() {
		return PP;
	}

	public void setPP(String pP) {
		PP = pP;
	}

	/**
	 * 车系
	 */
	private String CXI;

	public String getCXI() {
		return CXI;
	}

	public void setCXI(String cXI) {
		CXI = cXI;
	}

	/**
	 * 车型
	 */
	private String CX;

	public String getCX() {
		return CX;
	}

	public void setCX(String cX) {
		CX = cX;
	}

	/**
	 * 车型名称
	 */
	private String XSMC;

	public String getXSMC() {
		return XSMC;
	}

	public void setXSMC(String xSMC) {
		XSMC = xSMC;
	}

	/**
	 * 年款
	 */
	private String NK;

	public String getNK() {
		return NK;
	}

	public void setNK(String nK) {
		NK = nK;
	}

	/**
	 * 排放标准
	 */
	private String PFBZ;

	public String getPFBZ() {
		return PFBZ;
	}

	public void setPFBZ(String pFBZ) {
		PFBZ = pFBZ;
	}

	/**
	 * 车辆类型
	 */
	private String CLLX;

	public String getCLLX() {
		return CLLX;
	}

	public void setCLLX(String cLLX) {
		CLLX = cLLX;
	}

	/**
	 * 指导价格
	 */
	private String ZDJG;

	/**
	 * The price is a String, so it must be parsed before numeric comparison; compared as text, "9"
	 * sorts after "10".
	 */
	public String getZDJG() {
		return ZDJG;
	}

	public void setZDJG(String zDJG) {
		ZDJG = zDJG;
	}
}
