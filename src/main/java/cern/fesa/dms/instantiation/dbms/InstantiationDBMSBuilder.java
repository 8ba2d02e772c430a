/*
 * Writes an instantiation description into the database as it is reported through the builder
 * callbacks. Each build call logs its arguments, takes the current server, class and version (and
 * the device, for fields) from a shared context, and hands one row to the inserter on the same
 * connection. buildInformation must come first because it fills the context. Field calls belong
 * between buildDeviceInstance and endBuildDeviceInstance, which set and clear the device name.
 * Database errors are rethrown as FesaInstantiationException carrying only their message.
 */
package cern.fesa.dms.instantiation.dbms;

import cern.fesa.dms.instantiation.builder.InstantiationBuilder;
import cern.fesa.dms.instantiation.xml.FesaInstantiationException;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class InstantiationDBMSBuilder implements InstantiationBuilder {
	private static Logger _logger = 
		Logger.getLogger(InstantiationDBMSBuilder.class);
	
	private InstantiationDBMSInserter _ins;
	private InstantiationDBMSBuilderContext _ctx;
	
	/**
	 * The inserter keeps the connection, and neither class commits or closes it, so transaction
	 * control stays with the caller.
	 */
	public InstantiationDBMSBuilder(Connection conn) {
		_ins = new InstantiationDBMSInserter(conn);
		_ctx = new InstantiationDBMSBuilderContext();
	}
	
	/* (non-Javadoc)
	 * @see cern.fesa.dms.instantiation.builder.InstantiationBuilder#buildInformation(java.lang.String, int, java.lang.String)
	 */
	public void buildInformation(String className, int classVersion, 
		String fecName)	throws FesaInstantiationException {
		_logger.debug("buildInformation(className:" + className + ", " +
			"classVersion:" + classVersion + ", fecName:" + fecName + ")");
		_ctx.setClassName(className);
		_ctx.setClassVersion(classVersion);
		_ctx.setFecName(fecName);

		try {
			// Deleting before inserting lets the same server, class and version be built again: a
			// repeated build replaces its unit row rather than adding a second one, and a first
			// build simply deletes nothing.
			_ins.deleteInstantiationUnit(fecName, className, classVersion); 
			_ins.insertInstantiationUnit(fecName, className, classVersion);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see cern.fesa.dms.instantiation.builder.InstantiationBuilder#endBuildInformation()
	 */
	public void endBuildInformation() {
	}

	public void buildTimingMapping(int seqno, String name, String type,
		String value, int code) throws FesaInstantiationException {
		_logger.debug("buildTimingMapping(name:" + name + ", type:" + type +
			", value:" + value + ", code:" + code + ")");
		try {
			_ins.insertTimingMapping(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), seqno, name, type, code);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildTimingMapping() {
	}

	public void buildDeviceInstance(String name, String scope, String accel,
		String timingDomain, boolean isMultiplexed, String description)
		throws FesaInstantiationException {
		_logger.debug("buildDeviceInstance(name:" + name + ", scope:" + scope +
			", accel:" + accel + ", timingDomain:" + timingDomain +
			", isMultiplexed:" + isMultiplexed + ", description:" + description +
			")");
		// Stored before the insert so that the field calls that follow attach their rows to this
		// device.
		_ctx.setDeviceName(name);

		try {
			_ins.insertDevice(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), 
				scope, accel, timingDomain, isMultiplexed, description);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildDeviceInstance() {
		// Cleared so that a field reported outside a device is bound with a null device name
		// rather than the previous device's name.
		_ctx.setDeviceName(null);
	}

	public void buildPlainField(String name, String value)
		throws FesaInstantiationException {
		try {
			// Plain fields are always written for the wildcard context slot "*".
			_ins.insertDeviceField(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), "*", name, value);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildPlainField() {
	}

	public void buildInterruptField(String name, String type, int code)
		throws FesaInstantiationException {
		_logger.debug("buildInterruptField(" + name + ", " + type + ", " +
			code + ")");

		try {
			// Timing-driven interrupt: the type and code are set, and the simulated event name is
			// null.
			_ins.insertInterruptField(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), name, type,
				new Integer(code), null);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void buildInterruptField(String name, String simulEventName)
		throws FesaInstantiationException {
		_logger.debug("buildInterruptField(" + name + ", " +
			simulEventName + ")");

		try {
			// Simulation-driven interrupt: the timing type and code are null, and only the event
			// name is stored.
			_ins.insertInterruptField(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), name, null,
				null, simulEventName);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildInterruptField() {
	}

	public void buildHwAdrsField(int seqno, String type, Integer lun,
		Integer channel) throws FesaInstantiationException {
		try {
			// lun and channel may be null; the inserter writes them as SQL NULL.
			_ins.insertHwAdrsField(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), seqno, type, lun,
				channel);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildHwAdrsField() {
	}

	public void buildAlarmField(String alarmPropertyName, int priority)
		throws FesaInstantiationException {
		try {
			_ins.insertAlarmField(_ctx.getFecName(), _ctx.getClassName(),
				_ctx.getClassVersion(), _ctx.getDeviceName(), alarmPropertyName, 
				priority);
		} catch (InstantiationDBMSException e) {
			throw new FesaInstantiationException(e.getMessage());
		}
	}

	public void endBuildAlarmField() {
	}
}
