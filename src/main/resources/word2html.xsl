<?xml version="1.0" encoding="UTF-8"?>
<!-- WordML to HTML: the body of a cleaned up WordML document (pictures already turned into img) -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml"
    exclude-result-prefixes="w">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <html>
      <body>
        <xsl:apply-templates select="w:wordDocument/w:body"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="w:p">
    <p><xsl:apply-templates/></p>
  </xsl:template>

  <xsl:template match="w:r">
    <span>
      <xsl:if test="w:rPr/w:b[not(@w:val='off')] or w:rPr/w:i[not(@w:val='off')] or w:rPr/w:u[not(@w:val='none')]">
        <xsl:attribute name="style">
          <xsl:if test="w:rPr/w:b[not(@w:val='off')]">font-weight:bold;</xsl:if>
          <xsl:if test="w:rPr/w:i[not(@w:val='off')]">font-style:italic;</xsl:if>
          <xsl:if test="w:rPr/w:u[not(@w:val='none')]">text-decoration:underline;</xsl:if>
        </xsl:attribute>
      </xsl:if>
      <xsl:apply-templates select="w:t|w:br|img"/>
    </span>
  </xsl:template>

  <xsl:template match="w:t">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="w:br">
    <br/>
  </xsl:template>

  <xsl:template match="img">
    <img src="{@src}" width="{@width}" height="{@height}"/>
  </xsl:template>

  <xsl:template match="w:tbl">
    <table><xsl:apply-templates select="w:tr"/></table>
  </xsl:template>

  <xsl:template match="w:tr">
    <tr><xsl:apply-templates select="w:tc"/></tr>
  </xsl:template>

  <xsl:template match="w:tc">
    <td><xsl:apply-templates select="w:p|w:tbl"/></td>
  </xsl:template>

  <!-- Only w:t gives text; section properties, with their headers and footers, give none -->
  <xsl:template match="text()"/>

  <xsl:template match="w:sectPr"/>

</xsl:stylesheet>
