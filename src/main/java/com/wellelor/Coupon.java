/*
 * Holds a coupon's code, its discount as a float percentage and an ssid, through plain getters and
 * setters with no validation.
 */
package com.wellelor;

class Coupon
{
	private String code;
	private float discount_percent;
	private int ssid;

	public String getCode()
	{
		return code;
	}

	public float getDiscount_percent()
	{
		return discount_percent;
	}

	public int getSsid()
	{
		return ssid;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDiscount_percent(float discount_percent)
	{
		this.discount_percent = discount_percent;
	}

	public void setSsid(int ssid)
	{
		this.ssid = ssid;
	}
}
