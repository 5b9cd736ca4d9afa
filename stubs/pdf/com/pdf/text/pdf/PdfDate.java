/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import java.util.Calendar;

public class PdfDate
{
    final com.lowagie.text.pdf.PdfDate date;

    public PdfDate(Calendar calendar)
    {
        date = new com.lowagie.text.pdf.PdfDate(calendar);
    }
}
