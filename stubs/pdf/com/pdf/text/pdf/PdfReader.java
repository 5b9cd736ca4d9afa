/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;

import com.pdf.text.Rectangle;

public class PdfReader
{
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(byte[] pdf) throws IOException
    {
        reader = new com.lowagie.text.pdf.PdfReader(pdf);
    }

    public PdfReader(InputStream pdf) throws IOException
    {
        reader = new com.lowagie.text.pdf.PdfReader(pdf);
    }

    public AcroFields getAcroFields()
    {
        return new AcroFields(reader.getAcroFields());
    }

    /** The page's media box (1-based page number). */
    public Rectangle getPageSize(int page)
    {
        com.lowagie.text.Rectangle r = reader.getPageSize(page);
        return new Rectangle(r.getLeft(), r.getBottom(), r.getRight(), r.getTop());
    }

    public int getNumberOfPages()
    {
        return reader.getNumberOfPages();
    }
}
