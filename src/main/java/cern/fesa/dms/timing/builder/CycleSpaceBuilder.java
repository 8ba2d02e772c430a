/*
 * Callback interface for building one cycle-space entry from timing domain, multiplexing manager,
 * entry name and order.
 */
package cern.fesa.dms.timing.builder;

import cern.fesa.dms.timing.xml.FesaTimingException;

public interface CycleSpaceBuilder {

	public void buildEntry(
			String timingDomain,
			String multiplexingManager,
			String entry,
			int order
			) throws FesaTimingException;		
}
