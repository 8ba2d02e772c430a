<?xml version="1.0" encoding="UTF-8"?>
<!--
  FESASchemaDeploymentTransform.xslt: turns a class design (equipment-model) into the XML Schema
  of an instantiation unit of that class and version for one FEC (FesaDMSInstantiation.getSchema).
  Parameters: TIM-DATA-DOC, the timing-mapping document of the FEC (a node, as
  FesaDMSTiming.createTimingMappingDoc makes it); GENERATE-TIMING-SIMULATION, 'true' or 'false'
  (whether a timing-simulation element is allowed); GLOBAL-INSTANCE, the name of the global device.
  FESASchemaDeploymentTransform-promote.xslt is a copy of this file that differs only in the
  PROMOTE variable; keep the two alike.

  Choices made here (the Java readers leave them open):
  - @class and @version are fixed to the design's, FEC-name to the FEC of TIM-DATA-DOC, the
    global instance's @name to GLOBAL-INSTANCE (when not empty); device names are unique;
  - a device instance is a device-instance element;
  - timing-mapping holds one element per logical event; an LTIM value must be one of the
    "name:code" values of TIM-DATA-DOC when it lists any, every other value is "code" or
    "anything:code";
  - timing-simulation holds, each optional and empty, one element per target timing domain;
  - multiplexing is optional and free;
  - a device instance holds description?, accelerator?, timingDomain (NONE or a target timing
    domain), isMUX, alarm-info (one child per alarm property, when the design has any), the
    optional hw1Type ... hw6Ch elements (when the design has hw-adrs fields), then its fields in
    design order: interrupt-field gives @concrete-event-name, field and hw-adrs/* give @value
    (hw-adrs: a string of at most 60 characters) or, for bit-enum types, one boolean attribute per
    bit (b0, b1, ...);
  - values: scalars by their primitive type (bool, char/byte, short, int, long, float, double,
    unsigned ...; anything else is a string), enum and state-enum types by their symbols, char
    arrays as strings of at most the array size, other arrays as blank-separated lists of at most
    the size (dim, or dim1 * dim2, literal or a custom constant);
  - the global instance holds the global-data fields; fault, state and alarm fields are runtime
    data and are not instantiated.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:xalan="http://xml.apache.org/xalan"
                exclude-result-prefixes="xalan">

  <xsl:output method="xml" indent="yes" encoding="UTF-8" xalan:indent-amount="2"/>

  <xsl:param name="TIM-DATA-DOC" select="/.."/>
  <xsl:param name="GENERATE-TIMING-SIMULATION" select="'true'"/>
  <xsl:param name="GLOBAL-INSTANCE" select="''"/>

  <!-- true() in the promote variant: the containers that FesaDMSPromote adds one after the other
       (timing-mapping, device instances, global-instance) may then be missing. -->
  <xsl:variable name="PROMOTE" select="false()"/>
  <xsl:variable name="container-min">
    <xsl:choose>
      <xsl:when test="$PROMOTE">0</xsl:when>
      <xsl:otherwise>1</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:variable name="info" select="/equipment-model/information"/>
  <xsl:variable name="class" select="/equipment-model/*[self::standard-class or self::plc-class][1]"/>
  <xsl:variable name="ltims" select="$TIM-DATA-DOC/descendant-or-self::local-timing/ltim"/>
  <xsl:variable name="fec" select="string($TIM-DATA-DOC/descendant-or-self::fesa-class/@fec)"/>

  <xsl:key name="custom-type" match="custom-types/*" use="@name"/>

  <xsl:template match="/">
    <xs:schema>
      <xs:element name="instantiation-unit">
        <xs:complexType>
          <xs:sequence>
            <xsl:choose>
              <xsl:when test="$fec != ''">
                <xs:element name="FEC-name" type="xs:string" fixed="{$fec}"/>
              </xsl:when>
              <xsl:otherwise>
                <xs:element name="FEC-name" type="non-empty-string"/>
              </xsl:otherwise>
            </xsl:choose>
            <xsl:call-template name="timing-mapping"/>
            <xsl:if test="$GENERATE-TIMING-SIMULATION = 'true'">
              <xs:element name="timing-simulation" minOccurs="0">
                <xs:complexType>
                  <xs:sequence>
                    <xsl:for-each select="$class/target-timing-domains/*">
                      <xs:element name="{local-name()}" minOccurs="0">
                        <xs:complexType/>
                      </xs:element>
                    </xsl:for-each>
                  </xs:sequence>
                </xs:complexType>
              </xs:element>
            </xsl:if>
            <xs:element name="multiplexing" minOccurs="0"/>
            <xs:element name="device-instance" minOccurs="{$container-min}" maxOccurs="unbounded">
              <xsl:call-template name="device-instance-type"/>
            </xs:element>
            <xsl:if test="$class/data/global-data">
              <xs:element name="global-instance" minOccurs="{$container-min}">
                <xs:complexType>
                  <xs:sequence>
                    <xsl:apply-templates select="$class/data/global-data/field" mode="decl"/>
                  </xs:sequence>
                  <xsl:choose>
                    <xsl:when test="$GLOBAL-INSTANCE != ''">
                      <xs:attribute name="name" type="xs:string" use="required" fixed="{$GLOBAL-INSTANCE}"/>
                    </xsl:when>
                    <xsl:otherwise>
                      <xs:attribute name="name" type="non-empty-string" use="required"/>
                    </xsl:otherwise>
                  </xsl:choose>
                </xs:complexType>
              </xs:element>
            </xsl:if>
          </xs:sequence>
          <xs:attribute name="class" type="xs:string" use="required" fixed="{$info/@name}"/>
          <xs:attribute name="version" type="xs:string" use="required" fixed="{$info/@version}"/>
        </xs:complexType>
        <xs:unique name="unique-device-name">
          <xs:selector xpath="device-instance|global-instance"/>
          <xs:field xpath="@name"/>
        </xs:unique>
      </xs:element>

      <xs:simpleType name="non-empty-string">
        <xs:restriction base="xs:string">
          <xs:minLength value="1"/>
        </xs:restriction>
      </xs:simpleType>

      <xs:simpleType name="timing-value">
        <xs:restriction base="xs:string">
          <xs:pattern value="(.*:)?[0-9]+"/>
        </xs:restriction>
      </xs:simpleType>

      <xs:complexType name="timing-source">
        <xs:attribute name="value" type="timing-value" use="required"/>
      </xs:complexType>

      <xs:complexType name="ltim-source">
        <xs:attribute name="value" use="required">
          <xsl:choose>
            <xsl:when test="$ltims">
              <xs:simpleType>
                <xs:restriction base="xs:string">
                  <xsl:for-each select="$ltims">
                    <xs:enumeration value="{@name}:{@code}"/>
                  </xsl:for-each>
                </xs:restriction>
              </xs:simpleType>
            </xsl:when>
            <xsl:otherwise>
              <xsl:attribute name="type">timing-value</xsl:attribute>
            </xsl:otherwise>
          </xsl:choose>
        </xs:attribute>
      </xs:complexType>

      <xs:complexType name="hw-address-part">
        <xs:attribute name="FINAL" type="xs:string" use="required"/>
      </xs:complexType>
      <xs:complexType name="hw-address-number">
        <xs:attribute name="FINAL" type="xs:int" use="required"/>
      </xs:complexType>
    </xs:schema>
  </xsl:template>

  <!-- timing-mapping: one element per logical event of the design -->
  <xsl:template name="timing-mapping">
    <xsl:variable name="events" select="$class/events/logical-event"/>
    <xsl:variable name="min">
      <xsl:choose>
        <xsl:when test="$events">
          <xsl:value-of select="$container-min"/>
        </xsl:when>
        <xsl:otherwise>0</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xs:element name="timing-mapping" minOccurs="{$min}">
      <xs:complexType>
        <xs:sequence>
          <xsl:for-each select="$events">
            <xs:element name="{@name}">
              <xs:complexType>
                <xs:choice>
                  <xs:element name="LTIM" type="ltim-source"/>
                  <xs:element name="LTIM-HARD" type="timing-source"/>
                  <xs:element name="CTIM" type="timing-source"/>
                  <xs:element name="TIMER" type="timing-source"/>
                </xs:choice>
              </xs:complexType>
            </xs:element>
          </xsl:for-each>
        </xs:sequence>
      </xs:complexType>
    </xs:element>
  </xsl:template>

  <!-- the content of a device-instance element -->
  <xsl:template name="device-instance-type">
    <xsl:variable name="alarm-properties"
                  select="$class/interface/*/*[self::alarm-events-property or self::alarm-details-property]"/>
    <xs:complexType>
      <xs:sequence>
        <xs:element name="description" type="xs:string" minOccurs="0"/>
        <xs:element name="accelerator" type="xs:string" minOccurs="0"/>
        <xs:element name="timingDomain">
          <xs:simpleType>
            <xs:restriction base="xs:string">
              <xs:enumeration value="NONE"/>
              <xsl:for-each select="$class/target-timing-domains/*[local-name() != 'NONE']">
                <xs:enumeration value="{local-name()}"/>
              </xsl:for-each>
            </xs:restriction>
          </xs:simpleType>
        </xs:element>
        <xs:element name="isMUX" type="xs:boolean"/>
        <xsl:if test="$alarm-properties">
          <xs:element name="alarm-info">
            <xs:complexType>
              <xs:sequence>
                <xsl:for-each select="$alarm-properties">
                  <xs:element name="{@name}">
                    <xs:complexType>
                      <xs:attribute name="priority" type="xs:nonNegativeInteger" use="required"/>
                    </xs:complexType>
                  </xs:element>
                </xsl:for-each>
              </xs:sequence>
            </xs:complexType>
          </xs:element>
        </xsl:if>
        <xsl:if test="$class/data/device-data/hw-adrs/*">
          <xsl:call-template name="hw-addresses"/>
        </xsl:if>
        <xsl:apply-templates select="$class/data/device-data/field | $class/data/device-data/interrupt-field | $class/data/device-data/hw-adrs/*"
                             mode="decl"/>
      </xs:sequence>
      <xs:attribute name="name" type="non-empty-string" use="required"/>
    </xs:complexType>
  </xsl:template>

  <!-- hw1Type hw1Lun hw1Ch ... hw6Ch, each optional -->
  <xsl:template name="hw-addresses">
    <xsl:param name="n" select="1"/>
    <xs:element name="hw{$n}Type" type="hw-address-part" minOccurs="0"/>
    <xs:element name="hw{$n}Lun" type="hw-address-number" minOccurs="0"/>
    <xs:element name="hw{$n}Ch" type="hw-address-number" minOccurs="0"/>
    <xsl:if test="$n &lt; 6">
      <xsl:call-template name="hw-addresses">
        <xsl:with-param name="n" select="$n + 1"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>

  <!-- fields -->
  <xsl:template match="interrupt-field" mode="decl">
    <xs:element name="{@name}">
      <xs:complexType>
        <xs:attribute name="concrete-event-name" type="non-empty-string" use="required"/>
      </xs:complexType>
    </xs:element>
  </xsl:template>

  <xsl:template match="hw-adrs/*" mode="decl">
    <xs:element name="{@name}">
      <xs:complexType>
        <xs:attribute name="value" use="required">
          <xs:simpleType>
            <xs:restriction base="xs:string">
              <xs:maxLength value="60"/>
            </xs:restriction>
          </xs:simpleType>
        </xs:attribute>
      </xs:complexType>
    </xs:element>
  </xsl:template>

  <xsl:template match="field" mode="decl">
    <xsl:variable name="ct" select="key('custom-type', custom-type-ref/@data-type-name-ref)"/>
    <xs:element name="{@name}">
      <xs:complexType>
        <xsl:choose>
          <xsl:when test="$ct[self::bit-enum-16bits or self::bit-enum-32bits or self::diag-fwk-topic or self::diag-custom-topic]">
            <xsl:for-each select="$ct/*[starts-with(local-name(), 'b') and string-length(local-name()) &gt;= 2
                                        and string-length(local-name()) &lt;= 3
                                        and translate(substring(local-name(), 2), '0123456789', '') = '']">
              <xs:attribute name="{local-name()}" type="xs:boolean" use="required"/>
            </xsl:for-each>
          </xsl:when>
          <xsl:otherwise>
            <xs:attribute name="value" use="required">
              <xsl:call-template name="value-type"/>
            </xs:attribute>
          </xsl:otherwise>
        </xsl:choose>
      </xs:complexType>
    </xs:element>
  </xsl:template>

  <!-- the simple type of the value of a field (the context node), from its type child -->
  <xsl:template name="value-type">
    <xsl:variable name="scalar" select="scalar | non-transmissible-scalar"/>
    <xsl:variable name="array" select="array | non-transmissible-array | array2D"/>
    <xsl:variable name="custom-array" select="custom-type-array | custom-type-array2D"/>
    <xsl:choose>
      <xsl:when test="$scalar">
        <xs:simpleType>
          <xs:restriction>
            <xsl:attribute name="base">
              <xsl:call-template name="builtin">
                <xsl:with-param name="type" select="$scalar/@type"/>
              </xsl:call-template>
            </xsl:attribute>
          </xs:restriction>
        </xs:simpleType>
      </xsl:when>
      <xsl:when test="$array">
        <xsl:variable name="size">
          <xsl:call-template name="size">
            <xsl:with-param name="array" select="$array"/>
          </xsl:call-template>
        </xsl:variable>
        <xsl:choose>
          <xsl:when test="$array/@type = 'char'">
            <xs:simpleType>
              <xs:restriction base="xs:string">
                <xsl:if test="$size &gt; 0">
                  <xs:maxLength value="{$size}"/>
                </xsl:if>
              </xs:restriction>
            </xs:simpleType>
          </xsl:when>
          <xsl:otherwise>
            <xs:simpleType>
              <xs:restriction>
                <xs:simpleType>
                  <xs:list>
                    <xsl:attribute name="itemType">
                      <xsl:call-template name="builtin">
                        <xsl:with-param name="type" select="$array/@type"/>
                      </xsl:call-template>
                    </xsl:attribute>
                  </xs:list>
                </xs:simpleType>
                <xsl:if test="$size &gt; 0">
                  <xs:maxLength value="{$size}"/>
                </xsl:if>
              </xs:restriction>
            </xs:simpleType>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$custom-array">
        <xsl:variable name="size">
          <xsl:call-template name="size">
            <xsl:with-param name="array" select="$custom-array"/>
          </xsl:call-template>
        </xsl:variable>
        <xs:simpleType>
          <xs:restriction>
            <xs:simpleType>
              <xs:list>
                <xsl:call-template name="custom-item-type">
                  <xsl:with-param name="ct" select="key('custom-type', $custom-array/custom-type-ref/@data-type-name-ref)"/>
                </xsl:call-template>
              </xs:list>
            </xs:simpleType>
            <xsl:if test="$size &gt; 0">
              <xs:maxLength value="{$size}"/>
            </xsl:if>
          </xs:restriction>
        </xs:simpleType>
      </xsl:when>
      <xsl:when test="custom-type-ref">
        <xsl:call-template name="custom-item-type">
          <xsl:with-param name="ct" select="key('custom-type', custom-type-ref/@data-type-name-ref)"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xs:simpleType>
          <xs:restriction base="xs:string"/>
        </xs:simpleType>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the simple type of one value of a custom type: enumerations list their symbols -->
  <xsl:template name="custom-item-type">
    <xsl:param name="ct"/>
    <xs:simpleType>
      <xsl:choose>
        <xsl:when test="$ct[self::enum or self::state-enum]">
          <xs:restriction base="xs:string">
            <xsl:for-each select="$ct/*[@symbol]">
              <xs:enumeration value="{@symbol}"/>
            </xsl:for-each>
          </xs:restriction>
        </xsl:when>
        <xsl:when test="$ct[self::constant-unsigned-int]">
          <xs:restriction base="xs:unsignedInt"/>
        </xsl:when>
        <xsl:when test="$ct[self::constant]">
          <xs:restriction>
            <xsl:attribute name="base">
              <xsl:call-template name="builtin">
                <xsl:with-param name="type" select="$ct/@type"/>
              </xsl:call-template>
            </xsl:attribute>
          </xs:restriction>
        </xsl:when>
        <xsl:otherwise>
          <xs:restriction base="xs:string"/>
        </xsl:otherwise>
      </xsl:choose>
    </xs:simpleType>
  </xsl:template>

  <!-- number of values of an array type element: dim, or dim1 * dim2; a dimension may name a
       custom constant. 0 when unknown. -->
  <xsl:template name="size">
    <xsl:param name="array"/>
    <xsl:variable name="d1">
      <xsl:call-template name="dim">
        <xsl:with-param name="literal" select="$array/dim | $array/dim1"/>
        <xsl:with-param name="constant" select="$array/custom-constant-dim | $array/custom-constant-dim1"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:variable name="d2">
      <xsl:choose>
        <xsl:when test="$array/dim2 | $array/custom-constant-dim2">
          <xsl:call-template name="dim">
            <xsl:with-param name="literal" select="$array/dim2"/>
            <xsl:with-param name="constant" select="$array/custom-constant-dim2"/>
          </xsl:call-template>
        </xsl:when>
        <xsl:otherwise>1</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="number($d1) * number($d2) &gt; 0">
        <xsl:value-of select="number($d1) * number($d2)"/>
      </xsl:when>
      <xsl:otherwise>0</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="dim">
    <xsl:param name="literal"/>
    <xsl:param name="constant"/>
    <xsl:choose>
      <xsl:when test="$literal">
        <xsl:value-of select="normalize-space($literal)"/>
      </xsl:when>
      <xsl:when test="$constant">
        <xsl:value-of select="normalize-space(key('custom-type', $constant/@constant-name-ref)/@value)"/>
      </xsl:when>
      <xsl:otherwise>0</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- the XML Schema type of a primitive type of the design -->
  <xsl:template name="builtin">
    <xsl:param name="type"/>
    <xsl:variable name="t" select="translate(normalize-space($type), 'ABCDEFGHIJKLMNOPQRSTUVWXYZ_', 'abcdefghijklmnopqrstuvwxyz ')"/>
    <xsl:choose>
      <xsl:when test="$t = 'bool' or $t = 'boolean'">xs:boolean</xsl:when>
      <xsl:when test="$t = 'char' or $t = 'byte' or $t = 'int8 t' or $t = 'signed char'">xs:byte</xsl:when>
      <xsl:when test="$t = 'short' or $t = 'int16 t'">xs:short</xsl:when>
      <xsl:when test="$t = 'int' or $t = 'int32 t'">xs:int</xsl:when>
      <xsl:when test="$t = 'long' or $t = 'long long' or $t = 'longlong' or $t = 'int64 t'">xs:long</xsl:when>
      <xsl:when test="$t = 'float'">xs:float</xsl:when>
      <xsl:when test="$t = 'double'">xs:double</xsl:when>
      <xsl:when test="$t = 'unsigned char' or $t = 'unsigned byte' or $t = 'uint8 t'">xs:unsignedByte</xsl:when>
      <xsl:when test="$t = 'unsigned short' or $t = 'uint16 t'">xs:unsignedShort</xsl:when>
      <xsl:when test="$t = 'unsigned int' or $t = 'unsigned' or $t = 'uint32 t'">xs:unsignedInt</xsl:when>
      <xsl:when test="$t = 'unsigned long' or $t = 'unsigned long long' or $t = 'uint64 t'">xs:unsignedLong</xsl:when>
      <xsl:otherwise>xs:string</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
