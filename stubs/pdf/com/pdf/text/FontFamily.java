/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text;

public enum FontFamily
{
    /**
     * Only HELVETICA, unlike iText 5's Font.FontFamily, which also has COURIER, TIMES_ROMAN and
     * others.
     */
    HELVETICA(com.lowagie.text.Font.HELVETICA);

    final int family;

    FontFamily(int family)
    {
        this.family = family;
    }
}
