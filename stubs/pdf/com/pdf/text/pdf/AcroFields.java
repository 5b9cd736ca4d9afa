/* Stands in for the iText 5 PDF API that 003_jdigitsign names com.pdf.text(.pdf); hands on to OpenPDF 1.3.43 (com.lowagie.text). */
package com.pdf.text.pdf;

import java.util.ArrayList;

public class AcroFields
{
    private final com.lowagie.text.pdf.AcroFields fields;

    AcroFields(com.lowagie.text.pdf.AcroFields fields)
    {
        this.fields = fields;
    }

    /** The names (String) of the signature fields that hold a signature. */
    public ArrayList getSignatureNames()
    {
        return fields.getSignatureNames();
    }

    /** The signature dictionary (/V) of the field, or null. */
    public PdfDictionary getSignatureDictionary(String name)
    {
        com.lowagie.text.pdf.PdfDictionary v = fields.getSignatureDictionary(name);
        return v == null ? null : new PdfDictionary(v);
    }
}
