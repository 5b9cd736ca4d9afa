/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

public class PdfSignature extends PdfDictionary
{
    public PdfSignature(PdfName filter, PdfName subFilter)
    {
        super(new com.lowagie.text.pdf.PdfSignature(filter.name, subFilter.name));
    }

    private com.lowagie.text.pdf.PdfSignature signature()
    {
        return (com.lowagie.text.pdf.PdfSignature) dictionary;
    }

    public void setDate(PdfDate date)
    {
        signature().setDate(date.date);
    }

    public void setName(String name)
    {
        signature().setName(name);
    }

    public void setReason(String reason)
    {
        signature().setReason(reason);
    }

    public void setLocation(String location)
    {
        signature().setLocation(location);
    }
}
