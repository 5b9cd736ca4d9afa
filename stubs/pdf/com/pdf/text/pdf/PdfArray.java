/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import com.lowagie.text.pdf.PdfNumber;

public class PdfArray
{
    final com.lowagie.text.pdf.PdfArray array;

    PdfArray(com.lowagie.text.pdf.PdfArray array)
    {
        this.array = array;
    }

    public int size()
    {
        return array.size();
    }

    /** The i-th element if it is a number, else null. */
    public PdfNumber getAsNumber(int i)
    {
        return array.getAsNumber(i);
    }
}
