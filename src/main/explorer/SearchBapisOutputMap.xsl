<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <Bapis>
      <xsl:for-each select="//bapicall/table/TABLES/FUNCTIONS/item">
        <Bapi name="{FUNCNAME}" group="{GROUPNAME}" text="{STEXT}"/>
      </xsl:for-each>
    </Bapis>
  </xsl:template>
</xsl:stylesheet>
