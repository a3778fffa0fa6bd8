<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <IdocList>
      <xsl:for-each select="//bapicall/table/TABLES/DATA/item">
        <Idoc type="{substring-before(WA, '|')}" text="{substring-after(WA, '|')}"/>
      </xsl:for-each>
    </IdocList>
  </xsl:template>
</xsl:stylesheet>
