/*
 * Adds runningAmount, which counts elements whose stop flag is false; it casts each element to
 * Bus, so the list must hold only Bus objects.
 */
package com.misator.bobantang;

import java.io.Serializable;
import java.util.ArrayList;

/**含有bus的列表 */
public class BusList<E> extends ArrayList<E> implements Serializable{

	private static final long serialVersionUID = 4022510248617156769L;

	public int runningAmount(){
		int amount = 0;
		for (Object i : BusList.this) {
			Bus bus = (Bus)i;
			if(!bus.stop) amount++;
		}
		return amount;
	}

}
