package com.garneno.jdigitsign;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.jce.provider.X509CertificateObject;

/**
 * This class is a sort of certificate store. Within it you can
 * store the self-issued certificates of Certification Authorities. By means of
 * this store it is possible to find the issuer certificate of an X.509
 * certificate provided that this latter is contained in the store.
 */
public class CACertStore
{
    /**
     * This static member variable contains the singleton
     * instance of this class.
     */
    private static CACertStore instance;

    /**
     * Keyed by the subject DN rendered as an RFC 1779 string; adding a second certificate with the
     * same subject replaces the first.
     */
    private HashMap certificates;

    /**
     * Returns the singleton instance of the CACertStore class.
     */
    public static CACertStore getInstance()
    {
        // Lazy creation with no synchronization, so two threads calling this at once can each
        // create an instance.
        if (instance == null)
        {
            instance = new CACertStore();
        }
        return instance;
    }

    private CACertStore()
    {
        certificates = new HashMap();
    }

    public void addCertificate(X509Certificate certificate)
    {
        // Must use the same RFC 1779 rendering as the issuer lookup in findIssuerCertificate, or
        // the keys will not match.
        String identifier = certificate.getSubjectX500Principal().getName("RFC1779");
        certificates.put(identifier, certificate);
    }

    /**
     * Tries to find and return the issuer certificate
     * of an X.509 certificate.
     * If the issuer certificate is not contained
     * into the certificate store, a null value is returned.
     *
     * @param certificate the client certificate whose issuer
     * certificate is being searched.
     *
     * @return the Issuer certificate or null.
     */
    final X509CertificateObject findIssuerCertificate(X509CertificateObject certificate)
    {
        X509CertificateObject foundCertificate = null;
        // The issuer DN is rendered exactly as subject DNs are when stored, so string equality
        // finds the CA.
        String issuerIdentifier = certificate.getIssuerX500Principal().getName("RFC1779");

        try {
            X509Certificate cert = (X509Certificate) certificates.get(issuerIdentifier);
            if (cert != null)
            {
                // Re-parses the stored certificate from its encoding to return it as an
                // X509CertificateObject. If encoding or parsing fails, the trace is printed and
                // null is returned.
                foundCertificate = new X509CertificateObject(X509CertificateStructure.getInstance(cert.getEncoded()));
            }
        }
        catch (CertificateParsingException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return foundCertificate;
    }

    public int getCertificateCount()
    {
        return certificates.size();
    }
}
