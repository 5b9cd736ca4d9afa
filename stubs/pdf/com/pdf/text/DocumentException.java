/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text;

/** Checked, as in iText 5 (OpenPDF's com.lowagie.text.DocumentException is unchecked). */
public class DocumentException extends Exception
{
    public DocumentException(Exception cause)
    {
        super(cause.getMessage(), cause);
    }
}
