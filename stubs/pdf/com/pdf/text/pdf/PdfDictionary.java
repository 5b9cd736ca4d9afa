/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import com.lowagie.text.pdf.PdfObject;

public class PdfDictionary
{
    final com.lowagie.text.pdf.PdfDictionary dictionary;

    PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary)
    {
        this.dictionary = dictionary;
    }

    public PdfDictionary()
    {
        this(new com.lowagie.text.pdf.PdfDictionary());
    }

    public void put(PdfName key, PdfString value)
    {
        dictionary.put(key.name, value.string);
    }

    /**
     * The value of key: a PdfName, PdfString or PdfArray of this package for those types, OpenPDF's
     * own object for any other, null when absent.
     */
    public Object get(PdfName key)
    {
        PdfObject value = dictionary.get(key.name);
        if (value instanceof com.lowagie.text.pdf.PdfName)
            return new PdfName((com.lowagie.text.pdf.PdfName) value);
        if (value instanceof com.lowagie.text.pdf.PdfString)
            return new PdfString((com.lowagie.text.pdf.PdfString) value);
        if (value instanceof com.lowagie.text.pdf.PdfArray)
            return new PdfArray((com.lowagie.text.pdf.PdfArray) value);
        return value;
    }
}
