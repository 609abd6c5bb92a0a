<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a WordML document with its tracked changes accepted -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml"
    xmlns:aml="http://schemas.microsoft.com/aml/2001/core">

  <xsl:output method="xml" encoding="UTF-8" standalone="yes"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <!-- Inserted content stays, without its annotation -->
  <xsl:template match="aml:annotation[@w:type='Word.Insertion']">
    <xsl:apply-templates select="aml:content/node()"/>
  </xsl:template>

  <!-- Deleted content and formatting changes go -->
  <xsl:template match="aml:annotation[@w:type='Word.Deletion' or @w:type='Word.Formatting']"/>

</xsl:stylesheet>
