<?xml version="1.0" encoding="UTF-8"?>
<!--
  ExampleInstantiationUnitCreator.xslt: turns a class design (equipment-model) into an example
  instantiation unit of that class and version for one FEC (FesaDMSInstantiation
  .getExampleValidDocument; FesaDMSPromote uses it as the template of a promoted unit). The unit
  validates against the schema of FESASchemaDeploymentTransform.xslt and follows its choices.
  Parameters: TIM-DATA-DOC, the timing-mapping document of the FEC (a node; gives the FEC name and
  the LTIM values); GENERATE-TIMING-SIMULATION, 'true' or 'false' (whether to write a
  timing-simulation element naming every target timing domain); GLOBAL-INSTANCE, the name of the
  global device.

  Values: the design's default when it fits the type, else the first enumeration symbol, false
  for booleans and bits, 0 for numbers, the empty string for strings. One device instance, named
  <class>_<FEC>_1, in the first target timing domain (else NONE), its accelerator set to the same
  name; a timer event gets a TIMER with code 0, any other event the first LTIM of TIM-DATA-DOC,
  or, when there is none, a CTIM with code 0; interrupt fields get the first LTIM value, else the
  name of their logical event group. The global instance is written when the design has
  global-data, and multiplexing (empty) when a data field has a multiplexing criterion other than
  NONE. Optional elements (description, accelerator, multiplexing) are written because a promoted
  unit keeps only the elements that this example holds.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xalan="http://xml.apache.org/xalan"
                exclude-result-prefixes="xalan">

  <xsl:output method="xml" indent="yes" encoding="UTF-8" xalan:indent-amount="2"/>

  <xsl:param name="TIM-DATA-DOC" select="/.."/>
  <xsl:param name="GENERATE-TIMING-SIMULATION" select="'false'"/>
  <xsl:param name="GLOBAL-INSTANCE" select="''"/>

  <xsl:variable name="info" select="/equipment-model/information"/>
  <xsl:variable name="class" select="/equipment-model/*[self::standard-class or self::plc-class][1]"/>
  <xsl:variable name="ltims" select="$TIM-DATA-DOC/descendant-or-self::local-timing/ltim"/>
  <xsl:variable name="first-ltim" select="concat($ltims[1]/@name, ':', $ltims[1]/@code)"/>
  <xsl:variable name="fec">
    <xsl:choose>
      <xsl:when test="string($TIM-DATA-DOC/descendant-or-self::fesa-class/@fec) != ''">
        <xsl:value-of select="$TIM-DATA-DOC/descendant-or-self::fesa-class/@fec"/>
      </xsl:when>
      <xsl:otherwise>FEC</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="timing-domain">
    <xsl:choose>
      <xsl:when test="$class/target-timing-domains/*">
        <xsl:value-of select="local-name($class/target-timing-domains/*[1])"/>
      </xsl:when>
      <xsl:otherwise>NONE</xsl:otherwise>
    </xsl:choose>
  </xsl:variable>
  <xsl:variable name="multiplexed"
                select="$class/data/*/*[@multiplexing-criterion != '' and @multiplexing-criterion != 'NONE']"/>

  <xsl:key name="custom-type" match="custom-types/*" use="@name"/>

  <xsl:template match="/">
    <instantiation-unit class="{$info/@name}" version="{$info/@version}">
      <FEC-name>
        <xsl:value-of select="$fec"/>
      </FEC-name>
      <xsl:if test="$class/events/logical-event">
        <timing-mapping>
          <xsl:for-each select="$class/events/logical-event">
            <xsl:element name="{@name}">
              <xsl:choose>
                <xsl:when test="timer">
                  <TIMER value="0"/>
                </xsl:when>
                <xsl:when test="$ltims">
                  <LTIM value="{$first-ltim}"/>
                </xsl:when>
                <xsl:otherwise>
                  <CTIM value="0"/>
                </xsl:otherwise>
              </xsl:choose>
            </xsl:element>
          </xsl:for-each>
        </timing-mapping>
      </xsl:if>
      <xsl:if test="$GENERATE-TIMING-SIMULATION = 'true'">
        <timing-simulation>
          <xsl:for-each select="$class/target-timing-domains/*">
            <xsl:element name="{local-name()}"/>
          </xsl:for-each>
        </timing-simulation>
      </xsl:if>
      <xsl:if test="$multiplexed">
        <multiplexing/>
      </xsl:if>
      <device-instance name="{$info/@name}_{$fec}_1">
        <description>
          <xsl:value-of select="concat('Example device of class ', $info/@name)"/>
        </description>
        <accelerator>
          <xsl:value-of select="$timing-domain"/>
        </accelerator>
        <timingDomain>
          <xsl:value-of select="$timing-domain"/>
        </timingDomain>
        <isMUX>
          <xsl:value-of select="boolean($multiplexed)"/>
        </isMUX>
        <xsl:variable name="alarm-properties"
                      select="$class/interface/*/*[self::alarm-events-property or self::alarm-details-property]"/>
        <xsl:if test="$alarm-properties">
          <alarm-info>
            <xsl:for-each select="$alarm-properties">
              <xsl:element name="{@name}">
                <xsl:attribute name="priority">1</xsl:attribute>
              </xsl:element>
            </xsl:for-each>
          </alarm-info>
        </xsl:if>
        <xsl:apply-templates select="$class/data/device-data/field | $class/data/device-data/interrupt-field | $class/data/device-data/hw-adrs/*"/>
      </device-instance>
      <xsl:if test="$class/data/global-data">
        <global-instance>
          <xsl:attribute name="name">
            <xsl:choose>
              <xsl:when test="$GLOBAL-INSTANCE != ''">
                <xsl:value-of select="$GLOBAL-INSTANCE"/>
              </xsl:when>
              <xsl:otherwise>
                <xsl:value-of select="concat($info/@name, '_', $fec)"/>
              </xsl:otherwise>
            </xsl:choose>
          </xsl:attribute>
          <xsl:apply-templates select="$class/data/global-data/field"/>
        </global-instance>
      </xsl:if>
    </instantiation-unit>
  </xsl:template>

  <!-- fields -->
  <xsl:template match="interrupt-field">
    <xsl:element name="{@name}">
      <xsl:attribute name="concrete-event-name">
        <xsl:choose>
          <xsl:when test="$ltims">
            <xsl:value-of select="$first-ltim"/>
          </xsl:when>
          <xsl:when test="@logical-event-group-name-ref != ''">
            <xsl:value-of select="@logical-event-group-name-ref"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="@name"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
    </xsl:element>
  </xsl:template>

  <xsl:template match="hw-adrs/*">
    <xsl:element name="{@name}">
      <xsl:attribute name="value"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="field">
    <xsl:variable name="ct" select="key('custom-type', custom-type-ref/@data-type-name-ref)"/>
    <xsl:element name="{@name}">
      <xsl:choose>
        <xsl:when test="$ct[self::bit-enum-16bits or self::bit-enum-32bits or self::diag-fwk-topic or self::diag-custom-topic]">
          <xsl:for-each select="$ct/*[starts-with(local-name(), 'b') and string-length(local-name()) &gt;= 2
                                      and string-length(local-name()) &lt;= 3
                                      and translate(substring(local-name(), 2), '0123456789', '') = '']">
            <xsl:attribute name="{local-name()}">false</xsl:attribute>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <xsl:attribute name="value">
            <xsl:call-template name="value"/>
          </xsl:attribute>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:element>
  </xsl:template>

  <!-- the example value of a field (the context node), from its default and its type child -->
  <xsl:template name="value">
    <xsl:variable name="default" select="normalize-space(default)"/>
    <xsl:variable name="scalar" select="scalar | non-transmissible-scalar"/>
    <xsl:variable name="array" select="array | non-transmissible-array | array2D"/>
    <xsl:variable name="custom-array" select="custom-type-array | custom-type-array2D"/>
    <xsl:choose>
      <xsl:when test="$scalar">
        <xsl:call-template name="builtin-value">
          <xsl:with-param name="type" select="$scalar/@type"/>
          <xsl:with-param name="default" select="$default"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="$array/@type = 'char'">
        <xsl:variable name="size">
          <xsl:call-template name="size">
            <xsl:with-param name="array" select="$array"/>
          </xsl:call-template>
        </xsl:variable>
        <xsl:choose>
          <xsl:when test="$size &gt; 0">
            <xsl:value-of select="substring($default, 1, $size)"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="$default"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$array">
        <!-- one value: the first of the default when there is one (values separated by blanks or
             commas), else the type's zero -->
        <xsl:call-template name="builtin-value">
          <xsl:with-param name="type" select="$array/@type"/>
          <xsl:with-param name="default" select="substring-before(concat(normalize-space(translate($default, ',', ' ')), ' '), ' ')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="$custom-array">
        <xsl:call-template name="custom-value">
          <xsl:with-param name="ct" select="key('custom-type', $custom-array/custom-type-ref/@data-type-name-ref)"/>
          <xsl:with-param name="default" select="substring-before(concat(normalize-space(translate($default, ',', ' ')), ' '), ' ')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="custom-type-ref">
        <xsl:call-template name="custom-value">
          <xsl:with-param name="ct" select="key('custom-type', custom-type-ref/@data-type-name-ref)"/>
          <xsl:with-param name="default" select="$default"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$default"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- one value of a custom type: an enumeration symbol (the default, given as symbol or as
       value, else the first), a constant's type zero, else the default -->
  <xsl:template name="custom-value">
    <xsl:param name="ct"/>
    <xsl:param name="default"/>
    <xsl:choose>
      <xsl:when test="$ct[self::enum or self::state-enum]">
        <xsl:choose>
          <xsl:when test="$ct/*[@symbol = $default]">
            <xsl:value-of select="$default"/>
          </xsl:when>
          <xsl:when test="$default != '' and $ct/*[@symbol][normalize-space(@value) = $default]">
            <xsl:value-of select="$ct/*[@symbol][normalize-space(@value) = $default][1]/@symbol"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="$ct/*[@symbol][1]/@symbol"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$ct[self::constant-unsigned-int]">
        <xsl:call-template name="builtin-value">
          <xsl:with-param name="type" select="'unsigned int'"/>
          <xsl:with-param name="default" select="$default"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:when test="$ct[self::constant]">
        <xsl:call-template name="builtin-value">
          <xsl:with-param name="type" select="$ct/@type"/>
          <xsl:with-param name="default" select="$default"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$default"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- a value of a primitive type: the default when it fits, else false, 0 or '' -->
  <xsl:template name="builtin-value">
    <xsl:param name="type"/>
    <xsl:param name="default"/>
    <xsl:variable name="xsd-type">
      <xsl:call-template name="builtin">
        <xsl:with-param name="type" select="$type"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$xsd-type = 'xs:string'">
        <xsl:value-of select="$default"/>
      </xsl:when>
      <xsl:when test="$xsd-type = 'xs:boolean'">
        <xsl:choose>
          <xsl:when test="$default = 'true' or $default = 'false' or $default = '0' or $default = '1'">
            <xsl:value-of select="$default"/>
          </xsl:when>
          <xsl:otherwise>false</xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:when test="$xsd-type = 'xs:float' or $xsd-type = 'xs:double'">
        <xsl:choose>
          <xsl:when test="$default != '' and string(number($default)) != 'NaN'">
            <xsl:value-of select="$default"/>
          </xsl:when>
          <xsl:otherwise>0</xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:otherwise>
        <!-- an integer type; the range is not checked -->
        <xsl:choose>
          <xsl:when test="$default != '' and translate($default, '0123456789', '') = ''">
            <xsl:value-of select="$default"/>
          </xsl:when>
          <xsl:when test="not(starts-with($xsd-type, 'xs:unsigned')) and starts-with($default, '-')
                          and string-length($default) &gt; 1 and translate(substring($default, 2), '0123456789', '') = ''">
            <xsl:value-of select="$default"/>
          </xsl:when>
          <xsl:otherwise>0</xsl:otherwise>
        </xsl:choose>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- number of values of an array type element (as in FESASchemaDeploymentTransform.xslt) -->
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

  <!-- the XML Schema type of a primitive type of the design (as in FESASchemaDeploymentTransform.xslt) -->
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
