/*
 * Deprecated serializable interface whose implementors supply one no-argument onLoad method.
 */
package com.raldemex.jmon;

import java.io.Serializable;

@Deprecated
public interface Monitor extends Serializable {
	public void onLoad();
}
