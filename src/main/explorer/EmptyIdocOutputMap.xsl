<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="tables" select="//bapicall/table/TABLES"/>
  <xsl:template match="/">
    <X4SAP>
      <X4IDoc type="{//bapicall/@id}">
        <X4Mandatory><X4IDocSyntaxStrict>true</X4IDocSyntaxStrict></X4Mandatory>
        <X4Structure>
          <xsl:element name="{//bapicall/@id}">
            <IDOC><xsl:apply-templates select="$tables/PT_SEGMENTS/item[PARSEG = '']"/></IDOC>
          </xsl:element>
        </X4Structure>
      </X4IDoc>
    </X4SAP>
  </xsl:template>
  <!-- a segment with its empty fields, then the segments below it -->
  <xsl:template match="item">
    <xsl:element name="{SEGMENTTYP}">
      <xsl:for-each select="$tables/PT_FIELDS/item[SEGMENTTYP = current()/SEGMENTTYP]">
        <xsl:element name="{FIELDNAME}"/>
      </xsl:for-each>
      <xsl:apply-templates select="$tables/PT_SEGMENTS/item[PARSEG = current()/SEGMENTTYP]"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
