/*
 * Turns a parsed FesaMetamodel into a series of MetamodelBuilder calls. The calls come in a fixed
 * order: class information, ownership, custom types, custom event sources, logical events, logical
 * event groups, data fields, interface properties and target timing domains. Each element sits
 * between a buildX and an endBuildX call. Custom types, data, interface and timing domains are
 * also wrapped in an outer build/endBuild pair, which is emitted even when their list is empty.
 * The lists are raw and each element is cast to the expected type, so an element of another type
 * throws ClassCastException. Because custom types, event sources and event groups come before
 * fields and properties, the builder has seen them before anything refers to them by name.
 */
package cern.fesa.dms.metamodel.xml;

import cern.fesa.dms.config.DMSConfig;
import cern.fesa.dms.metamodel.builder.MetamodelBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class FesaMetamodelReader
{
   /**
    * Shared by all instances; used only for the single progress message at the start of read.
    */
   private static Logger _logger = Logger.getLogger(FesaMetamodelReader.class);

   /**
    * Reads the metamodel given as argument and produces it using the
    * MetamodelBuilder.
    *
    * @param builder     the builder to use to produce the metamodel
    * @param metamodel   the metamodel to read
    */
   public void read(MetamodelBuilder builder, FesaMetamodel metamodel)
      throws FesaMetamodelException
   {
      // Logs type, name and version before any builder call, so a failure later in the sequence
      // can be traced to the class being read.
      _logger.info("Reading metamodel of "+metamodel.getClassType()+" "+metamodel.getClassName()+"/"+metamodel.getClassVersion());

      // The FESA version comes from DMSConfig, not from the metamodel, so every class read in one
      // run is stamped with the same configured version.
      builder.buildInformation(metamodel.getClassName(),
                               metamodel.getClassVersion(),
                               metamodel.getClassType(),
                               metamodel.getClassDescription(),
                               DMSConfig.getFesaVersion()
                              );
      // Class information has no nested elements, so it is closed immediately.
      builder.endBuildInformation();

      // The calls below must keep this order: fields name custom types and logical event groups,
      // logical events name custom event sources, and IO items in properties name data fields.
      readOwnership(builder, metamodel.getOwnership());

      readCustomTypes(builder, metamodel.getCustomTypes());

      readCustomEventSources(builder, metamodel.getCustomEventSources());

      readLogicalEvents(builder, metamodel.getLogicalEvents());

      readLogicalEventGroups(builder, metamodel.getLogicalEventGroups());

      readData(builder, metamodel.getFields());

      readInterface(builder, metamodel.getProperties());

      readTargetTimingDomains(builder, metamodel.getTargetTimingDomains());
   }

   /**
    * Ownership entries are not wrapped in an outer build/end pair, so an empty list produces no
    * builder calls at all.
    */
   private static void readOwnership(MetamodelBuilder builder, List ownershipList)
      throws FesaMetamodelException
   {
      for (ListIterator ownershipListIter=ownershipList.listIterator(); ownershipListIter.hasNext();) {
         Ownership item=(Ownership)ownershipListIter.next();
         builder.buildOwnership(item.getLoginName(),
                                item.getRole(),
                                item.getAccessType());
         builder.endBuildOwnership();
      }
   }

   /**
    * Enum entries are emitted inside their custom type, between buildCustomType and
    * endBuildCustomType.
    */
   private static void readCustomTypes(MetamodelBuilder builder, List customTypes)
      throws FesaMetamodelException
   {
      builder.buildCustomTypes();
      for (ListIterator customTypesIter=customTypes.listIterator(); customTypesIter.hasNext();) {
         CustomType item=(CustomType)customTypesIter.next();
         builder.buildCustomType(item.getName(),
                                 item.getUnderlyingFesaType(),
                                 item.getValueDataType(),
                                 item.getValueAsString());
         // Only enum custom types have entries; their order is the map's iteration order. For
         // example, a two-entry enum gives two buildCustomTypeEnum/endBuildCustomTypeEnum pairs.
         if (item.isEnumValue()) {
            Map enumValue=item.getEnumValue();
            for (Iterator i=enumValue.entrySet().iterator(); i.hasNext();) {
               Map.Entry entry=(Map.Entry)i.next();
               // Each key is cast to String and each value to Integer, so the map must hold
               // exactly those types.
               builder.buildCustomTypeEnum(item.getName(),
                                           (String)entry.getKey(),
                                           (Integer)entry.getValue());
               builder.endBuildCustomTypeEnum();
            }
         }
         builder.endBuildCustomType();
      }
      builder.endBuildCustomTypes();
   }

   /**
    * Each Field, including fixed-value kinds such as HwAdrsField, goes through the same buildField
    * call. Every Field getter is passed straight through.
    */
   private static void readData(MetamodelBuilder builder, List fields)
      throws FesaMetamodelException
   {
      builder.buildData();
      for (ListIterator fieldsIter=fields.listIterator(); fieldsIter.hasNext();) {
         Field field=(Field)fieldsIter.next();
         builder.buildField(field.getScope(),
                            field.getType(),
                            field.getName(),
                            field.getMultiplexingCriterion(),
                            field.getPersistency(),
                            field.getFesaIoType(),
                            field.getPrimitiveDataType(),
                            field.getCustomDataType(),
                            field.getLogicalEventGroupName(),
                            field.getConstDim1(),
                            field.getConstDim2(),
                            field.getLiteralDim1(),
                            field.getLiteralDim2(),
                            field.getDefaultValue(),
                            field.getDescription());
         builder.endBuildField();
      }
      builder.endBuildData();
   }

   /**
    * Properties are numbered by their position in the list. Reordering the list therefore changes
    * the ids passed to the builder.
    */
   private static void readInterface(MetamodelBuilder builder, List props)
      throws FesaMetamodelException
   {
      builder.buildInterface();
      // After next(), nextIndex() is the 1-based position. For the third property next() has
      // returned index 2, so nextIndex() gives 3.
      for (ListIterator propsIter=props.listIterator(); propsIter.hasNext();) {
         Property property=(Property)propsIter.next();
         builder.buildProperty(property.getName(),
                               propsIter.nextIndex(), // id is ordinal number of property in the interface, 1-based
                               property.getScope(),
                               property.getType(),
                               property.getSubtype(),
                               property.isReadable(),
                               property.isWritable(),
                               property.isAlarm(),
                               property.getDescription());
         // IO items and actions are built while the property is still open, which ties them to
         // this property.
         readProperty(builder, property.getIoItems(), property.getActions());
         builder.endBuildProperty();
      }
      builder.endBuildInterface();
   }

   /**
    * Receives the lists that a Property collected, in the order Property built them.
    */
   private static void readProperty(MetamodelBuilder builder, List ioItems, List actions)
      throws FesaMetamodelException
   {
      // The sequence starts at 1 for each property. Actions are built after all IO items.
      for (ListIterator ioItemsIter=ioItems.listIterator(); ioItemsIter.hasNext();) {
         IoItem item=(IoItem)ioItemsIter.next();
         builder.buildIoItem(item.getName(),
                             item.getClazz(),
                             ioItemsIter.nextIndex(), // sequence is ordinal number of item in property, 1-based
                             item.getMultiplexingCriterion(),
                             item.getFieldName(),
                             item.getFesaIoType(),
                             item.getPrimitiveDataType(),
                             item.getCustomDataType(),
                             item.getConstDim1(),
                             item.getConstDim2(),
                             item.getLiteralDim1(),
                             item.getLiteralDim2(),
                             item.getMin(),
                             item.getMax(),
                             item.getMinField(),
                             item.getMaxField());
         builder.endBuildIoItem();
      }
      // Actions get no sequence number; their order is only the list order, with default actions
      // first.
      for (ListIterator actionsIter=actions.listIterator(); actionsIter.hasNext();) {
         Action action=(Action)actionsIter.next();
         builder.buildAction(action.getGetSetType(),
                             action.isDefault(),
                             action.getServerActionNameRef(),
                             action.isPartialSettingAllowed());
         builder.endBuildAction();
      }
   }

   /**
    * Only the name is emitted, with no outer build/end pair.
    */
   private static void readCustomEventSources(MetamodelBuilder builder, List customEventSources)
      throws FesaMetamodelException
   {
      for (ListIterator iter=customEventSources.listIterator(); iter.hasNext();) {
         CustomEventSource customEventSource=(CustomEventSource)iter.next();
         builder.buildCustomEventSource(customEventSource.getName());
         builder.endBuildCustomEventSource();
      }
   }

   /**
    * Type is the event's child element name, or null when no recognised child exists. The source
    * name is set only for custom-event-source-ref events.
    */
   private static void readLogicalEvents(MetamodelBuilder builder, List logicalEvents)
      throws FesaMetamodelException
   {
      for (ListIterator iter=logicalEvents.listIterator(); iter.hasNext();) {
         LogicalEvent logicalEvent=(LogicalEvent)iter.next();
         builder.buildLogicalEvent(logicalEvent.getName(),
                                   logicalEvent.getType(),
                                   logicalEvent.getCustomEventSourceName());
         builder.endBuildLogicalEvent();
      }
   }

   /**
    * Each group is emitted with its name and its type, which is null or the mtg element name.
    */
   private static void readLogicalEventGroups(MetamodelBuilder builder, List logicalEventGroups)
      throws FesaMetamodelException
   {
      for (ListIterator iter=logicalEventGroups.listIterator(); iter.hasNext();) {
         LogicalEventGroup logicalEventGroup=(LogicalEventGroup)iter.next();
         builder.buildLogicalEventGroup(logicalEventGroup.getName(), logicalEventGroup.getType());
         builder.endBuildLogicalEvent();
      }
   }

   /**
    * Each list element must be a String holding the domain name.
    */
   private static void readTargetTimingDomains(MetamodelBuilder builder, List targetTimingDomains)
      throws FesaMetamodelException
   {
      builder.buildTargetTimingDomains();
      for (ListIterator targetTimingDomainsIter=targetTimingDomains.listIterator(); targetTimingDomainsIter.hasNext();) {
         String timingDomain=(String)targetTimingDomainsIter.next();
         // For example, the second domain in the list is built with id 2.
         builder.buildTargetTimingDomain(timingDomain,
                                         targetTimingDomainsIter.nextIndex()); // id is ordinal number of timing domain in metamodel, 1-based
         builder.endBuildTargetTimingDomain();
      }
      builder.endBuildTargetTimingDomains();
   }
}
