/*
 * Serializable entity keyed by a string id, which IDAO's find and remove take.
 */
package com.almevio.km.common.model;

import java.io.Serializable;

public interface IEntity extends Serializable {

	public void setId(String id);
	
	public String getId();

	
}
