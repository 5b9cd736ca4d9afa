/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text;

public class Font extends com.lowagie.text.Font
{
    public Font(FontFamily family, float size, int style)
    {
        super(family.family, size, style);
    }
}
