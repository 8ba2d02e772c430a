/*
 * Drives an InstantiationBuilder from a FesaInstantiation, following each build call with its
 * matching end call. read emits the class information first, then the timing mappings, then the
 * devices with their fields, and finally the global instance. Timing mappings are stored in
 * _timingMappings as they are emitted, so they must come before the devices whose interrupt fields
 * look them up. The map is kept across calls to read on the same reader.
 */
package cern.fesa.dms.instantiation.xml;

import cern.fesa.dms.instantiation.builder.InstantiationBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FesaInstantiationReader {

	/** Timing mappings keyed by their value. */
	Map _timingMappings;

	public FesaInstantiationReader() {
		super();
		_timingMappings = new HashMap();
	}

	public void read(InstantiationBuilder builder, FesaInstantiation inst)
			throws FesaInstantiationException {
		builder.buildInformation(inst.getClassName(), inst.getClassVersion(), inst.getFECName());
		builder.endBuildInformation();
		// Must come before readDeviceInstances, which resolves interrupt event names through the
		// mappings stored here.
		readTimingMappings(builder, inst.getTimingMappings());
		readTimingSimulation(builder, inst.getTimSimDomains());
		readDeviceInstances(builder, inst.getDeviceInstances());
		readGlobalInstance(builder, inst.getGlobalInstance());
	}

	private void readTimingMappings(InstantiationBuilder builder, List timingMappings)
			throws FesaInstantiationException {
		ListIterator timingMappingsIter = timingMappings.listIterator();
		// Sequence numbers start at 0 and follow list order, so the third mapping is built with 2.
		int seqno = 0;
		while (timingMappingsIter.hasNext()) {
			TimingMapping item = (TimingMapping) timingMappingsIter.next();
			storeTimingMapping(item);
			builder.buildTimingMapping(seqno++, item.getName(), item.getType(), item.getValue(), item
					.getCode());
			builder.endBuildTimingMapping();
		}
	}

	private void readTimingSimulation(InstantiationBuilder builder, List timSimDomains)
			throws FesaInstantiationException {
	}

	private void readDeviceInstances(InstantiationBuilder builder, List deviceInstances)
			throws FesaInstantiationException {
		ListIterator deviceInstancesIter = deviceInstances.listIterator();
		while (deviceInstancesIter.hasNext()) {
			DeviceInstance item = (DeviceInstance) deviceInstancesIter.next();
			// Each device is tagged "device-data", and its fields are emitted between this call
			// and endBuildDeviceInstance in the fixed order: interrupt, hardware address, plain,
			// alarm.
			builder.buildDeviceInstance(item.getName(), "device-data", item.getAccel(), item
					.getTimingDomain(), item.isMultiplexed(), item.getDescription());
			readInterruptFields(builder, item.getInterruptFields());
			readHwAdrsFields(builder, item.getHwAdrsFields());
			readPlainFields(builder, item.getPlainFields());
			readAlarmFields(builder, item.getAlarmFields());
			builder.endBuildDeviceInstance();
		}
	}

	@SuppressWarnings("unused")
	private void readDomainData(InstantiationBuilder builder, DeviceInstance domainData)
			throws FesaInstantiationException {
		if (domainData != null) {
			builder.buildDeviceInstance(domainData.getName(), "domain-data", null, null, false, null);
			readPlainFields(builder, domainData.getPlainFields());
			builder.endBuildDeviceInstance();
		}
	}

	private void readGlobalInstance(InstantiationBuilder builder, DeviceInstance globalInstance)
			throws FesaInstantiationException {
		if (globalInstance != null) {
			// The global instance is tagged "global-data" with no accelerator, timing domain or
			// description and is not multiplexed; only its plain fields are emitted.
			builder.buildDeviceInstance(globalInstance.getName(), "global-data", null, null, false, null);
			readPlainFields(builder, globalInstance.getPlainFields());
			builder.endBuildDeviceInstance();
		}
	}

	/**
	 * Interrupt fields whose concrete event name matches a stored timing mapping are built with the
	 * mapping's type and code; all others with the event name itself.
	 */
	private void readInterruptFields(InstantiationBuilder builder, List fields)
			throws FesaInstantiationException {
		ListIterator fieldsIter = fields.listIterator();
		while (fieldsIter.hasNext()) {
			InterruptField item = (InterruptField) fieldsIter.next();
			TimingMapping tm;
			// The lookup key is the whole concrete-event-name text, which must exactly equal a
			// stored mapping's value attribute.
			if ((tm = findTimingMapping(item.getConcreteEventName())) != null) {
				builder.buildInterruptField(item.getName(), tm.getType(), tm.getCode());
			} else {
				builder.buildInterruptField(item.getName(), item.getConcreteEventName());
			}
			builder.endBuildInterruptField();
		}
	}

	private void readHwAdrsFields(InstantiationBuilder builder, HwAdrsField[] fields)
			throws FesaInstantiationException {
		for (int i = 0; i < fields.length; i++) {
			HwAdrsField field = fields[i];
			if (field != null) {
				// The slot number is the array index plus one, so an instance with only hw2
				// children gives a single call with 2; null slots are skipped.
				builder.buildHwAdrsField((i + 1), field.getType(), field.getLun(), field.getChannel());
				builder.endBuildHwAdrsField();
			}
		}
	}

	private void readPlainFields(InstantiationBuilder builder, List fields)
			throws FesaInstantiationException {
		ListIterator fieldsIter = fields.listIterator();
		while (fieldsIter.hasNext()) {
			PlainField item = (PlainField) fieldsIter.next();
			builder.buildPlainField(item.getName(), item.getValue());
			builder.endBuildPlainField();
		}
	}

	private void readAlarmFields(InstantiationBuilder builder, List fields)
			throws FesaInstantiationException {
		ListIterator fieldsIter = fields.listIterator();
		while (fieldsIter.hasNext()) {
			AlarmField item = (AlarmField) fieldsIter.next();
			// The priority is 0 when the attribute cannot be parsed, as AlarmField returns.
			builder.buildAlarmField(item.getName(), item.getPriority());
			builder.endBuildAlarmField();
		}
	}

	private void storeTimingMapping(TimingMapping tm) {
		// A later mapping with the same value replaces an earlier one, so lookups find the last
		// one stored.
		_timingMappings.put(tm.getValue(), tm);
	}

	private TimingMapping findTimingMapping(String name) {
		// Yields null when no stored mapping has this value.
		return (TimingMapping) _timingMappings.get(name);
	}

}
