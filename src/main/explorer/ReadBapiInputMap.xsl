<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <X4SAP>
      <bapicall name="RFC_GET_FUNCTION_INTERFACE" id="{/Bapiname}">
        <input><INPUT><FUNCNAME><xsl:value-of select="/Bapiname"/></FUNCNAME></INPUT></input>
      </bapicall>
    </X4SAP>
  </xsl:template>
</xsl:stylesheet>
