<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="tables" select="//bapicall/table/TABLES"/>
  <xsl:template match="/">
    <IDoc type="{//bapicall/@id}">
      <xsl:for-each select="$tables/PT_SEGMENTS/item">
        <Segment name="{SEGMENTTYP}" parent="{PARSEG}" min="{OCCMIN}" max="{OCCMAX}">
          <xsl:for-each select="$tables/PT_FIELDS/item[SEGMENTTYP = current()/SEGMENTTYP]">
            <Field name="{FIELDNAME}"/>
          </xsl:for-each>
        </Segment>
      </xsl:for-each>
    </IDoc>
  </xsl:template>
</xsl:stylesheet>
