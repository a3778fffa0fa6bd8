<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <Bapi name="{//bapicall/@id}">
      <xsl:for-each select="//bapicall/table/TABLES/PARAMS/item">
        <Parameter class="{PARAMCLASS}" name="{PARAMETER}" field="{FIELDNAME}"/>
      </xsl:for-each>
    </Bapi>
  </xsl:template>
</xsl:stylesheet>
