<?xml version="1.0" encoding="UTF-8"?>
<!--
  FESA_FEC_configuration.xslt: turns the list of stored classes (fesa-metamodel, with one
  device-class @name per class holding one version element per stored version, as
  FesaDMSDeployment.getSchema builds it) into the XML Schema of a FEC configuration document
  (FEC-fesa-configuration). XSLT 1.0.

  The configuration: FEC-fesa-configuration @fec-name (required, not empty), @fwk-version
  (optional), holding any number of class elements, each named after a stored class and present
  at most once, with @name (the class name), @version (one of its stored versions),
  @deployment-option (one of the DEPLOYMENT_OPTION_* values of FesaDMSDeployment) and @startup
  (automatic or manual), all required.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema">

  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>

  <xsl:template match="/">
    <xs:schema>
      <xs:element name="FEC-fesa-configuration">
        <xs:complexType>
          <xsl:if test="fesa-metamodel/device-class">
            <xs:choice minOccurs="0" maxOccurs="unbounded">
              <xsl:apply-templates select="fesa-metamodel/device-class"/>
            </xs:choice>
          </xsl:if>
          <xs:attribute name="fec-name" type="non-empty-string" use="required"/>
          <xs:attribute name="fwk-version" type="xs:string"/>
        </xs:complexType>
        <!-- a class is deployed at most once on a FEC -->
        <xs:unique name="one-version-per-class">
          <xs:selector xpath="*"/>
          <xs:field xpath="@name"/>
        </xs:unique>
      </xs:element>

      <xs:simpleType name="non-empty-string">
        <xs:restriction base="xs:string">
          <xs:minLength value="1"/>
        </xs:restriction>
      </xs:simpleType>

      <xs:simpleType name="deployment-option">
        <xs:restriction base="xs:string">
          <xs:enumeration value="single-process"/>
          <xs:enumeration value="separate-server-split"/>
          <xs:enumeration value="shared-server-split"/>
          <xs:enumeration value="shared-server-unsplit"/>
          <xs:enumeration value="shared-server-interface"/>
          <xs:enumeration value="separate-server-interface"/>
        </xs:restriction>
      </xs:simpleType>

      <xs:simpleType name="startup">
        <xs:restriction base="xs:string">
          <xs:enumeration value="automatic"/>
          <xs:enumeration value="manual"/>
        </xs:restriction>
      </xs:simpleType>
    </xs:schema>
  </xsl:template>

  <!-- one element per stored class -->
  <xsl:template match="device-class">
    <xs:element name="{@name}">
      <xs:complexType>
        <xs:attribute name="name" type="xs:string" use="required" fixed="{@name}"/>
        <xs:attribute name="version" use="required">
          <xs:simpleType>
            <xs:restriction base="xs:string">
              <xsl:for-each select="version">
                <xs:enumeration value="{normalize-space(.)}"/>
              </xsl:for-each>
            </xs:restriction>
          </xs:simpleType>
        </xs:attribute>
        <xs:attribute name="deployment-option" type="deployment-option" use="required"/>
        <xs:attribute name="startup" type="startup" use="required"/>
      </xs:complexType>
    </xs:element>
  </xsl:template>

</xsl:stylesheet>
