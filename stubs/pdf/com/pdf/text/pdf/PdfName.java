/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

public class PdfName
{
    public static final PdfName ADOBE_PPKLITE = new PdfName(com.lowagie.text.pdf.PdfName.ADOBE_PPKLITE);
    public static final PdfName FILTER = new PdfName(com.lowagie.text.pdf.PdfName.FILTER);
    public static final PdfName CONTENTS = new PdfName(com.lowagie.text.pdf.PdfName.CONTENTS);
    public static final PdfName SUBFILTER = new PdfName(com.lowagie.text.pdf.PdfName.SUBFILTER);
    public static final PdfName BYTERANGE = new PdfName(com.lowagie.text.pdf.PdfName.BYTERANGE);

    final com.lowagie.text.pdf.PdfName name;

    PdfName(com.lowagie.text.pdf.PdfName name)
    {
        this.name = name;
    }

    public PdfName(String name)
    {
        this(new com.lowagie.text.pdf.PdfName(name));
    }

    /** The name as written in the PDF, with its leading slash. */
    @Override
    public String toString()
    {
        return name.toString();
    }
}
