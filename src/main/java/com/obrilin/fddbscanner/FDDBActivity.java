/*
 * Plain value holder grouping an activity id, name and rate, filled by its constructor.
 */
package com.obrilin.fddbscanner;

class FDDBActivity {
	String name;
	int id;
	double kjperkgpermin;
	
	public FDDBActivity( int id, String name, double kjperkgpermin ) {
		this.name = name;
		this.id = id;
		this.kjperkgpermin = kjperkgpermin;
	}
}
