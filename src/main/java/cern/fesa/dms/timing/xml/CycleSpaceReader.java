/*
 * Walks a CycleSpace from timing domains through multiplexing managers down to entries, and
 * reports each entry to a CycleSpaceBuilder; accelerator elements are not read here.
 */
package cern.fesa.dms.timing.xml;

import cern.fesa.dms.timing.builder.CycleSpaceBuilder;

import java.util.List;

public class CycleSpaceReader {

	public void read(
			CycleSpaceBuilder builder,
			CycleSpace cycleSpace) 
	throws FesaTimingException {
		
		List timingDomains = cycleSpace.getTimingDomains();
		
		for (int i = 0; i < timingDomains.size(); i++) {
			
			TimingDomain timingDomain = (TimingDomain) timingDomains.get(i);
			List multiplexingManagers = timingDomain.getMultiplexingManagers();
			
			for (int j = 0; j < multiplexingManagers.size(); j++) {
				
				MultiplexingManager multiplexingManager = (MultiplexingManager) multiplexingManagers.get(j);
				List entries = multiplexingManager.getEntries();
				
				for (int k = 0; k < entries.size(); k++) {
					
					Entry entry = (Entry) entries.get(k);
					// One call per entry, in document order: two managers with three entries each
					// give six calls, and domains or managers without entries give none.
					builder.buildEntry(
							timingDomain.getName(),
							multiplexingManager.getName(),
							entry.getName(),
							entry.getValue());
				}
			}
		}
	}
	
}
