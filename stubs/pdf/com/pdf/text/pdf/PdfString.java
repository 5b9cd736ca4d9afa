/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

public class PdfString
{
    final com.lowagie.text.pdf.PdfString string;

    PdfString(com.lowagie.text.pdf.PdfString string)
    {
        this.string = string;
    }

    public PdfString(byte[] bytes)
    {
        this(new com.lowagie.text.pdf.PdfString(bytes));
    }

    public PdfString setHexWriting(boolean hexWriting)
    {
        string.setHexWriting(hexWriting);
        return this;
    }

    public byte[] getOriginalBytes()
    {
        return string.getOriginalBytes();
    }
}
