/*
 * Holds a user's partner criteria as plain int fields with getters and setters. clone gives an
 * independent copy, so changing the copy leaves the original as it was.
 */
package com.lorsanor.domain;

/**
 * The partner criteria of a user: age and height ranges, location (province code), education and
 * income.
 */
public class ChooseMate implements Cloneable {

	/**
	 * Each range is a from/to pair; nothing here checks that the lower bound is the smaller one.
	 */
	private int ageFrom;
	private int ageTo;
	private int location;
	private int heightFrom;
	private int heightTo;
	private int education;
	private int income;

	/**
	 * Every field is an int, so the shallow copy shares nothing with the original.
	 */
	@Override
	public ChooseMate clone() {
		ChooseMate cm = null;

		try {
			// The class implements Cloneable, so super.clone cannot throw here and the null return
			// is never reached.
			cm = (ChooseMate) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return cm;
	}

	public int getAgeFrom() {
		return ageFrom;
	}

	public void setAgeFrom(int ageFrom) {
		this.ageFrom = ageFrom;
	}

	public int getAgeTo() {
		return ageTo;
	}

	public void setAgeTo(int ageTo) {
		this.ageTo = ageTo;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getHeightFrom() {
		return heightFrom;
	}

	public void setHeightFrom(int heightFrom) {
		this.heightFrom = heightFrom;
	}

	public int getHeightTo() {
		return heightTo;
	}

	public void setHeightTo(int heightTo) {
		this.heightTo = heightTo;
	}

	public int getEducation() {
		return education;
	}

	public void setEducation(int education) {
		this.education = education;
	}

	public int getIncome() {
		return income;
	}

	public void setIncome(int income) {
		this.income = income;
	}

}
