/*
 * Holds one shared, fixed list of three backend instances, created when the class is first
 * initialized.
 */
package de.rentero.mobile.android;

import com.github.pxlplnt.androrm.seo.ridb.views.BackendGvhLive;
import com.github.pxlplnt.androrm.seo.ridb.views.BackendGvhQs;
import com.github.pxlplnt.androrm.seo.ridb.views.BackendGvhQsShop;

import de.rendavia.mticket.backend.Backend;

public final class BackendRegistry
{
	/**
	 * Entries keep the order written here.
	 */
	public static final Backend[] backends = {
		new BackendGvhLive(),
		new BackendGvhQs(),
		new BackendGvhQsShop(),
	};
	
}
