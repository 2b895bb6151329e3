/*
 * Declares an empty class that is marked Serializable but holds no state.
 */
package com.weldatra.model;

import java.io.Serializable;

public class ConnConfig 
	implements Serializable {
}
