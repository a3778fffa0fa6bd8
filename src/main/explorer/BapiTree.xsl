<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <BapiTree>
      <xsl:for-each select="//bapicall/table/TABLES/FUNCTIONS/item[not(GROUPNAME = preceding-sibling::item/GROUPNAME)]">
        <xsl:variable name="group" select="GROUPNAME"/>
        <Group name="{$group}">
          <xsl:for-each select="../item[GROUPNAME = $group]">
            <Bapi name="{FUNCNAME}" text="{STEXT}"/>
          </xsl:for-each>
        </Group>
      </xsl:for-each>
    </BapiTree>
  </xsl:template>
</xsl:stylesheet>
