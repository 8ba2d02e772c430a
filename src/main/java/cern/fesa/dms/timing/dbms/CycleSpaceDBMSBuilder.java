/*
 * Implements the builder callback by writing each entry straight to the database through a
 * CycleSpaceDBMSInserter created on the given connection. Database failures surface as
 * FesaTimingException carrying only the original message.
 */
package cern.fesa.dms.timing.dbms;

import cern.fesa.dms.timing.builder.CycleSpaceBuilder;
import cern.fesa.dms.timing.xml.FesaTimingException;

import java.sql.Connection;

public class CycleSpaceDBMSBuilder implements CycleSpaceBuilder {
									
	CycleSpaceDBMSInserter _ins;
	
	public CycleSpaceDBMSBuilder(Connection conn) {
		_ins = new CycleSpaceDBMSInserter(conn);
	}
	
	public void buildEntry(
			String timingDomain,
			String multiplexingManager,
			String entry,
			int order
			) throws FesaTimingException {
		try {
			_ins.insertEntry(timingDomain, multiplexingManager, entry, order);
		} catch (TimingDBMSException e) {
			throw new FesaTimingException(e.getMessage());
		}
	}	
}
